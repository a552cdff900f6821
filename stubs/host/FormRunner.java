// Part of the host stand-in: opens a form or list with its plug-ins, fires the open events in the
// host's order, then plays the scenario's steps with the events the host would fire for each.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Drives one scenario through a form's or list's plug-ins. run opens a HostView on new or stored
 * data and fires the open events: preOpenForm (a cancel ends the run), initialize,
 * registerListener, tree set-up, afterCreateNewData for new data, then the bind events. It then
 * plays each step, chosen by the step's first key, as the matching plug-in or control events.
 * Handlers run through fire, which turns a KDException into an error seen line so the run goes on.
 * Operations pass beforeDoOperation, which can cancel, then reload or Operations.execute, then
 * afterDoOperation. close can run the shown form as a child FormRunner and passes its result to
 * the opener's closedCallBack.
 */
final class FormRunner {
    private final JSONObject scenario;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private HostView view;

    FormRunner(JSONObject scenario) throws Exception {
        this.scenario = scenario;
        for (Object p : Runner.plugins(scenario.get("plugin"))) {
            plugins.add((AbstractFormPlugin) p);
        }
    }

    /** Runs an event handler as the host does: an exception is shown to the user as an error. */
    private void fire(Runnable handler) {
        try {
            handler.run();
        } catch (KDException e) {
            Seen.add("error: " + e.getMessage());
        }
    }

    void run() {
        String formId = scenario.getString("form");
        boolean list = plugins.get(0) instanceof AbstractListPlugin;
        FormShowParameter parameter = list ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        JSONObject params = scenario.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        Object pk = scenario.get("pk");
        DynamicObject data = pk == null ? DynamicObject.create(formId) : Store.find(formId, pk);
        if (data == null) {
            throw new IllegalArgumentException("no " + formId + " " + pk);
        }
        view = HostView.open(parameter, data, plugins, scenario.getString("parent"));
        view.setOperations(this::operate);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            fire(() -> p.preOpenForm(pre));
        }
        if (pre.isCancel()) {
            Seen.add("form not opened: " + pre.getCancelMessage());
            return;
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) {
            fire(p::initialize);
        }
        for (AbstractFormPlugin p : plugins) {
            fire(() -> p.registerListener(e));
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractTreeListPlugin) {
                fire(() -> ((AbstractTreeListPlugin) p).initializeTree(e));
                fire(() -> ((AbstractTreeListPlugin) p).initTreeToolbar(e));
            }
        }
        if (list) {
            view.setList(scenario.getString("list") == null ? formId : scenario.getString("list"), filters());
            view.setFilterSource(this::filters);
        } else if (scenario.containsKey("list")) {
            view.setList(scenario.getString("list"), new ArrayList<>());
        }
        if (pk == null) {
            view.getModel().beginInit(); // the host creates new data with the model initialising
            for (AbstractFormPlugin p : plugins) {
                fire(() -> p.afterCreateNewData(e));
            }
            view.getModel().endInit();
        }
        bind();
        for (kd.bos.filter.FilterContainer c : view.filterContainers()) {
            c.getInitListeners().forEach(l -> fire(() -> l.filterContainerInit(new kd.bos.form.control.events.FilterContainerInitEvent(c))));
        }
        if (list) {
            view.refresh();
        }
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps != null) {
            for (Object step : steps) {
                step((JSONObject) step);
            }
        }
        kd.bos.threads.ThreadPools.awaitIdle(); // background work the run started ends within it
        if (!list) {
            Seen.add("model: " + view.getModel().getDataEntity());
        }
    }

    private void bind() {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) {
            fire(() -> p.beforeBindData(e));
        }
        for (AbstractFormPlugin p : plugins) {
            fire(() -> p.afterBindData(e));
        }
    }

    /** "refresh": a list loads its rows again; a form reloads its data from the store and binds it again. */
    private OperationResult reload() {
        boolean list = plugins.get(0) instanceof AbstractListPlugin;
        DynamicObject stored = list ? null : Store.find(view.getEntityId(), view.getModel().getDataEntity().getPkValue());
        if (stored != null) {
            ((HostModel) view.getModel()).setData(stored);
        }
        view.refresh();
        if (!list) {
            bind();
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** The list plug-ins' setFilter, as the host runs it before each load of the list. */
    private List<kd.bos.orm.query.QFilter> filters() {
        SetFilterEvent filter = new SetFilterEvent(view);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                fire(() -> ((AbstractListPlugin) p).setFilter(filter));
            }
        }
        return filter.getCustomQFilters();
    }

    private void step(JSONObject step) {
        String kind = step.keySet().iterator().next();
        Object arg = step.get(kind);
        switch (kind) {
            case "set":
                set((JSONObject) arg);
                break;
            case "click":
                Control control = view.getControl(arg.toString());
                for (AbstractFormPlugin p : plugins) {
                    if (p.getClickKeys().contains(arg.toString())) {
                        fire(() -> p.click(new EventObject(control)));
                    }
                }
                if (control instanceof kd.bos.form.field.TextEdit) {
                    ((kd.bos.form.field.TextEdit) control).getClickListeners().forEach(l -> fire(() -> l.click(new EventObject(control))));
                }
                break;
            case "item":
                ItemClickEvent item = new ItemClickEvent(view, arg.toString(), arg.toString());
                for (AbstractFormPlugin p : plugins) {
                    fire(() -> p.itemClick(item));
                }
                break;
            case "op":
                operate(arg.toString());
                break;
            case "select":
                view.getSelectedRows().clear();
                view.getSelectedRows().addAll(selection((JSONArray) arg));
                break;
            case "filter":
                for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                    FilterGrid grid = view.getControl(e.getKey());
                    grid.getFilterGridState().setFilterCondition(((JSONObject) e.getValue()).toJavaObject(FilterCondition.class));
                }
                break;
            case "focus":
                ((HostModel) view.getModel()).setFocus(((JSONObject) arg).getString("entry"), ((JSONObject) arg).getIntValue("row"));
                break;
            case "add":
                fire(() -> view.getModel().createNewEntryRow(arg.toString()));
                break;
            case "answer":
                ConfirmCallBackListener confirm = view.takeConfirm();
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, confirm.getCallBackId(), MessageBoxResult.valueOf(arg.toString()));
                fire(() -> ((AbstractFormPlugin) confirm.getPlugin()).confirmCallBack(answer));
                break;
            case "link":
                ListSelectedRow linked = view.getSelectedRows().isEmpty() ? null : view.getSelectedRows().get(0);
                view.setCurrentSelectedRowInfo(linked);
                HyperLinkClickArgs link = new HyperLinkClickArgs(view, arg.toString(), 0);
                for (AbstractFormPlugin p : plugins) {
                    fire(() -> ((AbstractListPlugin) p).billListHyperLinkClick(link));
                }
                break;
            case "custom":
                JSONObject c = (JSONObject) arg;
                CustomEventArgs custom = new CustomEventArgs(view, c.getString("control"), c.getString("key"), c.getString("args"));
                for (AbstractFormPlugin p : plugins) {
                    fire(() -> p.customEvent(custom));
                }
                break;
            case "callback":
                kd.bos.threads.ThreadPools.awaitIdle(); // the call-back comes due after the background work
                ClientCallBackEvent callback = new ClientCallBackEvent(view, arg.toString());
                for (AbstractFormPlugin p : plugins) {
                    fire(() -> p.clientCallBack(callback));
                }
                break;
            case "node":
                TreeNodeEvent node = new TreeNodeEvent(view, arg.toString());
                for (AbstractFormPlugin p : plugins) {
                    fire(() -> ((AbstractTreeListPlugin) p).treeNodeClick(node));
                }
                view.refresh();
                break;
            case "check":
                JSONObject check = (JSONObject) arg;
                TreeView tree = view.getControl(check.getString("tree") == null ? "treeviewap" : check.getString("tree"));
                fire(() -> tree.fireCheck(check.getString("node"), !Boolean.FALSE.equals(check.getBoolean("checked"))));
                break;
            case "f7":
                f7((JSONObject) arg);
                break;
            case "close":
                close((JSONObject) arg);
                break;
            case "search":
                search((JSONObject) arg);
                break;
            case "filterf7":
                filterF7(arg.toString());
                break;
            case "upload":
                upload(arg.toString());
                break;
            default:
                throw new IllegalArgumentException("unknown step " + kind);
        }
    }

    private void set(JSONObject arg) {
        if (arg.containsKey("entry")) {
            int row = arg.getIntValue("row");
            ((HostModel) view.getModel()).setFocus(arg.getString("entry"), row);
            fire(() -> view.getModel().setValue(arg.getString("field"), arg.get("value"), row));
            return;
        }
        for (Map.Entry<String, Object> e : arg.entrySet()) {
            fire(() -> view.getModel().setValue(e.getKey(), e.getValue()));
        }
    }

    private static ListSelectedRowCollection selection(JSONArray pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(((Number) pk).longValue()));
        }
        return rows;
    }

    /** A form operation: beforeDoOperation, the operation pipeline, afterDoOperation. */
    private void operate(String opKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(opKey));
        try {
            for (AbstractFormPlugin p : plugins) {
                p.beforeDoOperation(before);
            }
        } catch (KDException e) {
            // the host shows the error and the operation stops
            Seen.add("error: " + e.getMessage());
            before.setCancel(true);
        }
        if (before.isCancel()) {
            Seen.add("operation " + opKey + " cancelled");
            return;
        }
        OperationResult result = "refresh".equals(opKey) ? reload() : execute(opKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(view, opKey, result);
        for (AbstractFormPlugin p : plugins) {
            fire(() -> p.afterDoOperation(after));
        }
    }

    /** The operation pipeline with the scenario's operation plug-ins, then the host's entry changes. */
    private OperationResult execute(String opKey) {
        List<Object> ops = new ArrayList<>();
        try {
            if (scenario.containsKey("ops")) {
                ops = Runner.plugins(scenario.get("ops"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String entity = view.getFormShowParameter().getFormId();
        DynamicObject[] data = {view.getModel().getDataEntity()};
        if (plugins.get(0) instanceof AbstractListPlugin) {
            // A list operation acts on the selected rows of the list's entity.
            String listEntity = scenario.getString("list") == null ? entity : scenario.getString("list");
            data = view.getSelectedRows().stream().map(r -> Store.find(listEntity, r.getPrimaryKeyValue())).toArray(DynamicObject[]::new);
            entity = listEntity;
        }
        OperationResult result = Operations.execute(ops, entity, opKey, data);
        if ("deleteentry".equals(opKey) && result.isSuccess()) {
            // the host deletes the selected (focused) row of the form's entry
            String entry = Metadata.of(entity).entries().keySet().iterator().next();
            view.getModel().deleteEntryRow(entry, view.getModel().getEntryCurrentRowIndex(entry));
        }
        String[] entryOp = Metadata.of(entity).entryOperation(opKey);
        if (entryOp != null && result.isSuccess()) {
            // an entry operation of the form ("entryops" in its metadata): add a row or delete the focused one
            if ("newentry".equals(entryOp[0])) {
                view.getModel().createNewEntryRow(entryOp[1]);
            } else {
                view.getModel().deleteEntryRow(entryOp[1], view.getModel().getEntryCurrentRowIndex(entryOp[1]));
            }
        }
        return result;
    }

    /** A user uploads a file through the form's upload buttons: before, stored, after. */
    private void upload(String path) {
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("no file " + path, e);
        }
        String name = Paths.get(path).getFileName().toString();
        Map<String, Object> info = new HashMap<>();
        info.put("name", name);
        info.put("size", content.length);
        for (UploadListener l : view.uploadListeners()) {
            boolean[] ok = {false};
            fire(() -> {
                l.beforeUpload(new BeforeUploadEvent(view, List.of(info)));
                ok[0] = true;
            });
            if (ok[0]) {
                String url = FileServiceFactory.getAttachmentFileService().upload("attachment/" + view.getPageId() + "/" + name, content);
                Seen.add("file uploaded: " + url);
                fire(() -> l.afterUpload(new UploadEvent(view, new Object[]{url})));
            }
        }
    }

    /**
     * A look-up on a reference field (of an entry row when "entry" is given): beforeF7Select, the
     * rows it offers, then, when rows are "selected" or values typed ("input"), the value set and
     * afterF7Select.
     */
    private void f7(JSONObject arg) {
        String field = arg.getString("field");
        String entry = arg.getString("entry");
        int row = arg.getIntValue("row");
        if (entry != null) {
            ((HostModel) view.getModel()).setFocus(entry, row);
        }
        kd.bos.form.field.BasedataEdit edit = view.getControl(field);
        kd.bos.form.field.events.BeforeF7SelectEvent before = new kd.bos.form.field.events.BeforeF7SelectEvent(edit,
                new kd.bos.dataentity.metadata.IDataEntityProperty(field));
        for (kd.bos.form.field.events.BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            fire(() -> l.beforeF7Select(before));
        }
        if (before.isCancel()) {
            Seen.add("f7 " + field + " cancelled");
            return;
        }
        Metadata meta = Metadata.of(view.getFormShowParameter().getFormId());
        Object mul = meta.mulbasedata().get(field);
        String target = mul != null ? mul.toString() : meta.basedata(entry, field);
        List<Object> offered = new ArrayList<>();
        for (DynamicObject obj : Store.all(target)) {
            if (kd.bos.orm.query.QFilter.testAll(obj, before.getCustomQFilters().toArray(new kd.bos.orm.query.QFilter[0]))) {
                offered.add(obj.getPkValue());
            }
        }
        Seen.add("f7 " + field + " offers " + target + " " + offered);
        JSONArray input = arg.getJSONArray("input");
        if (!arg.containsKey("selected") && input == null) {
            return;
        }
        ListSelectedRowCollection rows = selection(arg.containsKey("selected") ? arg.getJSONArray("selected") : new JSONArray());
        Object value = mul != null ? java.util.Arrays.asList(rows.getPrimaryKeyValues())
                : rows.isEmpty() ? (input.isEmpty() ? null : input.get(0)) : rows.get(0).getPrimaryKeyValue();
        fire(() -> view.getModel().setValue(field, value, row));
        kd.bos.form.field.events.AfterF7SelectEvent after = new kd.bos.form.field.events.AfterF7SelectEvent(edit, rows,
                input == null ? new ArrayList<>() : new ArrayList<>(input));
        for (kd.bos.form.field.events.AfterF7SelectListener l : edit.getAfterF7SelectListeners()) {
            fire(() -> l.afterF7Select(after));
        }
    }

    /**
     * A search in the filter panels: "custom" gives the common filters' values by field, "scheme"
     * the scheme's conditions as [property, cp, value].
     */
    private void search(JSONObject arg) {
        Map<String, List<Map<String, List<Object>>>> values = new java.util.HashMap<>();
        JSONObject custom = arg.getJSONObject("custom");
        if (custom != null) {
            List<Map<String, List<Object>>> columns = new ArrayList<>();
            custom.forEach((field, v) -> columns.add(Map.of("FieldName", List.of(field), "Value", new ArrayList<>((JSONArray) v))));
            values.put("customfilter", columns);
        }
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        JSONArray scheme = arg.getJSONArray("scheme");
        if (scheme != null) {
            values.put("schemefilter", new ArrayList<>());
            for (Object c : scheme) {
                JSONArray condition = (JSONArray) c;
                parameter.getQFilters().add(new kd.bos.orm.query.QFilter(condition.getString(0), condition.getString(1), condition.get(2)));
            }
        }
        for (kd.bos.filter.FilterContainer c : view.filterContainers()) {
            kd.bos.form.control.events.SearchClickEvent event = new kd.bos.form.control.events.SearchClickEvent(c, values, parameter);
            c.getSearchListeners().forEach(l -> fire(() -> l.click(event)));
        }
    }

    /** A look-up of a filter panel field opens: shows the rows it offers under the plug-ins' filters. */
    private void filterF7(String field) {
        String target = Metadata.of(view.getFormShowParameter().getFormId()).basedata(null, field.split("\\.")[0]);
        for (kd.bos.filter.FilterContainer c : view.filterContainers()) {
            kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(c, field);
            c.getF7Listeners().forEach(l -> fire(() -> l.beforeF7Select(event)));
            List<Object> offered = new ArrayList<>();
            for (DynamicObject obj : Store.all(target)) {
                if (kd.bos.orm.query.QFilter.testAll(obj, event.getCustomQFilters().toArray(new kd.bos.orm.query.QFilter[0]))) {
                    offered.add(obj.getPkValue());
                }
            }
            Seen.add("f7 " + field + " offers " + target + " " + offered);
        }
    }

    /** Returned data as a form hands it over: an object as JSON, a list as a list of plain maps. */
    private static Object plain(Object v) {
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) v).forEach(o -> list.add(o instanceof JSONObject ? new java.util.LinkedHashMap<>((JSONObject) o) : o));
            return list;
        }
        return v;
    }

    /** The last form shown closes; its opener's callback gets what it returned. */
    private void close(JSONObject arg) {
        FormShowParameter shown = view.takeShown();
        Object data = arg.containsKey("selected") ? selection(arg.getJSONArray("selected")) : plain(arg.get("returnData"));
        if (arg.containsKey("plugin")) {
            // The shown form runs with its own plug-in and steps; what it returned goes to the opener.
            JSONObject child = new JSONObject(arg);
            child.put("form", shown.getFormId());
            child.put("params", shown.getCustomParams()); // the host opens it with its show parameter's params
            try {
                FormRunner runner = new FormRunner(child);
                runner.run();
                data = runner.view.getReturnData();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Seen.add("form closed: " + shown.getFormId());
        if (arg.containsKey("returnType")) { // what the closed form returned is an object of this class
            try {
                data = ((JSONObject) data).toJavaObject(Class.forName(arg.getString("returnType")));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Object returned = data;
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack != null) {
            AbstractFormPlugin target = (AbstractFormPlugin) callBack.getPlugin();
            fire(() -> target.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returned)));
        }
    }
}
