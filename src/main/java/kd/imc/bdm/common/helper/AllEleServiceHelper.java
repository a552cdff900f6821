/*
 * Calls the invoice cloud on behalf of the tenant that owns a tax number. getAwsConfig reads that
 * tenant's client id, secret and encryption key from bdm_einvoice_account. post uses them to fetch
 * an access token, adds the token to the URL as a query parameter, and sends the body as JSON text
 * AES-encrypted with the tenant key. eleLogin builds on post and turns every outcome, thrown
 * exceptions included, into an AllEleResponseDTO.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;

/**
 * 以税号所在租户的身份调用发票云数电接口（租户授权信息取自数电账号 bdm_einvoice_account）
 */
public class AllEleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(AllEleServiceHelper.class);

    /**
     * 税号的租户授权信息；没有时抛出 KDBizException
     */
    public static AwsConfigDTO getAwsConfig(String taxNo) {
        DynamicObject account = QueryServiceHelper.queryOne("bdm_einvoice_account", "clientid,clientsecret,encryptkey",
                new QFilter("taxno", "=", taxNo).toArray());
        // A missing account and a blank client id raise the same error; the secret and encryption
        // key are not checked here.
        if (account == null || StringUtils.isBlank(account.getString("clientid"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号%s的发票云租户授权信息为空。", "AllEleServiceHelper_0", "imc-bdm-common"), taxNo));
        }
        AwsConfigDTO config = new AwsConfigDTO();
        config.setClientId(account.getString("clientid"));
        config.setClientSecret(account.getString("clientsecret"));
        config.setEncryptKey(account.getString("encryptkey"));
        return config;
    }

    /**
     * 税号所在租户的发票云访问令牌；失败时抛出 KDBizException
     */
    public static String getAwsAccessToken(String taxNo) {
        AwsConfigDTO config = getAwsConfig(taxNo);
        // A token is requested on every call; nothing is cached in this class.
        return AwsFpyService.newInstance().getAccessToken(config.getClientId(), config.getClientSecret());
    }

    /**
     * 以税号所在租户的身份 POST 发票云（报文用租户的加密密钥加密），返回应答 JSON；失败时抛出异常
     *
     * @param path 发票云地址之后的路径
     */
    public static JSONObject post(String taxNo, String path, Object body) throws Exception {
        AwsConfigDTO config = getAwsConfig(taxNo);
        AwsFpyService service = AwsFpyService.newInstance();
        // The token travels in the query string, not in a header, and postAppJson receives only
        // the encrypted text, never the plain body.
        String token = service.getAccessToken(config.getClientId(), config.getClientSecret());
        return service.postAppJson(service.getBaseUrl() + path + "?access_token=" + token,
                AES128.ecbEncrypt(JSON.toJSONString(body), config.getEncryptKey()));
    }

    /**
     * 查询电子税局账号的登录、授权状态；调用失败时返回失败应答
     */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> eleLogin(String taxNo, AllEleLoginRequestDTO request) {
        try {
            // The request object supplies its own path and is also the body that post serializes
            // and encrypts.
            JSONObject answer = post(taxNo, request.getRequest_path(), request);
            // Success depends only on errcode equalling the success code, and data is parsed only
            // then. A rejected answer gives null data, with the server description as the message.
            boolean success = ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"));
            return new AllEleResponseDTO<>(success, answer.getString("description"),
                    success ? answer.getJSONObject("data").toJavaObject(AllEleLoginResponseDTO.class) : null);
        } catch (Exception e) {
            // Every exception is logged and returned as a failed response with the exception's
            // message. This covers a missing account, token or network errors, encryption, and a
            // success answer without data, so callers get no exception from here.
            LOGGER.error("eleLogin " + taxNo + " fail", e);
            return new AllEleResponseDTO<>(false, e.getMessage(), null);
        }
    }
}
