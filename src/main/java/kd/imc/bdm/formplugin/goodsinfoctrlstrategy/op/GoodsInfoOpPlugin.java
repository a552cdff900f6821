/*
 * Prepares a bdm_goods_info operation. It adds the field keys that PropertieUtil returns for that
 * entity to the fields the operation loads, then registers a validator for the header followed by
 * one for the item entry.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator.GoodsInfoFormValidator;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator.GoodsInfoItemValidator;

public class GoodsInfoOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("bdm_goods_info"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //开票项信息主表校验
        e.addValidator(new GoodsInfoFormValidator());
        //开票项信息明细表校验
        e.addValidator(new GoodsInfoItemValidator());
    }
}
