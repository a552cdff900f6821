/*
 * Sets defaults on new red-confirm mail push settings and controls whether the custom push time
 * field is shown. A blank number gets "RCMS_" plus a batch number, and a blank createorg gets the
 * current organization. Visibility is recomputed on creation, before data binding and whenever
 * pushtimes changes.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.UUID;

public class RedConfirmMailPushSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        if (StringUtils.isBlank(this.getModel().getValue("number"))) {
            this.getModel().setValue("number", "RCMS_" + UUID.getBatchNumber());
        }
        if (StringUtils.isBlank(this.getModel().getValue("createorg"))) {
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        }
        this.showPushTimeCustom();
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.showPushTimeCustom();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 推送时机
        if (name.equals("pushtimes")) {
            this.showPushTimeCustom();
        }
    }

    /**
     * 显示自定义推送时间字段
     */
    private void showPushTimeCustom(){
        // The number is also filled here, so a record bound without a number gets one before
        // display.
        if (StringUtils.isBlank(this.getModel().getValue("number"))) {
            this.getModel().setValue("number", "RCMS_" + UUID.getBatchNumber());
        }
        String pushTime = (String) this.getModel().getValue("pushtimes");
        if (StringUtils.isNotEmpty(pushTime)) {
            // pushtimes is matched as a comma-wrapped list: ",1,3," shows the custom time field
            // and ",1,2," hides it. A bare "3" without surrounding commas does not match.
            this.getView().setVisible(pushTime.contains(",3,"), new String[]{"pushtimecustom"});
        } else {
            this.getView().setVisible(false, new String[]{"pushtimecustom"});
        }
    }
}
