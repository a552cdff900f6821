/*
 * Blocks disabling a merge rule while any bdm_scheme_setting record still points to it through its
 * mergerule field. The validator checks each selected entity on its own and reports the name of a
 * scheme that uses the rule.
 */
package kd.imc.bdm.formplugin.mergeconfig.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillMergeConfigDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject mergeRule = dataEntity.getDataEntity();
                    // Loads only the number and name of schemes whose mergerule equals this rule's
                    // primary key; an empty result lets the rule be disabled.
                    DynamicObject[] schemes = BusinessDataServiceHelper.load("bdm_scheme_setting",
                            String.join(",", "number", "name"), new QFilter("mergerule", "=", mergeRule.getPkValue()).toArray());
                    if (schemes.length != 0) {
                        // Only schemes[0] is named, so when three schemes use the rule the message
                        // shows just the first one loaded.
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("当前规则已经被方案：%s使用，不能禁用。", "BillMergeConfigDisableOp_0", "imc-bdm-formplugin",
                                        new Object[0]), schemes[0].getString("name")));
                        continue;
                    }
                }

            }
        });
    }


}
