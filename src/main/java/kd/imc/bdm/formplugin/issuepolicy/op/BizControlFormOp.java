/*
 * Operation plugin for business control records that validates each record before the operation
 * and stamps fields inside its transaction. The validator rejects a record when any channel entry
 * has channeltype "002" and no channel policy is set. Then beginOperationTransaction copies org
 * into useorg and sets status to "C" on every data entity it receives.
 */
package kd.imc.bdm.formplugin.issuepolicy.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class BizControlFormOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator loops over the whole operation batch and reports errors per entity, so
        // each message carries the failing record's own number.
        AbstractValidator validator = new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bizControl = dataEntity.getDataEntity();
                    DynamicObjectCollection entryChannel = bizControl.getDynamicObjectCollection("entrychannel");
                    // anyMatch stops at the first entry with channeltype "002"; an empty
                    // entrychannel collection gives false, so no policy is then required.
                    boolean channelRpa = entryChannel.stream().anyMatch(eachChannel -> {
                        return "002".equals(eachChannel.getString("channeltype"));
                    });
                    // The policy reference is turned into a long by the helper, and a result of 0
                    // counts as no policy chosen.
                    if (channelRpa && DynamicObjectUtil.getDynamicObjectLongValue(bizControl.get("channelpolicy")) == 0L) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编号“%s”开票通道包含RPA时，通道调度策略不能为空。","BizControlFormOp_1", "imc-bdm-formplugin"), bizControl.getString("number")));
                    }
                }
            }
        };
        e.getValidators().add(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        //设置使用组织
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // These values are set inside the operation transaction, so they are saved together
            // with the record.
            dataEntity.set("useorg", dataEntity.get("org"));
            dataEntity.set("status", "C");
        }
    }

}
