/*
 * Validates issuing business type records one by one across the operation batch. It rejects a
 * number that another stored record already uses. When issuetimeallenable is off it requires at
 * least one items row, and when taxcodeenable is off it requires at least one itemtaxcode row. The
 * checks are independent, so one record can collect up to three messages.
 */
package kd.imc.bdm.formplugin.issuepolicy.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IssueBizTypeFormOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String number = dynamicObject.getString("number");
                    // Looks up a stored bdm_issue_biz_type with the same number, loading only id,
                    // to detect duplicates in the database rather than within the batch.
                    DynamicObject bdmIssueBizType = BusinessDataServiceHelper.loadSingle("bdm_issue_biz_type",
                            "id", new QFilter("number", "=", number).toArray());
                    // Comparing primary keys lets a record that is re-saved with its own number
                    // pass; a match with any other pk, for example when a new record reuses a
                    // number, is reported.
                    if (bdmIssueBizType != null && !(dynamicObject.getPkValue().equals(bdmIssueBizType.getPkValue()))) {
                        String tipMsg =  ResManager.loadKDString("“编码”已存在。","IssueBizTypeFormOp_0",
                                "imc-bdm-formplugin");
                        this.addErrorMessage(dataEntity, tipMsg);
                    }
                    // With the all-time switch off, the items entry must list the allowed issuing
                    // times; a size of 0 fails.
                    if (!dynamicObject.getBoolean("issuetimeallenable")) {
                        // "未配置可开票时间"
                        if (dynamicObject.getDynamicObjectCollection("items").size() < 1) {
                            String tipMsg =  ResManager.loadKDString("未配置可开票时间。","IssueBizTypeFormOp_1",
                                    "imc-bdm-formplugin");
                            this.addErrorMessage(dataEntity,tipMsg);
                        }
                    }
                    // Same rule for tax classification codes: with taxcodeenable off, itemtaxcode
                    // needs at least one row.
                    if (!dynamicObject.getBoolean("taxcodeenable")) {
                        // "未配置可开税收分类编码"
                        if (dynamicObject.getDynamicObjectCollection("itemtaxcode").size() < 1) {
                            String tipMsg =  ResManager.loadKDString("未配置可开税收分类编码。","IssueBizTypeFormOp_2",
                                    "imc-bdm-formplugin");
                            this.addErrorMessage(dataEntity,tipMsg);
                        }
                    }
                }
            }
        };
        e.addValidator(validator);
    }
}
