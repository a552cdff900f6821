/*
 * Checks each goods info record before the operation and fills its prices field. When
 * privilegeflag is "1", the record is rejected if privilegetype is blank or if
 * TaxRateUtil.checkPrivilegeType returns a non-null message for that type and the tax rate.
 * Otherwise GoodsUtil.calcPrices derives prices from price, tax rate and the isinclusive flag.
 * Failures surface as KDBizException and are recorded against that one record.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GoodsUtil;
import kd.imc.bdm.common.util.TaxRateUtil;

/**
 * 商品信息校验器
 *
 */
public class GoodsInfoFormValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject goodsInfo = dataEntity.getDataEntity();
            try {
                checkBill(goodsInfo);
            } catch (KDBizException e) {
                // Catching per record turns a thrown check into that record's error message and
                // lets the loop go on to the next record.
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * 主表校验和主表预处理
     */
    private void checkBill(DynamicObject goodsInfo) {
        // 验证一(享受时，不能存在优惠内容为空的情况)
        String privilegeFlag = goodsInfo.getString("privilegeflag");
        String privilegeType = goodsInfo.getString("privilegetype");
        if ("1".equals(privilegeFlag)) {
            // 享受优惠政策时，"优惠政策内容"不能为空
            if (StringUtils.isBlank(privilegeType)) {
                throw new KDBizException(ResManager.loadKDString("请按要求填写“优惠政策内容”，享受优惠政策时优惠政策内容不能为空。", "GoodsInfoFormValidator_1", "imc-bdm-formplugin", new Object[0]));
            }
            String msg = TaxRateUtil.checkPrivilegeType("", privilegeType, goodsInfo.getString("taxrate"));
            if (null != msg) {
                throw new KDBizException(msg);
            }
        }
        // 计算价格
        calculatePrices(goodsInfo);
    }

    /**
     * 计算价格
     */
    private void calculatePrices(DynamicObject goodsInfo) {
        BigDecimal price = goodsInfo.getBigDecimal("price");
        String taxRate = goodsInfo.getString("taxrate");
        boolean istaxinclusive = goodsInfo.getBoolean("isinclusive");
        // Reached only when no check above threw, so a rejected record keeps its previous prices
        // value.
        goodsInfo.set("prices", GoodsUtil.calcPrices(price, taxRate, istaxinclusive));
    }
}
