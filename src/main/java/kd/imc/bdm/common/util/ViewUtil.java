package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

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
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 在主页新页签打开表单，关闭时回调插件的 closedCallBack
     *
     * @param pageId 页面标识，为空时由平台生成
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String actionId) {
        openMainNewTabPage(plugin, pageId, customParams, formId, actionId, null);
    }

    /**
     * 在主页新页签打开表单，带标题
     */
    public static void openMainNewTabPage(AbstractFormPlugin plugin, String pageId, Map<String, Object> customParams, String formId, String actionId, String caption) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPageId(pageId);
        showParameter.setCaption(caption);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }
}
