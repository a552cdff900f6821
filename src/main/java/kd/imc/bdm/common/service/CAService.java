/*
 * Requests and renews CA certificates through the remote service configured under bdm_ca and
 * records successful results on the enterprise. caApply and caUpdate both pass the answer through
 * record, which on success marks every enterprise with that tax number and stores the certificate
 * dates. batchApplyCA drives caApply for the enterprises behind a list of permission records.
 */
package kd.imc.bdm.common.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * CA 证书服务
 */
public class CAService {

    private static final Log LOGGER = LogFactory.getLog(CAService.class);

    private static final String CONFIG_TYPE = "bdm_ca";

    /**
     * 为新授权的许可记录所属企业批量申请 CA 证书，每个企业一次；失败只记日志
     */
    public static void batchApplyCA(List<DynamicObject> permissions) {
        // A LinkedHashSet keeps first-seen order and drops repeats, so three records of one
        // enterprise cause one application.
        Set<Long> epIds = new LinkedHashSet<>();
        for (DynamicObject permission : permissions) {
            epIds.add(DynamicObjectUtil.getDynamicObjectLongValue(permission.get("epinfo")));
        }
        for (Long epId : epIds) {
            DynamicObject ep = BusinessDataServiceHelper.loadSingle(epId, "bdm_enterprise_baseinfo");
            // Ids with no enterprise row are skipped.
            if (ep == null) {
                continue;
            }
            // Each enterprise is tried on its own, so one failure does not stop the rest.
            try {
                MsgResponse response = caApply(ep.getString("name"), ep.getString("number"), ep.getString("publicperson"));
                LOGGER.info("批量申请CA，税号" + ep.getString("number") + "：" + response.getErrorCode() + " " + response.getErrorMsg());
            } catch (Exception e) {
                LOGGER.error("批量申请CA失败，税号" + ep.getString("number"), e);
            }
        }
    }

    /**
     * 申请 CA 证书
     */
    public static MsgResponse caApply(String name, String taxNo, String legalPerson) {
        Map<String, Object> body = new HashMap<>(4);
        body.put("name", name);
        body.put("taxNo", taxNo);
        body.put("legalPerson", legalPerson);
        return record(taxNo, RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/ca/apply", body));
    }

    /**
     * CA 证书续期
     */
    public static MsgResponse caUpdate(String taxNo) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("taxNo", taxNo);
        return record(taxNo, RemoteService.post(RemoteService.baseUrl(CONFIG_TYPE), "/ca/update", body));
    }

    /**
     * 成功时在该税号的企业上记录 CA 状态及应答中的证书起止日期
     */
    private static MsgResponse record(String taxNo, MsgResponse response) {
        // respData is parsed before the code check; a payload that parses to null means nothing is
        // saved.
        JSONObject cert = JSONObject.parseObject(response.getRespData());
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && cert != null) {
            // Every row with this tax number is updated, loading only the three CA fields.
            DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "castatus,castarttime,caendtime",
                    new QFilter("number", "=", taxNo).toArray());
            for (DynamicObject ep : eps) {
                // "1" is the status written on success.
                ep.set("castatus", "1");
                ep.set("castarttime", cert.getDate("start"));
                ep.set("caendtime", cert.getDate("end"));
            }
            // All rows are saved in one call after every field is set.
            SaveServiceHelper.update(eps);
        }
        return response;
    }
}
