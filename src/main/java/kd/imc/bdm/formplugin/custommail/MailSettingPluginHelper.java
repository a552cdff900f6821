/*
 * Handles mail-server settings forms: testing a connection, numbering custom mails, filling the
 * mail body editor from a saved record and joining field captions. The connection test reads the
 * current form model and ends at the first case that decides the result, showing one notification.
 * Modern-auth forms only check that the tenant config value is set. Outlook OAuth settings go to a
 * token request. Every other path validates the account fields and then calls the shared
 * mail-server test. The mail number comes from a counter in a distributed cache, so numbers rise
 * across sessions.
 */
package kd.imc.bdm.formplugin.custommail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.SendMsgEmailOutLookService;

/**
 * MailSettingPlugin 的helper
 */
public class MailSettingPluginHelper {

    static final String MAIL_SHOW_MODAL = "bdm_mail_show";
    static final String MAIL_SHOW_CALLBACK = "mailShowCallBack";


    /**
     * 测试连接
     */
    static void testing(AbstractFormPlugin formPlugin) {
        IDataModel model = formPlugin.getView().getModel();
        // The cast unboxes the value, so modernauth must hold a Boolean here.
        boolean modernAuth = (Boolean) model.getValue("modernauth");
        // With modern auth no connection is attempted; success only means the tenant config key is
        // set.
        if(modernAuth) {
            if (StringUtils.isNotEmpty(ImcConfigUtil.getValue(CacheKeyEnum.MAIL_AUTH_TENANT))) {
                formPlugin.getView().showSuccessNotification(ResManager.loadKDString("邮箱服务器连接成功。", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), 2000);
            } else {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("未配置现代认证参数信息(不是现代认证邮箱请勿开启)", "MailSettingPlugin_20", "imc-bdm-formplugin", new Object[0]), 2000);
            }
            return;
        }
        // The OAuth branch is taken only on the bdm_mail form when oauthtype is "1". Other forms,
        // or other oauthtype values, fall through to the account-and-password test below.
        if ("bdm_mail".equals(formPlugin.getView().getFormShowParameter().getFormId())){
            String oauthType = (String) model.getValue("oauthtype");
            if("1".equals(oauthType)){
                testOutlook(formPlugin);
                return;
            }
        }
        // Required fields are checked in a fixed order: account, password, server address, sender
        // mailbox. Only the first blank one is reported.
        String userName = (String) model.getValue("username");
        if (StringUtils.isBlank(userName)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请按要求填写“用户账号”。", "MailSettingPlugin_3", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        String password = (String) model.getValue("password");
        if (StringUtils.isBlank(password)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请按要求填写“密码”。", "MailSettingPlugin_4", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        String serverAddress = (String) model.getValue("serveraddress");
        if (StringUtils.isBlank(serverAddress)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请按要求填写“服务器地址”。", "MailSettingPlugin_5", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        String sendMail = (String) model.getValue("sendemail");
        if (StringUtils.isBlank(sendMail)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请按要求填写“发件邮箱”。", "MailSettingPluginHelper_0", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        try {
            // A UTF-8 byte count equals the char count only when every char is ASCII. For example,
            // a 10-char address with one Chinese character encodes to 12 bytes and is rejected.
            if (serverAddress.getBytes(StandardCharsets.UTF_8).length != serverAddress.length()) {
                formPlugin.getView().showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6", "imc-bdm-formplugin", new Object[0]), 2000);
                return;
            }
        } catch (Exception e) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        // The loading mask is shown before the server test runs. Both outcomes below hide it again
        // before notifying.
        formPlugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在连接邮箱服务器。", "MailSettingPlugin_7", "imc-bdm-formplugin", new Object[0])));
        // The test takes the whole data entity and returns a blank string on success, or an error
        // text to show.
        String errMsg = MailSettingHelper.testMailServer(formPlugin.getView().getModel().getDataEntity());
        if (StringUtils.isNotBlank(errMsg)) {
            formPlugin.getView().hideLoading();
            formPlugin.getView().showErrorNotification(errMsg);
            return;
        }
        formPlugin.getView().hideLoading();
        formPlugin.getView().showSuccessNotification(ResManager.loadKDString("邮箱服务器连接成功。", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), 2000);
    }

    /**
     * Checks tenantid, clientid and clientsecret in that order, stopping at the first blank one. A
     * connection counts as successful if requesting an access token throws nothing.
     */
    private static void testOutlook(AbstractFormPlugin formPlugin) {
        String tenantId = (String) formPlugin.getView().getModel().getValue("tenantid");
        if (StringUtils.isBlank(tenantId)) {
            formPlugin.getView().showTipNotification("tenantid is empty", 2000);
            return;
        }

        String clientId = (String) formPlugin.getView().getModel().getValue("clientid");
        if (StringUtils.isBlank(clientId)) {
            formPlugin.getView().showTipNotification("clientid is empty", 2000);
            return;
        }

        String clientSecret = (String) formPlugin.getView().getModel().getValue("clientsecret");
        if (StringUtils.isBlank(clientSecret)) {
            formPlugin.getView().showTipNotification("clientsecret is empty", 2000);
            return;
        }

        try {
            formPlugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在连接邮箱服务器。", "MailSettingPlugin_7", "imc-bdm-formplugin", new Object[0])));
            SendMsgEmailOutLookService.getAccessTokenChina(tenantId,clientId,clientSecret);
            formPlugin.getView().showSuccessNotification(ResManager.loadKDString("邮箱服务器连接成功。", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), 2000);
        } catch (Exception e) {
            // Any failure from the token request, validation or network alike, is shown with its
            // exception message.
            formPlugin.getView().showErrorNotification(e.getMessage());
        } finally {
            // The finally block clears the loading mask whether the token call succeeded or threw.
            formPlugin.getView().hideLoading();
        }
    }

    /**
     * 获取邮件编号
     */
    static String getID() {
        // The counter is incremented in a distributed cache, so each call gets a new value even
        // across sessions.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        long id = cache.inc("customMailID");
        String number = id + "";
        // Values of up to six digits are left-padded with zeros, e.g. 42 gives "000042". Longer
        // values are kept as they are, e.g. 1234567 stays "1234567".
        if (number.length() <= 6) {
            number = String.format("%06d", id);
        }

        return number;
    }


    static void editorAutoFill(AbstractFormPlugin plugin, String formId, String number) {
        //获取表单实体
        QFilter filter = new QFilter("number", "=", number);
        // Only the mailbody_tag field of the record whose number matches is loaded.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, "mailbody_tag", new QFilter[]{filter});
        // If no record matches, the editor keeps its current text.
        if (dynamicObject != null) {
            RichTextEditor editor = plugin.getView().getControl("mailbodyedit");
            editor.setText(dynamicObject.getString("mailbody_tag"));
        }
    }


    static String getMultiFieldsTip(String fields, Map<String, String> map) {
        // Each comma-separated key is mapped through the map, and the results are joined with '_'.
        // For example, "a,b" with {a=X, b=Y} gives "X_Y".
        String[] array = fields.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i == 0) {
                sb.append(map.get(array[i]));
            } else {
                sb.append('_').append(map.get(array[i]));
            }
        }
        return sb.toString();
    }

}
