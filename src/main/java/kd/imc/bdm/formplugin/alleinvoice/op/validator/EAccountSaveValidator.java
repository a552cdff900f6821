/*
 * Rejects saving an account entry marked default when two or more default entries in the
 * collection share the same channel type and applicable business. Counting is left to
 * EInvoiceAccountHelper, and the method returns the error text or an empty string.
 */
package kd.imc.bdm.formplugin.alleinvoice.op.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.formplugin.alleinvoice.helper.EInvoiceAccountHelper;

public class EAccountSaveValidator{

    /**
     * 保存账号时对默认进行校验
     *
     * @param isNewAccount 是否新增了账号
     */
    public String checkAccountDefault(JSONObject newItem, DynamicObjectCollection accountItems, boolean isNewAccount, String taxNo) {

        // A non-default entry is never checked, so clearing a default always passes.
        if (!"1".equals(newItem.get("isdefault"))){
            return "";
        }
        // 新增或覆盖业务
        Map<String, Integer> defaultBusinessNum = new HashMap<>(8);
        for (DynamicObject item : accountItems) {
            String defaultBusiness = item.getString("defaultbusiness");
            if ("1".equals(item.get("isdefault"))) {
                String channelType = item.getString("channeltype");
                // A blank channel type is counted as "1", so it clashes with entries that have
                // channel "1" set explicitly.
                if (StringUtils.isBlank(channelType)){
                    channelType = "1";
                }
                EInvoiceAccountHelper.increaseDefaultCount(defaultBusinessNum, channelType +"_" + defaultBusiness);
            }
        }
        if (EInvoiceAccountHelper.hasDefaultOverLimit(defaultBusinessNum)) {
            return String.format(ResManager.loadKDString("同一通道类型+适用业务仅支持配置一个默认账号。", "EInvoiceAccountPlugin_4", "imc-bdm-formplugin", new Object[0]));
        } else  {
            return "";
        }
    }
}
