/*
 * Shows the mailsendgrouprule field only while mailsendtype is "1". The check runs when a new
 * record is created and again each time mailsendtype changes.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MailSuccessBatchSendPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object mailsendtype = this.getModel().getValue("mailsendtype");
        // Concatenating with "" turns a null value into "null", which does not equal "1", so the
        // field is hidden.
        this.setMailSendGroupRuleVisible(this, mailsendtype+"");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();
        switch (name){
            case "mailsendtype":
                Object mailsendtype = this.getModel().getValue("mailsendtype");
                this.setMailSendGroupRuleVisible(this, mailsendtype+"");
            default:
        }

    }

    private void setMailSendGroupRuleVisible(AbstractFormPlugin formPlugin, String mailsendtype) {
        if("1".equals(mailsendtype)){
            formPlugin.getView().setVisible(Boolean.TRUE,new String[]{"mailsendgrouprule"});
        }else{
            formPlugin.getView().setVisible(Boolean.FALSE,new String[]{"mailsendgrouprule"});
        }
    }
}
