/*
 * Handles the mail settings form. On new data it fills the number from MailSettingPluginHelper.
 * The "testing" button runs the helper's connection test. The "mailshow" button opens a modal form
 * whose closing returns a template number; the helper then uses it to fill the editor. Save is
 * cancelled with a tip that names every blank required field.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 邮箱设置：测试连接、邮件编号、取邮件模板正文、保存前的必填提示
 */
public class MailSettingPlugin extends AbstractFormPlugin {

    /**
     * Field key mapped to display name; insertion order fixes the order of names in the tip. The
     * map is filled once at class load, so the names use the locale active at that time.
     */
    private static final Map<String, String> REQUIRED_FIELDS = new LinkedHashMap<>();

    static {
        REQUIRED_FIELDS.put("sendemail", ResManager.loadKDString("发件邮箱", "MailSettingPlugin_21", "imc-bdm-formplugin", new Object[0]));
        REQUIRED_FIELDS.put("serveraddress", ResManager.loadKDString("服务器地址", "MailSettingPlugin_22", "imc-bdm-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only these two controls raise click events for this plugin.
        addClickListeners("testing", "mailshow");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The number is assigned only when a new record is created, not when an existing one is
        // opened.
        getModel().setValue("number", MailSettingPluginHelper.getID());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("testing".equals(key)) {
            MailSettingPluginHelper.testing(this);
        } else if ("mailshow".equals(key)) {
            // Opens with no caption or parameters; the action id brings the result back to
            // closedCallBack below.
            ViewUtil.openDialog(this, null, null, MailSettingPluginHelper.MAIL_SHOW_MODAL, MailSettingPluginHelper.MAIL_SHOW_CALLBACK);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The show form returns the number of the template whose body fills the editor.
        if (MailSettingPluginHelper.MAIL_SHOW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
            // This form's own id is passed along with the returned template number.
            MailSettingPluginHelper.editorAutoFill(this, getView().getFormShowParameter().getFormId(), (String) e.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Operations other than save are not checked.
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String field : REQUIRED_FIELDS.keySet()) {
            if (StringUtils.isBlank(getModel().getValue(field))) {
                missing.add(field);
            }
        }
        if (!missing.isEmpty()) {
            // The missing keys are joined with commas and passed with the map to the helper to
            // build the names; for example, both fields blank gives "sendemail,serveraddress".
            getView().showTipNotification(ResManager.loadKDString("请填写：", "MailSettingPlugin_23", "imc-bdm-formplugin", new Object[0])
                    + MailSettingPluginHelper.getMultiFieldsTip(String.join(",", missing), REQUIRED_FIELDS));
            // Cancelling stops the save operation itself, not just the tip.
            args.setCancel(true);
        }
    }
}
