/*
 * Sends electronic tax bureau account changes to the invoice cloud and polls their outcome.
 * addOrUpdateAccount2Aws submits the accounts and gets back a batch number, then
 * queryAddOrUpDateResponse posts that batch number to fetch per-account results. Both go through
 * call, which posts with the first account's tax number; the answer is then wrapped in an
 * AllEleResponseDTO.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountDTO;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 电子税局账号同步到发票云：受理后异步处理，结果按受理批次查询
 */
public class AllEleAccountSyncServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(AllEleAccountSyncServiceImpl.class);

    /**
     * 提交新增/修改（同一税号的账号）；调用失败时返回失败应答
     */
    public AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> addOrUpdateAccount2Aws(List<AllEleAddOrUpdateAccountDTO> accountList) {
        JSONObject body = new JSONObject();
        body.put("accounts", accountList);
        JSONObject answer = call(accountList, "add_or_update_account", body);
        // Success means errcode equals SUCCESS. Only then is data bound; otherwise the DTO carries
        // the description and null data.
        boolean success = ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"));
        return new AllEleResponseDTO<>(success, answer.getString("description"),
                success ? answer.getJSONObject("data").toJavaObject(AllEleAddOrUpdateAccountResponseDTO.class) : null);
    }

    /**
     * 查询受理批次的处理结果：每个账号一条（account, status, description）
     */
    public AllEleResponseDTO<JSONArray> queryAddOrUpDateResponse(List<AllEleAddOrUpdateAccountDTO> accountList,
                                                                 AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> response) {
        JSONObject body = new JSONObject();
        // Requires a successful submit response, since its data is null on failure.
        body.put("batchNo", response.getData().getBatchNo());
        JSONObject answer = call(accountList, "query_add_or_update_account", body);
        boolean success = ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"));
        return new AllEleResponseDTO<>(success, answer.getString("description"), success ? answer.getJSONArray("data") : null);
    }

    private static JSONObject call(List<AllEleAddOrUpdateAccountDTO> accountList, String urlKey, JSONObject body) {
        try {
            // The first account's tax number is used for the whole list, so the list must be
            // non-empty and hold accounts of one tax number.
            return AllEleServiceHelper.post(accountList.get(0).getTaxNo(), AwsFpyConstant.getUrl(urlKey), body);
        } catch (Exception e) {
            LOGGER.error("AllEleAccountSync " + urlKey + " fail", e);
            // On failure a synthetic answer with no errcode is returned. Callers then see a
            // failure whose description is the exception message, rather than an exception.
            JSONObject answer = new JSONObject();
            answer.put("description", e.getMessage());
            return answer;
        }
    }
}
