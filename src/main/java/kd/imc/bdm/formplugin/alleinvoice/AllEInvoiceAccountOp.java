/*
 * Operation plugin that overrides the validator hook with an empty body, so it registers no
 * validators of its own.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class AllEInvoiceAccountOp extends AbstractOperationServicePlugIn {

    /**
     * 填写单据校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }
}
