/*
 * Counts default account entries per key in a map the caller owns, and reports whether any key was
 * counted more than once.
 */
package kd.imc.bdm.formplugin.alleinvoice.helper;

import java.util.Map;

public class EInvoiceAccountHelper {


    /**
     * 对应通道类型的默认次数+1
     */
    public static void increaseDefaultCount(Map<String, Integer> defaultCount, String channelTypeKey) {
        Integer count = defaultCount.get(channelTypeKey);
        // A missing key starts at 1, so the second call for the same key stores 2.
        defaultCount.put(channelTypeKey, count == null ? 1 : count + 1);
    }

    /**
     * 默认值是否大于1
     *
     * @return 有默认大于1返回true ,否则返回false
     */
    public static boolean hasDefaultOverLimit(Map<String, Integer> defaultCount) {
        for (Integer count : defaultCount.values()) {
            if (null != count && count > 1) {
                return true;
            }
        }
        return false;
    }


}
