/*
 * Keeps tax bureau account records in step with the tenants known to the invoice cloud service.
 * Tenant credentials come from two sources, the rows of invsm_aws_auth_info and the client in the
 * dim_imc_config_fpy config, merged into one map keyed by clientId. Remote calls go through post,
 * which gets an access token with the tenant's id and secret and encrypts the JSON body with its
 * key. postSuccess adds the rule that a non-success errcode becomes a KDBizException.
 * saveAuthAndEpInfo and addAccountTenantInfo combine these calls and write all changed accounts in
 * one batch at the end.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.dto.allele.AllEleQueryEpinfoDTO;
import kd.imc.bdm.common.dto.allele.QrcodeDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 数电账号（bdm_einvoice_account）与发票云租户授权
 */
public class AllEleAuthHelper {

    private static final Log LOGGER = LogFactory.getLog(AllEleAuthHelper.class);

    private static final String ACCOUNT = "bdm_einvoice_account";

    /**
     * Covers the five fields setTenant writes, plus id, taxno and epinfo, so accounts loaded with
     * this list can take the tenant data.
     */
    private static final String TENANT_FIELDS = "id,taxno,epinfo,clientid,clientsecret,encryptkey,tenantno,tenantname";

    /**
     * 维护的租户授权信息（invsm_aws_auth_info，按 order），以 clientId 为键；clientId 不为空时只取该租户
     */
    public static HashMap<String, TenantAuthDTO> queryAwsAuthInfo(String clientId) {
        // A blank clientId means no filter, so every row is read.
        QFilter filter = StringUtils.isBlank(clientId) ? null : new QFilter("clientid", "=", clientId);
        // Declared as HashMap but built as LinkedHashMap, so iteration follows the "order asc"
        // query order and callers try tenants in that order. A later row with a repeated clientid
        // replaces the value but keeps the first position.
        HashMap<String, TenantAuthDTO> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("invsm_aws_auth_info", "clientid,clientsecret,encryptkey,tenantno,tenantname",
                filter == null ? null : filter.toArray(), "order asc")) {
            TenantAuthDTO dto = new TenantAuthDTO();
            dto.setClientId(row.getString("clientid"));
            dto.setClientSecret(row.getString("clientsecret"));
            dto.setEncKey(row.getString("encryptkey"));
            dto.setTenantNo(row.getString("tenantno"));
            dto.setTenantName(row.getString("tenantname"));
            map.put(dto.getClientId(), dto);
        }
        return map;
    }

    /**
     * 发票云参数配置（dim_imc_config_fpy）中的 client，配置不全时为 null
     */
    public static TenantAuthDTO queryFiAwsConfig(DynamicObject epInfo) {
        // Reads the whole config group once, then takes each of the three keys from it.
        Map<String, String> config = ImcConfigUtil.getValue("dim_imc_config_fpy");
        TenantAuthDTO dto = new TenantAuthDTO();
        dto.setClientId(ImcConfigUtil.getValue(config, "clientid", "dim_imc_config_fpy_clientid"));
        dto.setClientSecret(ImcConfigUtil.getValue(config, "clientsecret", "dim_imc_config_fpy_clientsecret"));
        dto.setEncKey(ImcConfigUtil.getValue(config, "encryptkey", "dim_imc_config_fpy_encryptkey"));
        // All three values must be non-blank, or the config counts as absent. Tenant number and
        // name are never set here.
        if (StringUtils.isBlank(dto.getClientId()) || StringUtils.isBlank(dto.getClientSecret()) || StringUtils.isBlank(dto.getEncKey())) {
            return null;
        }
        return dto;
    }

    /**
     * 把参数配置中的 client 加入租户授权信息（已有时不加）
     */
    public static void addInvsmClientInfo(HashMap<String, TenantAuthDTO> authMap) {
        TenantAuthDTO config = queryFiAwsConfig(null);
        // An entry already in the map wins, so the config client never overwrites a maintained row
        // with the same clientId.
        if (config != null && !authMap.containsKey(config.getClientId())) {
            authMap.put(config.getClientId(), config);
        }
    }

    /**
     * 是否维护或配置了租户授权信息
     */
    public static boolean isListExistOrConfigAuthInfo() {
        // Reads all maintained rows, then merges in the config client. Returns true when either
        // source gives at least one client.
        HashMap<String, TenantAuthDTO> authMap = queryAwsAuthInfo(null);
        addInvsmClientInfo(authMap);
        return !authMap.isEmpty();
    }

    /**
     * 租户下已开通数电的企业；clientId 不是发票云认得的租户时抛出 KDBizException
     */
    public static List<AllEleQueryEpinfoDTO> queryActivedEpInfo(String clientId) {
        // Unlike post, this call sends the plain JSON body with client_id and no access token or
        // encryption.
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        JSONObject result = service.postAppJson(service.getBaseUrl() + AwsFpyConstant.getUrl("query_actived_epinfo"), body.toJSONString());
        // Any errcode other than ErrorType.SUCCESS's code, including a missing one, throws with
        // the service's description.
        if (!ErrorType.SUCCESS.getCode().equals(result.getString("errcode"))) {
            throw new KDBizException(result.getString("description"));
        }
        // The data array is converted into DTOs, of which only taxNo is a property.
        return result.getJSONArray("data").toJavaList(AllEleQueryEpinfoDTO.class);
    }

    /**
     * 用租户授权信息查询税号所在租户；查到时带回授权信息与租户编号、名称，查不到时 clientId 为空、errorMsg 为原因
     */
    public static TenantAuthDTO queryTenantInfo(TenantAuthDTO authInfo, String taxNo) {
        TenantAuthDTO result = new TenantAuthDTO();
        try {
            JSONObject body = new JSONObject();
            body.put("taxNo", taxNo);
            // post may throw, but any exception it raises is caught below and turned into errorMsg
            // instead of reaching the caller.
            JSONObject answer = post(authInfo, "query_tenant_info", body);
            if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
                result.setErrorMsg(answer.getString("description"));
                return result;
            }
            // On success the caller's credentials are copied into the result, so the returned DTO
            // can go straight to setTenant or postSuccess.
            result.setClientId(authInfo.getClientId());
            result.setClientSecret(authInfo.getClientSecret());
            result.setEncKey(authInfo.getEncKey());
            // A reply without a data object throws NullPointerException here, and the catch also
            // turns that into errorMsg.
            result.setTenantNo(answer.getJSONObject("data").getString("tenantNo"));
            result.setTenantName(answer.getJSONObject("data").getString("tenantName"));
        } catch (Exception e) {
            LOGGER.error("queryTenantInfo " + taxNo + " fail", e);
            result.setErrorMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 生成租户绑定微信的二维码；租户信息无效时抛出 KDBizException
     */
    public static QrcodeDTO queryQrCodeCreate(TenantAuthDTO tenantInfo) {
        // A blank clientId is the failure marker from queryTenantInfo, so that method's errorMsg
        // becomes the exception text.
        if (StringUtils.isBlank(tenantInfo.getClientId())) {
            throw new KDBizException(tenantInfo.getErrorMsg());
        }
        JSONObject body = new JSONObject();
        body.put("tenantNo", tenantInfo.getTenantNo());
        // The tenant number must come from a successful queryTenantInfo, since it is read straight
        // from the DTO.
        JSONObject answer = postSuccess(tenantInfo, "qrcode_create", body);
        return answer.getJSONObject("data").toJavaObject(QrcodeDTO.class);
    }

    /**
     * 调用发票云接口，失败（含非成功返回码）时抛出业务异常
     */
    private static JSONObject postSuccess(TenantAuthDTO authInfo, String urlKey, JSONObject body) {
        JSONObject answer;
        try {
            answer = post(authInfo, urlKey, body);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // A reply that arrives but carries a non-success errcode also becomes a KDBizException
        // with the service's description.
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            throw new KDBizException(answer.getString("description"));
        }
        return answer;
    }

    /**
     * 以租户身份调用发票云：先取令牌，报文用租户的加密密钥加密
     */
    private static JSONObject post(TenantAuthDTO authInfo, String urlKey, JSONObject body) throws Exception {
        AwsFpyService service = AwsFpyService.newInstance();
        // getAccessToken is called on every post. The token travels in the query string, and the
        // body sent is the JSON text encrypted with the tenant's encKey.
        String token = service.getAccessToken(authInfo.getClientId(), authInfo.getClientSecret());
        return service.postAppJson(service.getBaseUrl() + AwsFpyConstant.getUrl(urlKey) + "?access_token=" + token,
                AES128.ecbEncrypt(body.toJSONString(), authInfo.getEncKey()));
    }

    /**
     * 新的数电账号（未保存），取企业的税号
     */
    public static DynamicObject newEleAccount(DynamicObject epInfo) {
        // Only builds the object; the caller saves it later, as saveAuthAndEpInfo does in its
        // batch.
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject(ACCOUNT);
        // taxno copies the enterprise number, the same value that later lookups by tax number
        // match on.
        account.set("taxno", epInfo.getString("number"));
        account.set("epinfo", epInfo);
        return account;
    }

    /**
     * 还没有数电账号的企业，供新增数电账号时选择
     */
    public static Set<Long> needShowEpIdSet() {
        Set<Long> accountEpIds = new HashSet<>();
        // Collects the enterprise id of every existing account, read from epinfo through
        // DynamicObjectUtil.
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "epinfo", null)) {
            accountEpIds.add(DynamicObjectUtil.getDynamicObjectLongValue(account.get("epinfo")));
        }
        Set<Long> epIds = new HashSet<>();
        for (DynamicObject ep : QueryServiceHelper.query("bdm_enterprise_baseinfo", "id", null)) {
            // Keeps only enterprises missing from that set. For example, enterprises 1, 2 and 3,
            // with an account on 2, give {1, 3}.
            if (!accountEpIds.contains(ep.getLong("id"))) {
                epIds.add(ep.getLong("id"));
            }
        }
        return epIds;
    }

    /**
     * 没有租户授权信息的数电账号，按税号找到所在租户后补上授权信息
     */
    public static void addAccountTenantInfo() {
        HashMap<String, TenantAuthDTO> authMap = queryAwsAuthInfo(null);
        addInvsmClientInfo(authMap);
        List<DynamicObject> filled = new ArrayList<>();
        // Loads every account with the tenant fields, and accounts that already have a clientid
        // stay untouched.
        for (DynamicObject account : BusinessDataServiceHelper.load(ACCOUNT, TENANT_FIELDS, null)) {
            if (StringUtils.isNotBlank(account.getString("clientid"))) {
                continue;
            }
            // Tries each tenant in map order and stops at the first lookup that yields a clientId.
            // Each try is a remote call, so one account can cost as many calls as there are
            // tenants.
            for (TenantAuthDTO authInfo : authMap.values()) {
                TenantAuthDTO tenant = queryTenantInfo(authInfo, account.getString("taxno"));
                if (StringUtils.isNotBlank(tenant.getClientId())) {
                    setTenant(account, tenant);
                    filled.add(account);
                    break;
                }
            }
        }
        // Only filled accounts are updated, in a single call, and nothing is written when none
        // were filled.
        if (!filled.isEmpty()) {
            ImcSaveServiceHelper.update(filled);
        }
    }

    /**
     * Copies all five tenant fields. The source must come from a successful queryTenantInfo, so
     * that clientid is set.
     */
    private static void setTenant(DynamicObject account, TenantAuthDTO tenant) {
        account.set("tenantno", tenant.getTenantNo());
        account.set("tenantname", tenant.getTenantName());
        account.set("clientid", tenant.getClientId());
        account.set("clientsecret", tenant.getClientSecret());
        account.set("encryptkey", tenant.getEncKey());
    }

    /**
     * 按各租户下已开通数电的企业新增或更新数电账号（clientId 不为空时只处理该租户）；
     * 税号没有维护企业信息或查不到所在租户时不导入，原因记入失败信息
     */
    public static AllEleActiveProcessDTO saveAuthAndEpInfo(String clientId) {
        // With a clientId, only that tenant's row is used and the config client is not added.
        // Without one, all rows plus the config client are used.
        HashMap<String, TenantAuthDTO> authMap = queryAwsAuthInfo(clientId);
        if (StringUtils.isBlank(clientId)) {
            addInvsmClientInfo(authMap);
        }
        // Records each tax number once across all tenants. The first tenant that lists it decides
        // its outcome, and later tenants skip it even if that first attempt failed.
        Set<String> handled = new HashSet<>();
        List<String> failMessages = new ArrayList<>();
        Map<String, DynamicObject> saving = new LinkedHashMap<>();
        for (TenantAuthDTO authInfo : authMap.values()) {
            List<AllEleQueryEpinfoDTO> eps;
            try {
                eps = queryActivedEpInfo(authInfo.getClientId());
            } catch (KDBizException e) {
                failMessages.add(authInfo.getClientId() + "：" + e.getMessage());
                continue;
            }
            for (AllEleQueryEpinfoDTO ep : eps) {
                String taxNo = ep.getTaxNo();
                if (!handled.add(taxNo)) {
                    continue;
                }
                // The tenant lookup uses the same credentials that listed the tax number.
                TenantAuthDTO tenant = queryTenantInfo(authInfo, taxNo);
                // An existing account with this tax number is reused, so no second account is
                // created for the same tax number.
                DynamicObject account = BusinessDataServiceHelper.loadSingle(ACCOUNT, TENANT_FIELDS, new QFilter("taxno", "=", taxNo).toArray());
                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,number", new QFilter("number", "=", taxNo).toArray());
                // There are three outcomes. A failed tenant lookup adds a failure line. No account
                // and no enterprise adds the "not maintained" message. Otherwise the account,
                // existing or new, takes the tenant fields.
                if (StringUtils.isBlank(tenant.getClientId())) {
                    failMessages.add(taxNo + "：" + tenant.getErrorMsg());
                } else if (account == null && epInfo == null) {
                    failMessages.add(String.format(ResManager.loadKDString("税号%s未维护企业信息", "AllEleAuthHelper_0", "imc-bdm-common"), taxNo));
                } else {
                    // When an account exists, epInfo may be null and is not used. A new account
                    // always has an enterprise here, because the previous branch caught the case
                    // where both are null.
                    account = account == null ? newEleAccount(epInfo) : account;
                    setTenant(account, tenant);
                    // Keyed by tax number in insertion order, so each tax number is saved at most
                    // once, in the order found.
                    saving.put(taxNo, account);
                }
            }
        }
        if (!saving.isEmpty()) {
            ImcSaveServiceHelper.save(new ArrayList<>(saving.values()));
        }
        AllEleActiveProcessDTO dto = new AllEleActiveProcessDTO();
        // Example: tenant A lists X and Y, and tenant B lists Y and Z, so handled becomes {X, Y,
        // Z} and the total is 3. If Y's tenant lookup failed and X and Z were saved, success is 2
        // and the fail message has one line.
        dto.setTotalQueryNum(handled.size());
        dto.setSuccessNum(saving.size());
        // Failure lines are joined with the platform line separator. With no failures this gives
        // an empty string rather than null.
        dto.setFailMessage(String.join(System.lineSeparator(), failMessages));
        return dto;
    }

    /**
     * 更新结果的说明
     */
    public static String getDescription() {
        // Text shown with the result, telling the user how to handle tax numbers that were not
        // imported.
        return ResManager.loadKDString("未导入的税号请先维护企业信息，或在“维护租户信息”中维护其所在租户的授权信息。", "AllEleAuthHelper_1", "imc-bdm-common");
    }

    /**
     * 把账号设为租户下该企业（companyOuNo）某适用业务的默认账号；失败时抛出 KDBizException
     */
    public static void setDefault(TenantAuthDTO tenantInfo, String account, String companyOuNo, String defaultBusiness) {
        // The body is encrypted and posted with tenantInfo's credentials, so tenantInfo must carry
        // a tenant number from a successful lookup.
        JSONObject body = new JSONObject();
        body.put("tenantNo", tenantInfo.getTenantNo());
        body.put("companyOuNo", companyOuNo);
        body.put("account", account);
        body.put("defaultBusiness", defaultBusiness);
        postSuccess(tenantInfo, "set_default_account", body);
    }

    /**
     * 适用业务是否含开票管理（1 开票，3 开票及收票）
     */
    public static boolean isOutputBusiness(String defaultBusiness) {
        // Compares on the literal side, so null gives false. "3" counts for both issuing and
        // receiving.
        return "1".equals(defaultBusiness) || "3".equals(defaultBusiness);
    }

    /**
     * 适用业务是否含收票管理（2 收票，3 开票及收票）
     */
    public static boolean isInputBusiness(String defaultBusiness) {
        // Mirror of isOutputBusiness: "2" and "3" give true, while "1" and null give false.
        return "2".equals(defaultBusiness) || "3".equals(defaultBusiness);
    }
}
