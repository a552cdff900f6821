/*
 * Scenario tests for the e-invoice account list, the tenant maintenance form and the account
 * tasks. Each test assembles a JSON description of stored rows, remote tenants, the signed-in user
 * and the plugin or task with its steps. It passes that to Scenarios.run and asserts on lines of
 * the text transcript it returns. Enterprises A, B and C are ids 11, 12 and 13; orgs 100 and 101
 * are bound to A and B. New rows are numbered from 100001.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;

/**
 * E-invoice account list, tenant maintenance and the account jobs, against the invoice-cloud
 * stand-in (tenant c1 knows tax numbers A and C and D; D has no enterprise here).
 */
class AllEinvoiceTest {

    /**
     * Credential fields reused both for the saved tenant row and on accounts, so an account built
     * with them counts as having tenant credentials.
     */
    private static final String TENANT = "\"clientid\": \"c1\", \"clientsecret\": \"s1\", \"encryptkey\": \"0123456789abcdef\", \"tenantno\": \"T1\", \"tenantname\": \"租户一\"";

    /**
     * No org is bound to C, and the single saved tenant row has id 31 and order 0.
     */
    private static final String DATA = """
            "bdm_enterprise_baseinfo": [{"id": 11, "number": "A"}, {"id": 12, "number": "B"}, {"id": 13, "number": "C"}],
            "bdm_org": [{"id": 100, "epinfo": 11}, {"id": 101, "epinfo": 12}],
            "invsm_aws_auth_info": [{"id": 31, "order": 0, %s}]""".formatted(TENANT);

    /**
     * The remote tenant uses the same credentials as TENANT, so saved tenant c1 is recognized as
     * valid.
     */
    private static final String REMOTE = """
            "remote": {"tenants": [{"clientId": "c1", "clientSecret": "s1", "encryptKey": "0123456789abcdef",
                                    "tenantNo": "T1", "tenantName": "租户一", "taxNos": ["A", "C", "D"]}]}""";

    /**
     * User 1 belongs only to org 100, so the list is limited to A's tax number.
     */
    private static String list(String accounts, String steps) {
        return Scenarios.run("{\"user\": {\"id\": 1, \"org\": 100, \"orgs\": [100]}, \"data\": {" + DATA
                + ", \"bdm_einvoice_account\": [" + accounts + "]}, " + REMOTE
                + ", \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.AllEinvoiceAccountListPlugin\", \"form\": \"bdm_einvoice_account\", \"steps\": " + steps + "}");
    }

    /**
     * params must be empty or end with ", " because the steps key follows directly. Account 21
     * carries c1's credentials, which makes that tenant in use.
     */
    private static String tenantForm(String params, String steps) {
        return Scenarios.run("{\"data\": {" + DATA + ", \"bdm_einvoice_account\": [{\"id\": 21, \"taxno\": \"A\", " + TENANT + "}]}, " + REMOTE
                + ", \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.MaintainTenantInfoPlugin\", \"form\": \"bdm_maitain_tenant_info\", "
                + params + "\"steps\": " + steps + "}");
    }

    /**
     * data must be empty or start with ", " because it is appended after DATA.
     */
    private static String task(String task, String params, String data) {
        return Scenarios.run("{\"data\": {" + DATA + data + "}, " + REMOTE + ", \"task\": \"kd.imc.bdm.formplugin." + task + "\", \"params\": " + params + "}");
    }

    /**
     * Accounts for A and B without any tenant fields.
     */
    private static final String PLAIN = "{\"id\": 21, \"taxno\": \"A\", \"epinfo\": 11}, {\"id\": 22, \"taxno\": \"B\", \"epinfo\": 12}";

    @Test
    void listShowsUserTaxNumbersAndUpdateRefreshesFromCloud() {
        // The list shows only row 21 for A. Update refreshes 21 from c1, creates C's account on
        // enterprise 13, and reports D as not imported because it has no enterprise: A, C and D
        // make 3 importable, 2 imported, 1 not imported.
        String out = list(PLAIN, "[{\"item\": \"update\"}]");
        assertTrue(out.contains("list rows of bdm_einvoice_account: [21] filter [taxno in [A]]"), out);
        assertTrue(out.contains("saved bdm_einvoice_account 21 {taxno=A, epinfo=11, cityname=, clientid=c1"), out);
        assertTrue(out.contains("saved new bdm_einvoice_account 100001 {taxno=C, epinfo=13"), out);
        assertTrue(out.contains("confirm OK: 本次更新可导入3条数据，本次导入成功2条，未导入1条。\n税号D未维护企业信息"), out);
    }

    @Test
    void upgradeRunsTheJobAndShowsItsResultOnBothScreens() {
        // Closing the enterprise picker with B and C selected dispatches the job. C gets an
        // account with c1's credentials, and B fails because c1 does not cover it.
        String out = list("{\"id\": 21, \"taxno\": \"A\", \"epinfo\": 11}", "[{\"item\": \"upgrade\"}, {\"close\": {\"selected\": [12, 13]}}]");
        assertTrue(out.contains("form shown: bos_listf7 \"企业列表\" Modal list bdm_enterprise_bas_layout rows [id in [12, 13]]"), out);
        assertTrue(out.contains("job dispatched: 数电配置新增任务"), out);
        assertTrue(out.contains("saved new bdm_einvoice_account 100001 {taxno=C, epinfo=13, cityname=, clientid=c1, clientsecret=s1, encryptkey=0123456789abcdef, tenantno=T1"), out);
        assertTrue(out.contains("confirm OK: 数电账号新增：成功1条，失败1条。 (税号B查询租户授权信息失败：税号B未在租户租户一下开通"), out);
        // The same counts appear again as a message after the job result is clicked.
        assertTrue(out.contains("job result clicked\nmessage: 数电账号新增：成功1条，失败1条。"), out);
    }

    @Test
    void busyUpgradeReportsItsCountsAndMessage() {
        // Holding the lock first with tryLock(0), which does not wait, makes the upgrade report
        // both selected enterprises as failed with the busy message.
        DLock lock = DLock.create("SimAllEInvoiceUpgradeTask");
        assertTrue(lock.tryLock(0));
        String out;
        try {
            out = list("{\"id\": 21, \"taxno\": \"A\", \"epinfo\": 11}", "[{\"item\": \"upgrade\"}, {\"close\": {\"selected\": [12, 13]}}]");
        } finally {
            // Released in finally so a failed run does not leave the lock held.
            lock.close();
        }
        assertTrue(out.contains("confirm OK: 数电账号新增：成功0条，失败2条。 (数电账号新增，请稍后再操作。)"), out);
        assertTrue(out.contains("message: 数电账号新增：成功0条，失败2条。\n数电账号新增，请稍后再操作。"), out);
    }

    @Test
    void upgradeTaskTellsOfEnterprisesThatAlreadyHaveAnAccount() {
        // A already has account 21, so the task counts one failure and no success.
        String out = task("alleinvoice.AllEInvoiceUpgradeTask", "{\"request\": [11]}", ", \"bdm_einvoice_account\": [" + PLAIN + "]");
        assertTrue(out.contains("custom data: {failNum=1, success=false, successNum=0, errMsg=税号A已有数电账号"), out);
    }

    @Test
    void upgradeWithNoTenantTellsWhyAndEndsItsProgressAt100() {
        // With no remote tenants and no saved tenant rows, B, whose issuechannel is "2", still
        // gets an account, C fails for lack of tenant information, and progress still reaches
        // 100%.
        String out = Scenarios.run("""
                {"data": {"bdm_enterprise_baseinfo": [{"id": 11, "number": "A"}, {"id": 12, "number": "B", "issuechannel": "2"}, {"id": 13, "number": "C"}],
                 "bdm_einvoice_account": [{"id": 21, "taxno": "A", "epinfo": 11}]},
                 "task": "kd.imc.bdm.formplugin.alleinvoice.AllEInvoiceUpgradeTask", "params": {"request": [11, 12, 13]}}""");
        assertTrue(out.contains("progress 100%"), out);
        assertTrue(out.contains("saved new bdm_einvoice_account 100001 {taxno=B"), out);
        assertTrue(out.contains("errMsg=税号C未维护或配置租户授权信息"), out);
    }

    @Test
    void maintainedTenantsFillAccountsWithoutCredentials() {
        // Closing the tenant form with "success" refreshes A's account from c1 and shows a tip for
        // B, which no tenant covers.
        String out = list(PLAIN, "[{\"item\": \"maintaintenantinfo\"}, {\"close\": {\"returnData\": \"success\"}}]");
        assertTrue(out.contains("form shown: bdm_maitain_tenant_info Modal"), out);
        assertTrue(out.contains("saved bdm_einvoice_account 21 {taxno=A, epinfo=11, cityname=, clientid=c1"), out);
        assertTrue(out.contains("tip: 税号B在当前维护的租户中都没有权限"), out);
    }

    @Test
    void changeTenantSetsItWhereTheTaxNumberIsActive() {
        // The first changetenant with nothing selected is refused. After 21 and 22 are selected,
        // the form opens with the change flag and keys. The returned tenant is applied to A and
        // refused for B.
        String out = list(PLAIN, "[{\"item\": \"changetenant\"}, {\"select\": [21, 22]}, {\"item\": \"changetenant\"}, {\"close\": {\"returnData\": {"
                + TENANT + ", \"primaryKeyValues\": [21, 22]}}}]");
        assertTrue(out.contains("error: 请先选择数据"), out);
        assertTrue(out.contains("params {changetenant=changetenant, primaryKeyValues=[21, 22]}"), out);
        assertTrue(out.contains("saved bdm_einvoice_account 21 {taxno=A, epinfo=11, cityname=, clientid=c1"), out);
        assertTrue(out.contains("error: 税号:B，不在所选授权信息中，请检查"), out);
    }

    @Test
    void weChatQrCodeNeedsTenantCredentials() {
        // Row 22 has no tenant credentials and is refused; row 21 has them, so the QR form opens
        // with tenantNo T1 and a ticket in its URL.
        String out = list("{\"id\": 21, \"taxno\": \"A\", " + TENANT + "}, {\"id\": 22, \"taxno\": \"B\"}",
                "[{\"select\": [22]}, {\"item\": \"showewm\"}, {\"select\": [21]}, {\"item\": \"showewm\"}]");
        assertTrue(out.contains("error: 请选择有租户授权信息的数据进行操作"), out);
        assertTrue(out.matches("(?s).*form shown: bdm_bind_wechat_qrcode Modal params \\{url=http://127.0.0.1:\\d+/allele/qrcode/img\\?tenantNo=T1&ticket=\\w+}.*"), out);
    }

    @Test
    void tenantFormPrefillsSavedTenantsAndRefusesDeletingOneInUse() {
        // The added row 1 can be deleted. Row 0, which holds c1 used by account 21, is refused
        // with a one-based row number and the operation is cancelled.
        String out = tenantForm("", "[{\"add\": \"entryentity\"}, {\"focus\": {\"entry\": \"entryentity\", \"row\": 1}}, {\"op\": \"deleteentry\"},"
                + " {\"focus\": {\"entry\": \"entryentity\", \"row\": 0}}, {\"op\": \"deleteentry\"}]");
        assertTrue(out.matches("(?s).*label text \"URL:测试环境http://127.0.0.1:\\d+\": labelap2\nrow added entryentity\\[0]\nvalue clientid\\[0] = c1.*"), out);
        assertTrue(out.contains("row deleted entryentity[1]\nerror: 第1行授权信息已被使用，不能被删除\noperation deleteentry cancelled"), out);
        // With no saved tenant rows, the form falls back to the clientid, clientsecret and
        // encryptkey values of config_type dim_imc_config_fpy, leaving tenantno and tenantname
        // null.
        String fallback = Scenarios.run("{\"data\": {\"invsm_param_configuration\": [{\"id\": 1, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"clientid\", \"config_value\": \"c1\"},"
                + " {\"id\": 2, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"clientsecret\", \"config_value\": \"s1\"},"
                + " {\"id\": 3, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"encryptkey\", \"config_value\": \"k\"}]}, " + REMOTE
                + ", \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.MaintainTenantInfoPlugin\", \"form\": \"bdm_maitain_tenant_info\"}");
        assertTrue(fallback.contains("model: {entryentity=[{clientid=c1, clientsecret=s1, encryptkey=k, tenantno=null, tenantname=null}]}"), fallback);
    }

    @Test
    void tenantFormSavesCheckedTenants() {
        // Clicking OK deletes saved row 31, saves the edited tenant as a new row with order 0,
        // returns "success" to the parent and closes.
        String out = tenantForm("", "[{\"set\": {\"entry\": \"entryentity\", \"row\": 0, \"field\": \"tenantname\", \"value\": \"新名\"}}, {\"click\": \"btnok\"}]");
        assertTrue(out.contains("deleted invsm_aws_auth_info 31\nsaved new invsm_aws_auth_info 100001 {clientid=c1, clientsecret=s1, encryptkey=0123456789abcdef, tenantno=T1, tenantname=新名, order=0"), out);
        assertTrue(out.contains("returned to parent: success\nview closed"), out);
    }

    @Test
    void tenantFormRefusesIncompleteUnknownOrRepeatedTenants() {
        // Three attempts on row 1: only a clientId gives a missing-secret error, an unknown c9 is
        // refused, and changing it to c1 is reported as a duplicate. Nothing is saved across all
        // three.
        String out = tenantForm("", "[{\"add\": \"entryentity\"}, {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"clientid\", \"value\": \"c9\"}},"
                + " {\"click\": \"btnok\"}, {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"clientsecret\", \"value\": \"s\"}},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"encryptkey\", \"value\": \"k\"}}, {\"click\": \"btnok\"},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"clientid\", \"value\": \"c1\"}}, {\"click\": \"btnok\"}]");
        assertTrue(out.contains("error: 第2行clientSecret不能为空，请检查"), out);
        assertTrue(out.contains("error: 租户授权信息无效：c9"), out);
        assertTrue(out.contains("error: 第2行clientId重复，请检查"), out);
        assertFalse(out.contains("saved"), out);
    }

    @Test
    void tenantFormPicksOneTenantForAChange() {
        // In change mode the form opens read-only with row buttons disabled, and OK returns the
        // chosen tenant together with the keys as JSON.
        String out = tenantForm("\"params\": {\"changetenant\": \"changetenant\", \"primaryKeyValues\": [21]}, ", "[{\"click\": \"btnok\"}]");
        assertTrue(out.startsWith("status VIEW\nenabled false: addrow,deleterow"), out);
        assertTrue(out.contains("returned to parent: {\"clientid\":\"c1\",\"tenantno\":\"T1\",\"clientsecret\":\"s1\",\"tenantname\":\"租户一\",\"primaryKeyValues\":[21],"), out);
    }

    @Test
    void scheduledRefreshesAddAccountsFromTheCloudButNoUnlicensedShells() {
        // The scheduled refresh creates A's account from c1 and does nothing when there are no
        // saved tenants. The authorized-enterprise task skips B, whose permission has authstate
        // "0", but saves C.
        String out = task("taskplan.AllEleAccountUpdateTask", "{}", "");
        assertTrue(out.contains("saved new bdm_einvoice_account 100001 {taxno=A"), out);
        String none = task("taskplan.AllEleAccountUpdateTask", "{}", ", \"invsm_aws_auth_info\": []");
        assertTrue(none.equals("task done"), none);
        String auth = task("taskplan.AuthorizedEpAddAndUpgradeTask", "{}", ", \"bdm_invoice_permission\": [{\"id\": 41, \"epinfo\": 12, \"authstate\": \"0\", \"servergroup\": \"0\"}]");
        assertFalse(auth.contains("taxno=B"), auth);
        assertTrue(auth.contains("saved new bdm_einvoice_account 100002 {taxno=C"), auth);
    }
}
