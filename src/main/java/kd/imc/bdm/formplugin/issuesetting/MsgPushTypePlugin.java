/*
 * Dialog behind bdm_msg_pushtype, opened by the list with operate set to "new" or "edit". It hides
 * the org multi-select except for "new". On btnok it checks the required fields and returns a map
 * of operate, checkphone and the selected org ids to the parent, then closes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MsgPushTypePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Any operate other than "new" hides the org picker, because for edits the parent list
        // works on its selected rows.
        if (!"new".equals(customParams.get("operate"))) {
            this.getView().setVisible(Boolean.FALSE, "mulbasedatafield");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String checkphone = (String) this.getModel().getValue("checkphone");
            Map<String, Object> returnData = new HashMap<>(4);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            returnData.put("operate", customParams.get("operate"));
            returnData.put("checkphone", checkphone);
            MulBasedataDynamicObjectCollection selectedOrgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("mulbasedatafield");

            // Orgs are required only for "new", while checkphone is required in both modes. A
            // failed check shows a 5000 ms tip and keeps the dialog open.
            if ("new".equals(customParams.get("operate")) && selectedOrgs.size() == 0) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("\u201c\u7ec4\u7ec7\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MsgPushTypePlugin_0", "imc-bdm-formplugin", new Object[0]), 5000);
                return;
            }
            if (StringUtils.isEmpty(checkphone)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("\u201c\u63a8\u9001\u8bbe\u7f6e\u201d\u4e0d\u80fd\u4e3a\u7a7a\u3002", "MsgPushTypePlugin_1", "imc-bdm-formplugin", new Object[0]), 5000);
                return;
            }
            // Each row of the multi-basedata collection wraps the org in fbasedataid, and only its
            // id is sent back. With the field hidden the list is normally empty.
            List<Object> orgs = new ArrayList<>(selectedOrgs.size());
            for (DynamicObject object : selectedOrgs) {
                DynamicObject org = object.getDynamicObject("fbasedataid");
                orgs.add(org.get("id"));
            }
            returnData.put("org", orgs);
            this.getView().returnDataToParent(returnData);
            this.getView().close();

        }
    }
}
