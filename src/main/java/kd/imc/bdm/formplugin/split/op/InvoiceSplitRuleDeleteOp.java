/*
 * Stops invoice split rules from being deleted when they are the default rule or when a split
 * scheme still refers to them. onPreparePropertys loads the number and name fields so that the
 * validator added in onAddValidators can read them. The platform runs that validator over the
 * entities in the operation, and each rejected entity gets its own error message.
 */
package kd.imc.bdm.formplugin.split.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceSplitRuleElement;

/**
 * 拆分规则：删除校验
 */
public class InvoiceSplitRuleDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Number is needed both for the default-rule check and as the lookup key for schemes.
        // Without it, the scheme query would filter on a missing value.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject splitRule = dataEntity.getDataEntity();
                    // Any one of three matches marks the default rule: primary key, the literal
                    // number "000000_s", or the default name. So a record renamed to the default
                    // name is also rejected.
                    if (InvoiceSplitRuleElement.DEFAULT_RULE_ID.equals(splitRule.getPkValue()) || "000000_s".equals(splitRule.get("number")) || InvoiceSplitRuleElement.DEFAULT_RULE_NAME.equals(splitRule.get("name"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("默认规则不允许删除。", "InvoiceSplitRuleDeleteOp_0", "imc-bdm-formplugin"));
                    } else {
                        // Queries bdm_scheme_setting for records whose splitrulecode equals this
                        // rule's number. Only the first match's name appears in the error at the
                        // next step.
                        DynamicObject[] schemes = BusinessDataServiceHelper.load("bdm_scheme_setting", String.join(",", "number", "name"), new QFilter("splitrulecode", "=", splitRule.get("number")).toArray());
                        if (schemes.length != 0) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前规则已经被方案“%s”使用，不能删除。", "InvoiceSplitRuleDeleteOp_1", "imc-bdm-formplugin"), schemes[0].getString("name")));
                            continue;
                        }
                    }
                }
            }
        });
    }
}
