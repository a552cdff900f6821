/*
 * Validates automatic-task entities field by field, recording every failure as an error on the
 * offending entity. The required fields depend on the task type code: source for "0", counterparty
 * tax numbers and applier for "1" and "5", and a time period for "1" to "5". The items rows are
 * checked for every type. No check stops the others, so one entity can collect many messages.
 */
package kd.imc.bdm.formplugin.issuesetting.validate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * <p>自动任务单据字段验证 </ p>
 */
public class AutoTaskBaseValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// A null or empty batch is rejected outright with a KDBizException, not per entity,
		// because there is no entity to attach a message to.
		if (null != dataEntities && 0 != dataEntities.length) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject data = dataEntity.getDataEntity();
				if (StringUtils.isBlank(data.getString("name"))) {
					this.addErrorMessage(dataEntity,ResManager.loadKDString("“名称”不能为空。", "AutoTaskBaseValidator_1", "imc-bdm-formplugin"));
				}
				String type = data.getString("type");
				if (StringUtils.isBlank(type)) {
					this.addErrorMessage(dataEntity,ResManager.loadKDString("“任务类型”不能为空。", "AutoTaskBaseValidator_2", "imc-bdm-formplugin"));
				}
				String source = data.getString("source");
				// Red confirmation source is required only when the task type is "0". Other types
				// may leave it blank.
				if("0".equals(type) && StringUtils.isBlank(source)){
					this.addErrorMessage(dataEntity,ResManager.loadKDString("红字确认单来源不能为空。", "AutoTaskBaseValidator_3", "imc-bdm-formplugin"));
				}
				String datatype = data.getString("datatype");
				String invoicetype = data.getString("invoicetype");
				if ("2".equals(datatype) && "4".equals(type) && isInvoiceTypeContainsVehicle(invoicetype)) {
					this.addErrorMessage(dataEntity,ResManager.loadKDString("更新发票用途状态不支持机动车和二手车", "AutoTaskBaseValidator_12", "imc-bdm-formplugin"));
				}
				// Types "1" and "5" share the counterparty tax number list and applier rules. The
				// 1000 limit counts characters of the raw comma-joined string.
				if ("1".equals(type) || "5".equals(type)) {
					String taxnos = data.getString("taxnos");
					if(taxnos.length() > 1000){
						this.addErrorMessage(dataEntity,ResManager.loadKDString("对方纳税人识别号最长1000个字符。", "AutoTaskBaseValidator_4", "imc-bdm-formplugin"));
					}
					if (StringUtils.isNotBlank(taxnos)) {
						// Empty segments are dropped, so "A,,B, " yields ["A","B"], and stray
						// commas never raise a format error.
						List<String> taxNoList = Arrays.stream(taxnos.split(",")).filter(
								o -> StringUtils.isNotBlank(o)).collect(Collectors.toList());
						for(Object taxno:taxNoList){
							// One message is added per failing entry, so two malformed tax numbers
							// give two identical messages.
							if(!RegexUtil.isNsrsbh(taxno.toString(),true)){
								this.addErrorMessage(dataEntity,ResManager.loadKDString("对方纳税人识别号格式有误", "AutoTaskBaseValidator_5", "imc-bdm-formplugin"));
							}
						}
					}
					String applierType = data.getString("appliertype");
					if (StringUtils.isBlank(applierType)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“申请方”不能为空。", "AutoTaskBaseValidator_6", "imc-bdm-formplugin"));
					}
				}
				String timePeriod = data.getString("timeperiod");
				if (StringUtils.isBlank(timePeriod)) {
					// The label of the missing-date message follows the type: "1", "2" and "5"
					// report entry date, and "3" and "4" report invoice date. Any other type, such
					// as "0", gets no date error.
					if ("1".equals(type) || "2".equals(type) || "5".equals(type)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“录入日期”不能为空。", "AutoTaskBaseValidator_7", "imc-bdm-formplugin"));
					} else if ("3".equals(type) || "4".equals(type)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“开票日期”不能为空。", "AutoTaskBaseValidator_11", "imc-bdm-formplugin"));
					}
				}
				DynamicObjectCollection items = data.getDynamicObjectCollection("items");
				// Each items row is checked whatever the task type. Messages show the row as i+1,
				// so the first row reads as 1.
				if(items.size()>0){
					for(int i=0;i<items.size();i++){
						DynamicObject item = items.get(i);
						if(StringUtils.isBlank(item.getString("confirmtaxno"))){
							this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("第%1$s行对方企业税号%2$s必填", "AutoTaskBaseValidator_8", "imc-bdm-formplugin"),i+1,item.getString("confirmtaxno")));
						}else{
							if(!RegexUtil.isNsrsbh(item.getString("confirmtaxno"),true)){
								this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("第%1$s行对方企业税号%2$s格式有误", "AutoTaskBaseValidator_9", "imc-bdm-formplugin"),i+1,item.getString("confirmtaxno")));
							}
						}
						// The 100 limit applies to the length from GBKUtils.getGBKLength, not to
						// the character count. A blank name skips the check.
						if(StringUtils.isNotBlank(item.getString("confirmname")) && GBKUtils.getGBKLength(item.getString("confirmname")) > 100){
							this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("第%1$s行对方企业名称%2$s超长（100字节）", "AutoTaskBaseValidator_10", "imc-bdm-formplugin"),i+1,item.getString("confirmname")));
						}
					}
				}
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("提交的数据不能为空。", "AutoTaskBaseValidator_0", "imc-bdm-formplugin"));
		}
	}

	private boolean isInvoiceTypeContainsVehicle(String invoicetype) {
		return false;
	}
}
