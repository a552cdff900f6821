/*
 * Keeps the tax number and enterprise name fields in step with the selected orgid: they are filled
 * on new data and again each time orgid changes. fillFormParams reloads the org's epinfo from
 * bdm_org and copies its number and name, and blanks both fields when no org is chosen or no
 * matching bdm_org is found.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 按组织填充税号和企业名称
 */
public class AddStCodePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		fillFormParams();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only orgid changes refill the fields; changes to any other property, including the two
		// fields set here, are ignored.
		if("orgid".equals(name)) {
			fillFormParams();
		} 
	}

	private void fillFormParams() {
		// 获取组织对象
		DynamicObject bosOrg = (DynamicObject)this.getModel().getValue("orgid");
		if(bosOrg == null) {
			// Clearing both fields on an empty orgid stops values left from an earlier org from
			// staying on the form.
			this.getModel().setValue("eptaxno", "");
			this.getModel().setValue("epname", "");
			return;
		} else {
			// Only epinfo is loaded, and the chosen object's pk is used to find the bdm_org record
			// that carries the enterprise link.
			DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo"
					, new QFilter("id", "=", bosOrg.getPkValue()).toArray());
			if(org == null) {
				this.getModel().setValue("eptaxno", "");
				this.getModel().setValue("epname", "");
				return;
			}
			DynamicObject epInfo = org.getDynamicObject("epinfo");
			// A found org without epinfo clears both fields, as a missing org does.
			if(epInfo != null) {
				this.getModel().setValue("eptaxno", epInfo.getString("number"));
				this.getModel().setValue("epname",epInfo.getString("name"));
			} else {
				this.getModel().setValue("eptaxno", "");
				this.getModel().setValue("epname", "");
			}
		}
	}
}
