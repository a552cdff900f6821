/*
 * Looks up a material's unit-conversion rows and turns each row's numerator and denominator into a
 * conversion-rate string.
 */
package kd.imc.bdm.common.util;

import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料的计量单位换算（bd_multimeasureunit）
 */
public class MaterialInfoUtil {

    /**
     * 物料的换算单位，可加过滤条件；每行的 measureunitid 为换算单位
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialPk, List<QFilter> filters) {
        QFilter filter = new QFilter("materialid", "=", materialPk);
        if (filters != null) {
            filters.forEach(filter::and);
        }
        // The extra filters are joined to the material condition, and only the listed fields are
        // loaded.
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "id,materialid,measureunitid,numerator,denominator", filter.toArray());
    }

    /**
     * 换算率：一个换算单位折合的基本单位数（分子 ÷ 分母，12 位小数）
     */
    public static String getModelNumRate(DynamicObject unit) {
        // Example: numerator 12 with denominator 1 gives "12", and 1 with 3 gives
        // "0.333333333333". A zero denominator throws ArithmeticException, and toPlainString
        // avoids forms such as "1.2E+1" after stripTrailingZeros.
        return unit.getBigDecimal("numerator").divide(unit.getBigDecimal("denominator"), 12, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
