/*
 * Looks up companies by name through the remote service configured under bdm_company_query and
 * binds the answer to CompanyInfo objects.
 */
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.CompanyInfo;

/**
 * 企业名称查询服务
 */
public class OpenInvoiceService {

    private static final Log LOG = LogFactory.getLog(OpenInvoiceService.class);

    /**
     * 按名称查询企业，查询失败时为空列表
     */
    public List<CompanyInfo> queryCompany(String name) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("name", name);
        try {
            MsgResponse response = RemoteService.post(RemoteService.baseUrl("bdm_company_query"), "/company/query", body);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                // respData must be a JSON array of objects with name and taxNo.
                return JSONArray.parseArray(response.getRespData(), CompanyInfo.class);
            }
            // A non-success code and an exception both end in an empty list, so only the log tells
            // a failure apart from no match.
            LOG.info("企业名称查询失败：" + response.getErrorMsg());
        } catch (Exception e) {
            LOG.error("企业名称查询失败", e);
        }
        // A new mutable list is returned each time.
        return new ArrayList<>();
    }
}
