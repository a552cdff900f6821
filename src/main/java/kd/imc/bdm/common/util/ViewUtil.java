/*
 * Wraps the form framework's show-form and message calls for plugins. Each opener fills a
 * FormShowParameter or ListShowParameter, picks modal or main-tab style, and registers a
 * CloseCallBack that names the calling plugin and an action id. The result then reaches that
 * plugin's closedCallBack, which tells openers apart by the action id. Confirm dialogs route the
 * user's answer to confirmCallBack in the same way, using a callback id. The two filter-tag
 * helpers work as a pair: setFilterGrid restores the stored condition when the form loads, and
 * beforeSaveFilterTag writes the grid's condition back before a save.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开页面的工具
 */
public class ViewUtil {

    /**
     * 以模态弹窗打开表单，关闭时回调插件的 closedCallBack
     *
     * @param plugin       发起的表单或列表插件
     * @param caption      标题，为空时用表单自己的标题
     * @param customParams 自定义参数，可为空
     * @param formId       表单标识
     * @param actionId     回调标识
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // A null caption leaves the form's own title; an empty string is still applied.
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (customParams != null) {
            // Custom parameters are passed only when given; a null map leaves the parameter's
            // defaults in place.
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin's closedCallBack compares this action id; for example, MailSettingPlugin
        // checks for MAIL_SHOW_CALLBACK.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 在主页新页签打开表单，关闭时回调插件的 closedCallBack
     *
     * @param pageId 页面标识，为空时由平台生成
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String actionId) {
        // Delegates with a null caption.
        openMainNewTabPage(plugin, pageId, customParams, formId, actionId, null);
    }

    /**
     * 在主页新页签打开表单，带标题
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPageId(pageId);
        // Unlike openDialog, the caption is set even when it is null.
        showParameter.setCaption(caption);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 以模态弹窗打开表单，标题用表单自己的
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String actionId) {
        // Delegates with a null caption so the form's own title is shown.
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * 设置下拉框的选项：显示名 → 值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String key, Map<String, String> data) {
        List<ComboItem> items = new ArrayList<>(data.size());
        // Each map key is shown as the caption and its value is stored; options appear in the
        // map's iteration order, so a LinkedHashMap keeps them in insertion order.
        data.forEach((caption, value) -> items.add(new ComboItem(new LocaleString(caption), value)));
        // The control under key must be a ComboEdit, or this assignment throws ClassCastException.
        ComboEdit combo = plugin.getView().getControl(key);
        combo.setComboItems(items);
    }

    /**
     * 是/否确认框，回调插件的 confirmCallBack
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // The callBackId is what confirmCallBack receives, letting one plugin tell several
        // confirms apart.
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 向自定义（HTML）控件发送数据
     */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String key) {
        CustomControl control = plugin.getView().getControl(key);
        // The control under key must be a CustomControl; the map is sent to that control as it is.
        control.setData(data);
    }

    /**
     * 打标过滤表格（filtercontrol）显示单据已存的条件（filter_tag）
     */
    public static void setFilterGrid(IFormView view) {
        // filter_tag holds a FilterCondition serialized as JSON; a blank value leaves the grid
        // untouched.
        String filterTag = (String) view.getModel().getValue("filter_tag");
        if (StringUtils.isNotBlank(filterTag)) {
            FilterGrid filterGrid = view.getControl("filtercontrol");
            filterGrid.SetValue(SerializationUtils.fromJsonString(filterTag, FilterCondition.class));
        }
    }

    /**
     * 保存前把打标过滤表格（filtercontrol）的条件存入 filter_tag
     */
    public static void beforeSaveFilterTag(IFormView view, BeforeDoOperationEventArgs args) {
        // Only the save operation writes the tag. The call must come from beforeDoOperation so the
        // value is in the model before the save runs.
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            FilterGrid filterGrid = view.getControl("filtercontrol");
            view.getModel().setValue("filter_tag", SchemeHelper.getFilterStr(filterGrid));
        }
    }

    /**
     * 以模态弹窗打开列表，关闭时把选中行回调给插件
     *
     * @param filter       列表过滤，可为空
     * @param isLookUp     是否为选择（查找）列表
     * @param multiSelect  是否可多选
     * @param selectedPks  预先选中的主键，可为空
     * @param customParams 自定义参数，可为空
     * @param caption      标题，可为空
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId, boolean isLookUp,
                                    boolean multiSelect, Object[] selectedPks, Map<String, Object> customParams, String caption) {
        ListShowParameter showParameter = new ListShowParameter();
        // Every list opens in the generic list form bos_listf7, which shows the list of formId.
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(formId);
        showParameter.setLookUp(isLookUp);
        showParameter.setMultiSelect(multiSelect);
        showParameter.setCaption(caption);
        if (filter != null) {
            // The single QFilter is wrapped in a one-element list; no order-by is given.
            showParameter.setListFilterParameter(new ListFilterParameter(java.util.Collections.singletonList(filter), null));
        }
        if (selectedPks != null) {
            // Keys to preselect are passed as the "selectedRows" custom parameter.
            showParameter.setCustomParam("selectedRows", selectedPks);
        }
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 弹出批量处理结果：成功、失败条数，明细为错误信息
     */
    public static void showMessageSelectConfirm(AbstractFormPlugin plugin, String title, String errMsg, int successNum, int failNum) {
        // The title is reused as the confirm callback id, and errMsg is shown as the detail text
        // below the count line, with only an OK button.
        plugin.getView().showConfirm(countText(title, successNum, failNum), errMsg, MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(title, plugin));
    }

    /**
     * 在视图上提示批量处理结果：成功、失败条数及错误信息
     */
    public static void showMessage(IFormView view, String title, String errMsg, int successNum, int failNum, boolean closeView, String callBackId) {
        // The count line and the error text are joined by the platform line separator; when
        // closeView is true, the view closes after the message is shown.
        view.showMessage(countText(title, successNum, failNum) + System.lineSeparator() + errMsg);
        if (closeView) {
            view.close();
        }
    }

    /**
     * For example, title "数电账号新增" with 1 success and 1 failure gives "数电账号新增：成功1条，失败1条。" using the
     * localized format.
     */
    private static String countText(String title, int successNum, int failNum) {
        return String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条。", "ViewUtil_0", "imc-bdm-common"), title, successNum, failNum);
    }

    /**
     * 以模态弹窗打开基础资料的选择列表（单选），关闭时把选中行回调给插件
     *
     * @param filter 列表过滤，为空时不过滤
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId) {
        // Opens a single-select lookup list with no preselected rows, no custom parameters and the
        // list's own caption.
        openListPage(plugin, filter, formId, actionId, true, false, null, null, null);
    }
}
