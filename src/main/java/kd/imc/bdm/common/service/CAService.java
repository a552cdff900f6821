package kd.imc.bdm.common.service;

import java.util.HashMap;
import java.util.Map;

import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * CA 证书服务
 */
public class CAService {

    private static final String CONFIG_TYPE = "bdm_ca";

    /**
     * 申请 CA 证书
     */
    public static MsgResponse caApply(String name, String taxNo, String legalPerson) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("name", name);
        body.put("taxNo", taxNo);
        body.put("legalPerson", legalPerson);
        return RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/ca/apply", body);
    }

    /**
     * CA 证书续期
     */
    public static MsgResponse caUpdate(String taxNo) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("taxNo", taxNo);
        return RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/ca/update", body);
    }
}
