/*
 * Keeps the extra-info value consistent with its type and date picker. Picking a date writes it
 * into extrainfovalue as yyyy-MM-dd. Changing the type clears the date unless the type is "2", and
 * clears a value that no longer fits the new type.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 更多信息编辑
 */
public class ExtraInfoEditPlugin extends AbstractFormPlugin {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is read.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		switch (e.getProperty().getName()) {
		case "extrainfotime":
			if (null != newValue) {
				String timeStr = DateUtils.format((Date) newValue, "yyyy-MM-dd");
				this.getModel().setValue("extrainfovalue", timeStr);
			}
			break;
		case "extrainfotype":
			String newType = null == newValue ? "" : newValue.toString();
			String value = (String) this.getModel().getValue("extrainfovalue");
			if (!"2".equals(newType)) {
				this.getModel().setValue("extrainfotime", null);
			}
			if (StringUtils.isNotBlank(value)) {
				if (!valueMatchType(value, newType)) {
					this.getModel().setValue("extrainfovalue", null);
				}
			}
			break;
		}
	}

	/**
	 * Type "1" needs a number and type "2" needs a parsable yyyy-MM-dd date. Any other type
	 * accepts any value, so "abc" survives every type except "1" and "2".
	 */
	private boolean valueMatchType(String value, String type) {
		switch (type) {
		case "1":
			return BigDecimalUtil.isNumber(value);
		case "2":
			try {
				DateUtils.stringToDate(value, "yyyy-MM-dd");
				return true;
			} catch (Exception e) {
				return false;
			}
		default:
			return true;
		}
	}


}
