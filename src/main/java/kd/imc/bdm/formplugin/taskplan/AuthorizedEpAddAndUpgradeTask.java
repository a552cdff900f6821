/*
 * Scheduled task that first creates account records for authorized enterprises that have none,
 * then runs the general account and enterprise update through AllEleAuthHelper. Authorized
 * enterprises come from bdm_invoice_permission and are matched against the tax numbers already in
 * bdm_einvoice_account. New accounts are built, one per missing tax number, and saved in a single
 * batch.
 */
package kd.imc.bdm.formplugin.taskplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

/**
 * @Description 定时任务，定时获取已授权的企业列表新增到云账号，并且更新已授权的云账号列表
 */
public class AuthorizedEpAddAndUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AuthorizedEpAddAndUpgradeTask.class);

    /**
     * The two steps sit in separate try blocks, so a failure while adding accounts is logged at
     * error level and the update still runs; neither failure leaves execute.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 获取已授权但系统中还不存在账号的企业
        try {
            int addCount = addAuthorizedEpToAccountList();
            LOGGER.info("AuthorizedEpAddAndUpgradeTask:addNewAccountCount=" + addCount);
        } catch (Exception e) {
            LOGGER.error("AuthorizedEpAddAndUpgradeTask:addAccountFail" + e.getMessage(), e);
        }
        try {
            AllEleAuthHelper.saveAuthAndEpInfo(null);
        } catch (Exception e) {
            LOGGER.error("AuthorizedEpAddAndUpgradeTask:upgradeFail" + e.getMessage(), e);
        }
    }

    /**
     * 获取已授权的企业信息，如果企业对应的账号信息不存在，则添加到账号信息表
     * @return  新增加了多少条记录
     */
    private int addAuthorizedEpToAccountList() {

        // 获取授权中的企业pk列表
        QFilter authFilter = new QFilter("authstate", "=", "1");
        // Only permissions with authstate "1" and a servergroup of "0" or "1" count as authorized.
        authFilter = authFilter.and("servergroup", "in", new String[] {"0", "1"});
        DynamicObject[] permissions = BusinessDataServiceHelper.load("bdm_invoice_permission", "epinfo", authFilter.toArray());
        Set<Long> authorizedEpPkSet = new HashSet<>();
        for (DynamicObject permission : permissions) {
            DynamicObject epinfo = permission.getDynamicObject("epinfo");
            // Permissions without an enterprise are skipped.
            if (epinfo != null) {
                authorizedEpPkSet.add(epinfo.getLong("id"));
            }
        }
        // With no authorized enterprise, the account table is not read at all and zero is
        // returned.
        if (authorizedEpPkSet.isEmpty()) {
            return 0;
        }

        // 获取账号信息中已经存在的税号列表
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bdm_einvoice_account", "taxno", null);
        // All accounts are loaded without a filter; null and empty tax numbers are dropped, so
        // they never block a new account.
        Set<String> existedTaxNoSet = Arrays.stream(accounts).map(o->o.getString("taxno")).filter(s->s!=null && !s.isEmpty()).collect(Collectors.toSet());

        // 获取已授权但系统中还不存在账号的企业
        QFilter epFilter = new QFilter("id", "in", authorizedEpPkSet);
        // The enterprise number field serves as the tax number that is compared with the account
        // taxno.
        DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id,number", epFilter.toArray());
        Set<String> handledTaxNos = new HashSet<>();
        List<DynamicObject> newAccounts = new ArrayList<>();
        for (DynamicObject ep : eps) {
            String taxNo = ep.getString("number");
            // handledTaxNos.add returns false for a repeat, so each tax number yields at most one
            // new account: if two authorized enterprises both have number T and no account has T,
            // only the first one loaded gets an account.
            if (taxNo != null && !taxNo.isEmpty() && !existedTaxNoSet.contains(taxNo) && handledTaxNos.add(taxNo)) {
                newAccounts.add(AllEleAuthHelper.newEleAccount(ep));
                LOGGER.info("AuthorizedEpAddAndUpgradeTask:newAccountTaxNo=" + taxNo);
            }
        }
        // Saving is skipped when nothing is new, and the returned count is the number of accounts
        // passed to save, not a count read back from the save.
        if (!newAccounts.isEmpty()) {
            SaveServiceHelper.save(newAccounts.toArray(new DynamicObject[0]));
        }
        return newAccounts.size();
    }
}
