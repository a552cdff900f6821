/*
 * Save-time validation for channel dispatch policies: each record whose name equals the localized
 * default label gets its own error message.
 */
package kd.imc.bdm.formplugin.issuepolicy.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述类的作用：通道调度策略保存校验，不能保存默认策略
 */
public class ChannelPolicyOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String name = dynamicObject.getString("name");
                    // The reserved name comes from ResManager, so the comparison uses the resource
                    // text for the current language rather than a fixed literal.
                    String defaultName = ResManager.loadKDString("默认","ChannelPolicyOp_1", "imc-bdm-formplugin");
                    // equals is exact and case-sensitive, so a name that differs from the resource
                    // text only by spaces or letter case passes this check.
                    if (name.equals(defaultName)) {
                        String tipMsg =ResManager.loadKDString("策略名称不可设置为“默认”。","ChannelPolicyOp_0", "imc-bdm-formplugin");
                        this.addErrorMessage(dataEntity, tipMsg);
                    }

                }
            }
        });
    }
}
