/*
 * Runs the creation of e-invoice account records for the selected enterprises as a background job.
 * dispatchTask, called from AllEinvoiceAccountListPlugin, packs the selected primary keys into a
 * realtime job and shows it through JobForm. The scheduler then calls execute, which hands the
 * parameters to addEleAccount. That method holds a distributed lock, drops enterprises that
 * already have an account, resolves tenant credentials per tax number through queryTenantInfo, and
 * saves all new accounts in one transaction. It reports counts and errors through
 * feedbackCustomdata, which AllEInvoiceUpgradeTaskClick reads when the user clicks the job.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 数电账号新增后台任务
 */
public class AllEInvoiceUpgradeTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AllEInvoiceUpgradeTask.class);

    /**
     * The keys travel under the params key request, which addEleAccount reads back. The close
     * callback named dispatchTask returns control to the list plugin, and
     * AllEInvoiceUpgradeTaskClick shows the result.
     */
    public static void dispatchTask(AllEinvoiceAccountListPlugin allEinvoiceAccountListPlugin, Object[] pks) {
        JobInfo jobinfo = new JobInfo();
        jobinfo.setAppId(allEinvoiceAccountListPlugin.getView().getFormShowParameter().getAppId());
        // 调度 类型。取值为0（后台服务）、1（实时任务）、2（批量任务）其中之一
        jobinfo.setJobType(JobType.REALTIME);
        //调度 名称
        jobinfo.setName(ResManager.loadKDString("数电配置新增任务", "AllEInvoiceUpgradeTask_10", "imc-bdm-formplugin"));
        // 调度 ID
        jobinfo.setId(UUID.randomUUID().toString());
        // 调度任务 实现类名
        jobinfo.setTaskClassname(AllEInvoiceUpgradeTask.class.getName());
        // The job is run by the user who started it.
        jobinfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));

        Map<String, Object> params = new HashMap<>();
        params.put("request", pks);
        jobinfo.setParams(params);

        JobFormInfo formjobinfo = new JobFormInfo(jobinfo);
        formjobinfo.setCloseCallBack(new CloseCallBack(allEinvoiceAccountListPlugin, "dispatchTask"));
        formjobinfo.setCanBackground(true);
        // The timeout is 10 * 60, that is 600.
        formjobinfo.setTimeout(10 * 60);
        formjobinfo.setClickClassName(AllEInvoiceUpgradeTaskClick.class.getName());

        JobForm.dispatch(formjobinfo, allEinvoiceAccountListPlugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        feedbackProgress(0, ResManager.loadKDString("开始进行数电账号新增", "AllEInvoiceUpgradeTask_5",
            "imc-bdm-formplugin"), null);
        LOGGER.info("AllEInvoiceUpgradeTask");

        // Progress starts at 0 here; addEleAccount reports the rest of the progress and the final
        // result.
        addEleAccount(map);
    }

    /**
     * The request value is converted to a JSON string and parsed back into a JSONArray of keys.
     * Once inside the lock block, every outcome ends in one feedbackCustomdata call carrying
     * success, successNum, failNum and, when relevant, errMsg.
     */
    public void addEleAccount(Map<String, Object> map) {
        // 获取选择的行数据
        JSONArray epPkArray = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), JSONArray.class);

        String lockKey = "SimAllEInvoiceUpgradeTask";
        Map<String, Object> result = new HashMap<>();
        // The lock key is fixed, so only one such task runs at a time across all users. If
        // tryLock(1000L) fails, every requested key is reported as failed, with a message asking
        // the user to retry later.
        try (DLock lock = DLock.create(lockKey, ResManager.loadKDString("数电账号新增锁", "AllEInvoiceUpgradeTask_6", "imc-bdm-formplugin"))) {
            // 加锁控制同一时刻只有一个用户进行数电账号新增
            if (!lock.tryLock(1000L)) {
                result.put("success", Boolean.FALSE);
                result.put("successNum", 0);
                result.put("failNum", epPkArray.size());
                result.put("errMsg", ResManager.loadKDString("数电账号新增，请稍后再操作。", "AllEInvoiceUpgradeTask_3", "imc-bdm-formplugin"));
                feedbackCustomdata(result);
                return;
            }

            // Keys with no matching enterprise record drop out here, but they still count in
            // failNum, because addDescription uses the number of requested keys.
            QFilter qFilter = new QFilter("id", "in", epPkArray);
            DynamicObject[] epArrays = BusinessDataServiceHelper.load(
                "bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo", true),
                qFilter.toArray());
            // Tax numbers start in remainTaxNoSet; queryTenantInfo moves each one that gets an
            // account into addTaxNoSet.
            Set<String> remainTaxNoSet = Arrays.stream(epArrays).map(ep -> ep.getString("number")).collect(Collectors.toSet());
            HashSet<String> addTaxNoSet = new HashSet<>();

            // accountInfos 是待保存的数据
            HashMap<String, TenantAuthDTO> allAuthMap = AllEleAuthHelper.queryAwsAuthInfo(null);
            // addInvsmClientInfo extends the auth map from queryAwsAuthInfo(null) before any
            // lookup, so the entries it adds are tried as well.
            AllEleAuthHelper.addInvsmClientInfo(allAuthMap);
            List<DynamicObject> accountInfos = new ArrayList<>();
            // 记录错误信息
            Set<String> errorMsgSet = new HashSet<>();
            // Enterprises that already have an account get an error message and are removed from
            // the batch, so no second account is created for them.
            DynamicObjectCollection accounts = QueryServiceHelper.query("bdm_einvoice_account", "epinfo", new QFilter("epinfo", "in", epPkArray).toArray());
            Set<Long> existEpPks = accounts.stream().map(row -> DynamicObjectUtil.getDynamicObjectLongValue(row.get("epinfo"))).collect(Collectors.toSet());
            Arrays.stream(epArrays).filter(ep -> existEpPks.contains(ep.getLong("id"))).forEach(ep -> errorMsgSet.add(String.format(
                ResManager.loadKDString("税号%s已有数电账号", "AllEInvoiceUpgradeTask_20", "imc-bdm-formplugin"), ep.getString("number"))));
            epArrays = Arrays.stream(epArrays).filter(ep -> !existEpPks.contains(ep.getLong("id"))).toArray(DynamicObject[]::new);
            // 记录循环进度
            int totalTask = epArrays.length;
            // Each enterprise has its own try/catch, so a failing lookup only adds an error and
            // the loop goes on.
            for (int i = 0; i < epArrays.length; i++) {
                String taxNo = epArrays[i].getString("number");
                try {
                    queryTenantInfo(allAuthMap, addTaxNoSet, remainTaxNoSet, accountInfos, epArrays[i], errorMsgSet);
                } catch (Exception e) {
                    String errMsg = String.format(ResManager.loadKDString("税号：%1$s，新增数电账号异常：%2$s", "AllEInvoiceUpgradeTask_19", "imc-bdm-formplugin"), taxNo, e.getMessage());
                    LOGGER.error(errMsg, e);
                    errorMsgSet.add(errMsg);
                }
                // Progress is an integer percentage after each item; with 3 enterprises it reports
                // 33, 66 and 100. An empty batch skips the loop, so totalTask 0 is never used as a
                // divisor.
                int progress = (i + 1) * 100 / totalTask;
                String desc = ResManager.loadKDString("新增数电账号中", "AllEInvoiceUpgradeTask_2", "imc-bdm-formplugin");
                feedbackProgress(progress, desc, new HashMap<>());
            }
            if (!accountInfos.isEmpty()) {
                // All new accounts are saved in one transaction. Any Throwable marks it for
                // rollback and is rethrown to the outer catch, which then reports every requested
                // key as failed.
                try (TXHandle tx = TX.required()) {
                    try{
                        ImcSaveServiceHelper.save(accountInfos);
                    }
                    catch (Throwable e){
                        tx.markRollback();
                        throw e;
                    }
                }
            }

            addDescription(result, epPkArray, accountInfos, errorMsgSet);
            feedbackCustomdata(result);
        } catch (Exception e) {
            LOGGER.error("AllEInvoiceUpgradeTask addEleAccount error", e);
            result.put("success", Boolean.FALSE);
            result.put("successNum", 0);
            result.put("failNum", epPkArray.size());
            result.put("errMsg", String.format(ResManager.loadKDString("数电账号新增异常：%s", "AllEInvoiceUpgradeTask_8", "imc-bdm-formplugin"), e.getMessage()));
            feedbackCustomdata(result);
        }

    }

    /**
     * success stays true unless nothing was saved and errors exist. For example, 5 requested keys
     * with 3 saved give successNum 3 and failNum 2, and errMsg lists the collected errors one per
     * line. If nothing was saved and no errors were recorded, success stays true with no errMsg.
     */
    public void addDescription(Map<String, Object> result, JSONArray epPkArray, List<DynamicObject> accountInfos, Set<String> errorMsgSet) {
        // 汇总成功数、失败数及错误信息
        result.put("success", Boolean.TRUE);
        result.put("successNum", accountInfos.size());
        result.put("failNum", epPkArray.size() - accountInfos.size());
        // Partial success: errors are listed only when at least one account was saved and at least
        // one key failed.
        if (epPkArray.size() > accountInfos.size() && !accountInfos.isEmpty() && !errorMsgSet.isEmpty()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            errorMsgSet.forEach(msg -> errorMsgBuilder.append(msg).append(System.lineSeparator()));
            result.put("errMsg", errorMsgBuilder.toString());
        }
        // 有失败的，没成功的
        if (accountInfos.isEmpty() && !errorMsgSet.isEmpty()) {
            result.put("success", Boolean.FALSE);
            StringBuilder errorMsgBuilder = new StringBuilder();
            errorMsgSet.forEach(msg -> errorMsgBuilder.append(msg).append(System.lineSeparator()));
            result.put("errMsg", errorMsgBuilder.toString());
        }
    }

    /**
     * Adds at most one new account or one error message for the enterprise, keyed by its number
     * field as the tax number.
     */
    private void queryTenantInfo(HashMap<String, TenantAuthDTO> allAuthMap, HashSet<String> addTaxNoSet, Set<String> remainTaxNoSet,
                                 List<DynamicObject> accountInfos, DynamicObject epInfo, Set<String> errorMsgSet) {
        String taxNo = epInfo.getString("number");
        TenantAuthDTO result = null;
        // 依次按各授权信息查询
        for (Map.Entry<String, TenantAuthDTO> entry : allAuthMap.entrySet()) {
            TenantAuthDTO authInfo = entry.getValue();
            result = AllEleAuthHelper.queryTenantInfo(authInfo, taxNo);
            if (StringUtils.isNotBlank(result.getClientId())) {
                break;
            }
        }
        // 从租户、AWS配置表中获取
        if (null == result || StringUtils.isBlank(result.getClientId())) {
            TenantAuthDTO authInfo = AllEleAuthHelper.queryFiAwsConfig(epInfo);
            if (null != authInfo) {
                result = AllEleAuthHelper.queryTenantInfo(authInfo, taxNo);
            }
        }
        // result is null only when the auth map was empty and no config was found for the
        // enterprise.
        if (null != result) {
            if (StringUtils.isNotBlank(result.getClientId())) {
                // The new account takes the tenant number, tenant name, client id, secret and
                // encryption key from the reply.
                DynamicObject newAccount = AllEleAuthHelper.newEleAccount(epInfo);
                newAccount.set("tenantno", result.getTenantNo());
                newAccount.set("tenantname", result.getTenantName());
                newAccount.set("clientid", result.getClientId());
                newAccount.set("clientsecret", result.getClientSecret());
                newAccount.set("encryptkey", result.getEncKey());
                addTaxNoSet.add(taxNo);
                remainTaxNoSet.remove(taxNo);
                accountInfos.add(newAccount);
            } else {
                // 记录异常
                errorMsgSet.add(String.format(ResManager.loadKDString("税号%1$s查询租户授权信息失败：%2$s",
                    "AllEInvoiceUpgradeTask_18", "imc-bdm-formplugin"), taxNo, result.getErrorMsg()));
            }
        } // 查不到aws信息
        else {
            // With no reply at all, an enterprise for which isLeQiSelfUseVehicle is true still
            // gets an account with only the defaults from newEleAccount and no credentials; any
            // other enterprise gets an error message.
            if (EnterpriseHelper.isLeQiSelfUseVehicle(taxNo)) {
                // 新增数电账号默认职能
                DynamicObject newAccount = AllEleAuthHelper.newEleAccount(epInfo);
                addTaxNoSet.add(taxNo);
                remainTaxNoSet.remove(taxNo);
                accountInfos.add(newAccount);
            } else {
                errorMsgSet.add(String.format(ResManager.loadKDString("税号%s未维护或配置租户授权信息",
                    "AllEInvoiceUpgradeTask_21", "imc-bdm-formplugin"), taxNo));
            }
        }
    }
}
