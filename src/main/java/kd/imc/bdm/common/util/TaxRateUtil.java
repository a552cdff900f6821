/*
 * Converts VAT rates between decimal and percent text and links each preferential-tax policy label
 * to the rate that label forces. policyRate does the shared work. setRate uses it to build the
 * choices offered for a policy, and checkPrivilegeType uses it to validate a rate the user
 * entered. Labels are compared with text loaded through ResManager, so "免税", "不征税" and "普通零税率"
 * must match it exactly, while a simplified-collection label only has to contain "简易征收".
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 税率与优惠政策
 */
public class TaxRateUtil {

    /**
     * Offered in this order when a policy fixes no rate; the LinkedHashSet in setRate keeps that
     * order.
     */
    private static final String[] COMMON_RATES = {"0%", "1%", "3%", "5%", "6%", "9%", "13%"};

    /**
     * 优惠政策可选的税率（百分数）：免税、不征税、普通零税率只有 0%，简易征收只有政策中的征收率，其余为常用税率
     */
    public static Set<String> setRate(String privilegeType) {
        Set<String> rates = new LinkedHashSet<>();
        String rate = policyRate(privilegeType);
        if (rate != null) {
            // A fixed rate becomes the only option, in percent form; for example, a policy rate of
            // "0.03" gives {"3%"}.
            rates.add(convertPercentTaxRate(rate));
        } else {
            rates.addAll(Arrays.asList(COMMON_RATES));
        }
        return rates;
    }

    /**
     * 小数税率转为百分数："0.13" 为 "13%"，已是百分数的不变
     */
    public static String convertPercentTaxRate(String taxRate) {
        if (StringUtils.isBlank(taxRate) || taxRate.endsWith("%")) {
            return taxRate;
        }
        // The result is given in percent with trailing zeros removed, so "0.10" becomes 10 and
        // then "10%", and "0.130" becomes "13%". Text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(taxRate.trim()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 百分数转为小数税率："13%" 为 "0.13"，"10%" 为 "0.10"
     */
    public static String percent2Point(String percent) {
        if (StringUtils.isBlank(percent) || !percent.endsWith("%")) {
            return percent;
        }
        // No zeros are stripped here, so "10%" gives "0.10" rather than "0.1". Text before the "%"
        // that is not a number throws NumberFormatException.
        return new BigDecimal(percent.substring(0, percent.length() - 1).trim()).movePointLeft(2).toPlainString();
    }

    /**
     * 校验优惠政策与税率是否相符，相符为 null，否则为提示
     */
    public static String checkPrivilegeType(String prefix, String privilegeType, String taxRate) {
        String rate = policyRate(privilegeType);
        // A policy that fixes no rate accepts any rate, including a blank one.
        if (rate == null) {
            return null;
        }
        // The isNumber test runs first so that a blank or non-numeric rate is reported as a
        // mismatch instead of throwing. compareTo ignores scale, so "0.030" matches a policy rate
        // of "0.03".
        if (!BigDecimalUtil.isNumber(taxRate) || new BigDecimal(rate).compareTo(new BigDecimal(taxRate.trim())) != 0) {
            return prefix + String.format(ResManager.loadKDString("优惠政策“%1$s”的税率应为%2$s。", "TaxRateUtil_0", "imc-bdm-common"),
                    privilegeType, convertPercentTaxRate(rate));
        }
        return null;
    }

    /**
     * 优惠政策决定的税率（小数）：免税、不征税、普通零税率为 0，简易征收为政策中的征收率，其余为 null
     */
    private static String policyRate(String privilegeType) {
        if (StringUtils.isBlank(privilegeType)) {
            return null;
        }
        if (privilegeType.equals(ResManager.loadKDString("免税", "TaxRateUtil_1", "imc-bdm-common"))
                || privilegeType.equals(ResManager.loadKDString("不征税", "TaxRateUtil_2", "imc-bdm-common"))
                || privilegeType.equals(ResManager.loadKDString("普通零税率", "TaxRateUtil_3", "imc-bdm-common"))) {
            return "0";
        }
        // Only a label that contains the simplified-collection text carries a rate of its own.
        if (!privilegeType.contains(ResManager.loadKDString("简易征收", "TaxRateUtil_4", "imc-bdm-common"))) {
            return null;
        }
        // When "减按" appears, the rate is read after its last occurrence. The +2 skips exactly two
        // characters, so the loaded text must be two characters long.
        String percent = privilegeType.contains(ResManager.loadKDString("减按", "TaxRateUtil_5", "imc-bdm-common"))
                ? privilegeType.substring(privilegeType.lastIndexOf(ResManager.loadKDString("减按", "TaxRateUtil_5", "imc-bdm-common")) + 2)
                : privilegeType;
        // Drops leading non-digits and everything from the first "%". For example, "简易征收3%" leaves
        // "3", which gives "0.03", and "…减按1.5%计征" leaves "1.5", which gives "0.015".
        percent = percent.replaceAll("^\\D*", "").replaceAll("%.*$", "");
        // If no number remains, the label is treated as fixing no rate.
        return BigDecimalUtil.isNumber(percent) ? new BigDecimal(percent).movePointLeft(2).toPlainString() : null;
    }
}
