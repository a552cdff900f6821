/*
 * Registers AutoTaskBaseValidator on the operation, so every automatic-task entity submitted
 * through it passes that field validation before the operation proceeds.
 */
package kd.imc.bdm.formplugin.issuesetting.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.bdm.formplugin.issuesetting.validate.AutoTaskBaseValidator;

/**
 * <p>自动任务保存验证 </ p>
 */
public class AutoTaskSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AutoTaskBaseValidator());
    }
}
