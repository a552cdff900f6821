// Part of the host stand-in: an open form or list. It keeps its state in memory and records what
// a user would see: notifications, messages, forms shown, fields hidden, locked or re-captioned,
// data returned to the parent, the view closed.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.entity.tree.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for a form or list view. Nothing is drawn; each call a user would see is written to
 * Seen instead. A control is built the first time it is asked for: its type comes from the form's
 * metadata, or, when the metadata gives none, from its key's prefix. Shown forms and the last
 * confirm box are kept so the runner can take them back with takeShown and takeConfirm.
 */
public class HostView implements IListView, ITreeListView {
    private final String formId;
    private final FormShowParameter parameter;
    private final HostModel model;
    private final IFormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<QFilter> listFilters = new ArrayList<>();
    private String listEntity;
    private java.util.function.Supplier<List<QFilter>> filterSource;
    private TreeNode treeRoot;
    private final ITreeModel treeModel = new ITreeModel() {
        @Override
        public TreeNode getRoot() {
            return treeRoot;
        }

        @Override
        public void setRoot(TreeNode root) {
            treeRoot = root;
        }
    };
    private final String pageId = java.util.UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };
    private ConfirmCallBackListener confirm;
    private ListSelectedRow currentRow;
    private Object returnData;
    private boolean closed;
    private java.util.function.Consumer<String> operations;

    public HostView(FormShowParameter parameter, HostModel model, IFormView parent) {
        this.formId = parameter.getFormId();
        this.parameter = parameter;
        this.model = model;
        this.parent = parent;
    }

    /** Opens a form; parentFormId names the page it is opened from (null: none). */
    public static HostView open(FormShowParameter parameter, DynamicObject data, List<AbstractFormPlugin> plugins, String parentFormId) {
        HostView parent = null;
        if (parentFormId != null) {
            FormShowParameter home = new FormShowParameter();
            home.setFormId(parentFormId);
            parent = new HostView(home, new HostModel(parentFormId, DynamicObject.create(parentFormId), new ArrayList<>()), null);
        }
        HostView view = new HostView(parameter, new HostModel(parameter.getFormId(), data, plugins), parent);
        for (AbstractFormPlugin p : plugins) {
            p.setView(view);
        }
        return view;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        String type = Metadata.of(formId).control(key);
        Control c;
        if ("TreeView".equals(type) || type.isEmpty() && key.startsWith("treeview")) {
            c = new kd.bos.form.control.TreeView();
        } else if ("BillList".equals(type) || "billlistap".equals(key)) {
            BillList list = new BillList();
            list.setView(this);
            c = list;
        } else if ("FilterGrid".equals(type) || type.isEmpty() && key.startsWith("filter")) {
            c = new FilterGrid();
        } else if ("Image".equals(type) || type.isEmpty() && key.startsWith("image")) {
            c = new Image();
        } else if ("Label".equals(type) || type.isEmpty() && key.startsWith("label")) {
            c = new Label();
        } else if ("RichTextEditor".equals(type)) {
            c = new RichTextEditor();
        } else if ("EntryGrid".equals(type) || type.isEmpty() && Metadata.of(formId).entries().containsKey(key)) {
            EntryGrid grid = new EntryGrid();
            grid.setView(this);
            c = grid;
        } else if ("IFrame".equals(type) || type.isEmpty() && key.startsWith("iframe")) {
            c = new kd.bos.form.control.IFrame();
        } else if ("Toolbar".equals(type) || type.isEmpty() && key.startsWith("toolbar")) {
            c = new kd.bos.form.control.Toolbar();
        } else if ("CustomControl".equals(type)) {
            c = new CustomControl();
        } else if ("FilterContainer".equals(type)) {
            c = new kd.bos.filter.FilterContainer();
        } else if ("CommonFilterColumn".equals(type)) {
            c = new kd.bos.filter.CommonFilterColumn();
        } else if ("SchemeFilterColumn".equals(type)) {
            c = new kd.bos.filter.SchemeFilterColumn();
        } else if ("MulComboEdit".equals(type)) {
            c = new kd.bos.form.field.MulComboEdit();
        } else if ("ComboEdit".equals(type)) {
            c = new ComboEdit();
            ((ComboEdit) c).setProperty(new kd.bos.entity.property.ComboProp(Metadata.of(formId).combos(key)));
        } else if ("BasedataEdit".equals(type)) {
            c = new kd.bos.form.field.BasedataEdit();
        } else if ("FieldEdit".equals(type) || type.isEmpty() && model.getDataEntity().containsProperty(key)) {
            c = new TextEdit();
        } else {
            c = new Button();
        }
        c.setKey(key);
        return c;
    }

    /** The filter panels the plug-ins asked for. */
    public List<kd.bos.filter.FilterContainer> filterContainers() {
        List<kd.bos.filter.FilterContainer> all = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.filter.FilterContainer) {
                all.add((kd.bos.filter.FilterContainer) c);
            }
        }
        return all;
    }

    /** The listeners of the upload buttons the plug-ins asked for. */
    public List<kd.bos.form.control.events.UploadListener> uploadListeners() {
        List<kd.bos.form.control.events.UploadListener> all = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof Button) {
                all.addAll(((Button) c).getUploadListeners());
            }
        }
        return all;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Seen.add("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Seen.add("enabled " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        Seen.add("status " + status);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Seen.add("enabled " + enable + ": " + String.join(",", keys) + "[" + row + "]");
    }

    @Override
    public void showTipNotification(String message) {
        Seen.add("tip: " + message);
    }

    /**
     * millis is ignored: the tip is recorded once and never times out, unlike the host, which
     * shows it for that long.
     */
    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Seen.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Seen.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int millis) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        Seen.add("message: " + message + " (" + detail + ")");
    }

    @Override
    public void showMessage(String message) {
        Seen.add("message: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
        Seen.add("form shown: " + parameter);
    }

    /** The last form this view showed and did not close yet. */
    public FormShowParameter takeShown() {
        if (shown.isEmpty()) {
            throw new IllegalStateException("no form was shown");
        }
        return shown.remove(shown.size() - 1);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Seen.add("returned to parent: " + (data instanceof DynamicObject ? HostModel.show(data) : data));
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Only records the close, unlike the host, which removes the page; this view can still be used
     * afterwards.
     */
    @Override
    public void close() {
        closed = true;
        Seen.add("view closed");
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void invokeOperation(String operationKey) {
        if (operations != null) {
            operations.accept(operationKey);
        } else {
            Seen.add("operation invoked: " + operationKey);
        }
    }

    /** How the running form does an operation that a plug-in invokes on this view. */
    public void setOperations(java.util.function.Consumer<String> operations) {
        this.operations = operations;
    }

    /**
     * These do nothing, unlike the host, which sends current values to the client; with no client
     * here, values are read straight from the model.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirm = listener;
        Seen.add("confirm " + options + ": " + message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
        Seen.add("confirm buttons: " + buttonNames.values());
    }

    /** The confirm box shown last and not answered yet. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener c = confirm;
        confirm = null;
        return c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /**
     * Only records the request, unlike the host, which later calls the plug-in back under that
     * name; nothing here ever makes that call-back.
     */
    @Override
    public void addClientCallBack(String name, int millis) {
        Seen.add("client call-back asked: " + name + " in " + millis + " ms");
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    @Override
    public void showLoading(LocaleString text) {
        Seen.add("loading: " + text);
    }

    /**
     * Empty: showLoading only records its text, so there is nothing to hide.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void openUrl(String url) {
        Seen.add("url opened: " + url);
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentRow = row;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Sets the entity and the filters of a list, as its setFilter left them. */
    public void setList(String entity, List<QFilter> filters) {
        listEntity = entity;
        listFilters.clear();
        listFilters.addAll(filters);
    }

    /** The list's setFilter, run again on each refresh as the host does. */
    public void setFilterSource(java.util.function.Supplier<List<QFilter>> source) {
        filterSource = source;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void refreshTreeView() {
        Seen.add("tree: " + treeRoot);
    }

    @Override
    public void refresh() {
        refresh(null, null);
    }

    /** Shows the list rows under the list's filters and the extra filter, in the given order. */
    public void refresh(QFilter extra, String orderBy) {
        if (listEntity == null) {
            Seen.add("view refreshed");
            return;
        }
        if (filterSource != null) {
            setList(listEntity, filterSource.get());
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(listEntity, "id",
                new QFilter[]{extra}, orderBy)) {
            if (QFilter.testAll(row, listFilters.toArray(new QFilter[0]))) {
                ids.add(row.getPkValue());
            }
        }
        Seen.add("list rows of " + listEntity + ": " + ids + (listFilters.isEmpty() ? "" : " filter " + Arrays.toString(listFilters.toArray())));
    }
}
