/*
 * Rejects deletion of the split scheme whose primary key is 1000000, which the message calls the
 * system preset scheme. Every other scheme passes this validator without error.
 */
package kd.imc.bdm.formplugin.split.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 逻辑：拆分方案删除操作插件
 */
public class SchemeSettingDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject scheme = dataEntity.getDataEntity();
                    // Matches only when the primary key is a Long equal to 1000000. A key held in
                    // another numeric type does not compare equal.
                    if (Long.valueOf(1000000L).equals(scheme.getPkValue())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置方案不允许删除。", "SchemeSettingDeleteOp_0", "imc-bdm-formplugin"));
                    }
                }
            }
        });
    }
}
