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
}
