/*
 * Converts a unit price between its tax-inclusive and tax-exclusive forms.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 开票项价格
 */
public class GoodsUtil {

    /**
     * 由单价算出另一口径的单价（8 位小数）：含税单价算不含税单价，不含税单价算含税单价；单价为空时为 null
     */
    public static BigDecimal calcPrices(BigDecimal price, String taxRate, boolean taxInclusive) {
        if (price == null) {
            return null;
        }
        // taxRate is a fraction such as "0.13", and a blank rate counts as 0, so only the scale
        // changes. Example: an inclusive price of 113 at 0.13 gives 113 / 1.13 = 100.00000000.
        BigDecimal rate = BigDecimal.ONE.add(BigDecimalUtil.transDecimal(taxRate));
        return taxInclusive ? price.divide(rate, 8, RoundingMode.HALF_UP) : price.multiply(rate).setScale(8, RoundingMode.HALF_UP);
    }
}
