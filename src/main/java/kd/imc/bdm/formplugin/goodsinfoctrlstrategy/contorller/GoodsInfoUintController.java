/*
 * Computes "modelnum_rate" for one row of the bdm_goods_info_item entry as the ratio between the
 * conversion rates of the row's base unit and its issue unit, for that row's material.
 * setSelectBasisUint is the entry point: given the changed field and the new unit, it calls
 * getModelNumRate. That method uses the new unit on one side and the unit already on the row on
 * the other. A rate is "1" when the unit is the material's base unit or when no conversion is
 * found; otherwise it comes from MaterialInfoUtil.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;

public class GoodsInfoUintController {

    /**
     * 设置计量单位
     *
     * @param selectRow                 当前行
     */
    public static void setSelectBasisUint(IFormView view,
                                          ListSelectedRowCollection listSelectedRowCollection,
                                          List<Object> inputValues,
                                          int selectRow,
                                          String key) {
        // 设置默认单位
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            // 默认单位为输入值
            if (!CollectionUtils.isEmpty(inputValues)) {
                // With no list selection, the first input value must be a String holding a numeric
                // unit id, or the cast or the parse throws.
                Object unitPk = Long.parseLong((String) inputValues.get(0));
                String modelNumRate = getModelNumRate(view, selectRow, key, unitPk);
                view.getModel().setValue("modelnum_rate", modelNumRate, selectRow);
                return;
            }
            // 输入值为空时使用物料的基本单位
            if ("issueunit".equals(key)) {
                DynamicObjectCollection items = view.getModel().getEntryEntity("bdm_goods_info_item");
                DynamicObject item = items.get(selectRow);
                DynamicObject material = item.getDynamicObject("material_no");
                DynamicObject baseUnit = material.getDynamicObject("baseunit");
                String modelNumRate = getModelNumRate(view, selectRow, key, baseUnit.getPkValue());
                view.getModel().setValue("modelnum_rate", modelNumRate, selectRow);
                return;
            }
        }

        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        // 选择计量单位的时候
        for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
            String modelNumRate = getModelNumRate(view, selectRow, key, listSelectedRow.getPrimaryKeyValue());
            view.getModel().setValue("modelnum_rate", modelNumRate, selectRow);
        }
    }

    /**
     * Example: key "baseunit", a new unit with rate "10" and an issue unit with rate "4" give 10 /
     * 4 = 2.5, after rounding to 12 places HALF_UP and stripping trailing zeros. If the target
     * rate is null, the source rate is returned unchanged, and that source rate may itself be
     * null.
     */
    public static String getModelNumRate(IFormView view, int selectRow, String key, Object unitPk) {
        String sourceModelNumRate;
        String targetModelNumRate;
        if ("baseunit".equals(key)) {
            sourceModelNumRate = getModelNumRate(view, selectRow, unitPk);
            targetModelNumRate = getViewNumRate(view, selectRow, "issueunit");
        } else {
            sourceModelNumRate = getViewNumRate(view, selectRow, "baseunit");
            targetModelNumRate = getModelNumRate(view, selectRow, unitPk);
        }
        String modelNumRate = sourceModelNumRate;
        if (null != targetModelNumRate && null != modelNumRate) {
            modelNumRate = new BigDecimal(modelNumRate)
                    .divide(new BigDecimal(targetModelNumRate), 12, RoundingMode.HALF_UP).stripTrailingZeros()
                    .toPlainString();
        }
        return modelNumRate;
    }

    public static String getViewNumRate(IFormView view, int selectRow, String fieldKey) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("bdm_goods_info_item");
        DynamicObject item = items.get(selectRow);
        DynamicObject unitField = item.getDynamicObject(fieldKey);
        // Returns null when the row has no unit in this field or has no material, which makes
        // getModelNumRate skip the division.
        if (null == unitField) {
            return null;
        }
        DynamicObject material = item.getDynamicObject("material_no");
        if (null == material) {
            return null;
        }
        return queryUnitModelNumRate(unitField.getPkValue(), material);
    }

    // 获取合并比率
    public static String getModelNumRate(IFormView view, int selectRow, Object unitPk) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("bdm_goods_info_item");
        DynamicObject item = items.get(selectRow);
        DynamicObject material = item.getDynamicObject("material_no");
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        // 选择的是物料基础单位
        if (baseUnit.getPkValue().equals(unitPk)) {
            return BigDecimal.ONE.toPlainString();
        }
        return queryUnitModelNumRate(unitPk, material);
    }

    // 查询除去内置单位的合并比率
    public static String queryUnitModelNumRate(Object unitPk, DynamicObject material) {
        QFilter qFilter = new QFilter("measureunitid", "=", unitPk);
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), Lists.newArrayList(qFilter)); // 源单位
        // 不存在查询到的换算关系
        if (units.length == 0) {
            return BigDecimal.ONE.toPlainString();
        }
        return getModelNumRate(units[0]);
    }

    public static String getModelNumRate(DynamicObject unit) {
        return MaterialInfoUtil.getModelNumRate(unit);
    }
}
