/*
 * Maps short operation keys to request paths of the invoice cloud service. AllEleAuthHelper
 * appends each path to the service base URL. The map is filled once in the static block and only
 * read after that, and getUrl returns null for any key not registered there.
 */
package kd.imc.bdm.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票云接口地址（拼在发票云地址之后）
 */
public class AwsFpyConstant {

    private static final Map<String, String> URLS = new HashMap<>();

    static {
        URLS.put("access_token", "/base/oauth/token");
        URLS.put("query_tenant_info", "/allele/tenant/query");
        URLS.put("query_actived_epinfo", "/allele/ep/actived");
        URLS.put("qrcode_create", "/allele/qrcode/create");
        URLS.put("set_default_account", "/allele/account/default");
        URLS.put("add_or_update_account", "/allele/account/save");
        URLS.put("query_add_or_update_account", "/allele/account/save/result");
        URLS.put("query_e_invoice_account", "/allele/account/query");
        URLS.put("ai_send_info", "/ai/customer/info");
    }

    public static String getUrl(String key) {
        return URLS.get(key);
    }
}
