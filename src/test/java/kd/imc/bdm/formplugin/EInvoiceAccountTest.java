/*
 * Runs the e-invoice account plugins through Scenarios.run and checks the text transcript it
 * returns: the vehicle face-scan check, the account card, the account edit form and its save
 * operation, the AI customer-service widget and the Excel import. CARD and TENANT are JSON
 * fragments spliced into most scenarios. CARD stores one enterprise, a city and an account record
 * with three entry rows; TENANT describes the remote tenant that owns the same tax number. The
 * helpers card, edit, vehicle and aiWidget wrap them with a plugin, a form and steps, while each
 * remote block sets what the outside services answer. xlsx writes a workbook to a temp directory,
 * and the import scenarios read it by path.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * E-invoice account card, edit, save and import; vehicle face-scan check; AI customer-service widget.
 */
class EInvoiceAccountTest {

    /**
     * The tax number shared by the fixture records, the remote tenant and the remote accounts, so
     * all of them match.
     */
    private static final String TAX_NO = "91330100MA27XL1234";

    /**
     * scanned is spliced raw into a JSON array, so callers pass a quoted id or an empty string.
     * cert goes into the request's hgzbhs list, escaped twice because the request is a JSON string
     * inside the JSON scenario. Both steps fire the authCheck callback.
     */
    private static String vehicle(String scanned, String cert) {
        return Scenarios.run("{\"remote\": {\"vehicleCerts\": [{\"hgzbh\": \"WDD123\", \"nsrsbh\": \"" + TAX_NO + "\"}],"
                + " \"scannedEwmids\": [" + scanned + "]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.AllEVehicleAuthPlugin\", \"form\": \"bdm_vehicle_auth\","
                + " \"params\": {\"ewm\": \"https://etax/face\", \"ewmid\": \"ewm-1\","
                + " \"request\": \"{\\\"nsrsbh\\\": \\\"" + TAX_NO + "\\\", \\\"czlx\\\": \\\"1\\\", \\\"hgzbhs\\\": [\\\"" + cert + "\\\"]}\"},"
                + " \"steps\": [{\"callback\": \"authCheck\"}, {\"callback\": \"authCheck\"}]}");
    }

    @Test
    void vehicleFaceScanLocksOnceScannedAndCloses() {
        String out = vehicle("\"ewm-1\"", "WDD123");
        // Opening shows the face-scan page and asks the client to close the view in 300000 ms,
        // five minutes.
        assertTrue(out.startsWith("iframe iframeap: https://etax/face\nclient call-back asked: closeView in 300000 ms"), out);
        // With ewm-1 scanned and certificate WDD123 known, the certificate is locked, success
        // shown, null returned to the parent and the view closed.
        assertTrue(out.contains("lqpt: certificates [WDD123] locked\nsuccess: 扫脸成功\nreturned to parent: null\nview closed"), out);
        // not scanned yet, or an unknown certificate: the request is sent again on the next poll
        for (String rerun : new String[]{vehicle("", "WDD123"), vehicle("\"ewm-1\"", "WDD999")}) {
            assertFalse(rerun.contains("view closed"), rerun);
            // Each of the two authCheck calls schedules another one 1000 ms later, and the model
            // stays empty.
            assertTrue(rerun.endsWith("authCheck in 1000 ms\nclient call-back asked: authCheck in 1000 ms\nmodel: {}"), rerun);
        }
    }

    /**
     * Account 1 holds three rows: 101, default for business 1 on channel 1; 102, non-default for
     * business 2 on channel 1; 103, default for business 1 on channel 3. Only 101 carries a login
     * type.
     */
    static final String CARD = "\"bdm_enterprise_baseinfo\": [{\"id\": 11, \"number\": \"" + TAX_NO + "\", \"name\": \"云票科技\"}],"
            + " \"bdm_tax_city_info\": [{\"id\": 5, \"name\": \"杭州\"}],"
            + " \"bdm_einvoice_account\": [{\"id\": 1, \"taxno\": \"" + TAX_NO + "\", \"epinfo\": 11, \"cityname\": \"杭州\","
            + " \"clientid\": \"cli-1\", \"clientsecret\": \"sec-1\", \"encryptkey\": \"0123456789abcdef\", \"tenantno\": \"T001\", \"companyouno\": \"OU01\","
            + " \"entryentity\": [{\"account\": \"13800000001\", \"accounttype\": \"3\", \"channeltype\": \"1\", \"isdefault\": \"1\", \"defaultbusiness\": \"1\", \"isenable\": \"1\", \"logintype\": \"1\", \"id\": 101},"
            + " {\"account\": \"13800000002\", \"accounttype\": \"1\", \"channeltype\": \"1\", \"isdefault\": \"0\", \"defaultbusiness\": \"2\", \"isenable\": \"1\", \"id\": 102},"
            + " {\"account\": \"330100199001011234\", \"accounttype\": \"3\", \"channeltype\": \"3\", \"isdefault\": \"1\", \"defaultbusiness\": \"1\", \"isenable\": \"1\", \"id\": 103}]}]";

    /**
     * Left open after taxNos, so callers close the tenant object and the tenants array with "}]"
     * or add more keys first.
     */
    static final String TENANT = "\"tenants\": [{\"clientId\": \"cli-1\", \"clientSecret\": \"sec-1\", \"encryptKey\": \"0123456789abcdef\","
            + " \"tenantNo\": \"T001\", \"tenantName\": \"云票\", \"taxNos\": [\"" + TAX_NO + "\"]";

    /**
     * second is the body of the remote status of account 13800000002. Account 13800000001 is
     * always logged in for issuing, authorised and of type 1. pk 1 opens account record 1.
     */
    private static String card(String second, String steps) {
        return Scenarios.run("{\"data\": {" + CARD + "}, \"remote\": {" + TENANT + "}], \"etaxAccounts\": ["
                + "{\"taxNo\": \"" + TAX_NO + "\", \"account\": \"13800000001\", \"issueLogin\": true, \"authed\": true, \"etaxAccountType\": 1},"
                + "{\"taxNo\": \"" + TAX_NO + "\", \"account\": \"13800000002\", " + second + "}]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.EInvoiceAccountPlugin\", \"form\": \"bdm_einvoice_account\", \"pk\": 1,"
                + " \"steps\": [" + steps + "]}");
    }

    @Test
    void accountCardShowsLiveStatusesAndLogsIn() {
        String out = card("\"issueLogin\": false", "{\"focus\": {\"entry\": \"entryentity\", \"row\": 1}}, {\"op\": \"login\"},"
                + " {\"close\": {\"returnData\": {\"customParams\": {\"loginScene\": \"issue\", \"checkAuth\": \"0\"}},"
                + " \"returnType\": \"kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO\"}}, {\"op\": \"refreshstatus\"}");
        // Row 0 is authorised and logged in, so its login button is hidden; its receive-login
        // status is 0.
        assertTrue(out.startsWith("value authstatus[0] = 1\nvalue loginstatus[0] = 1\nhidden in operationcolumnap[0]: login\nvalue receiveloginstatus[0] = 0"), out);
        // Row 1 is neither authorised nor logged in, and its receive-login status shows "-".
        assertTrue(out.contains("value authstatus[1] = 0\nvalue loginstatus[1] = 0\nvalue receiveloginstatus[1] = -"), out);
        // Row 2, the channel 3 account with no remote status, shows "-" for both.
        assertTrue(out.contains("value loginstatus[2] = -\nvalue authstatus[2] = -"), out);
        assertTrue(out.contains("form shown: bdm_tax_login Modal params {loginWebUrls="), out);
        // Closing the login dialog with an issue-scene response marks row 1 logged in and hides
        // its login button.
        assertTrue(out.contains("form closed: bdm_tax_login\nvalue loginstatus[1] = 1\nhidden in operationcolumnap[1]: login"), out);
        // refreshstatus reads the remote state again, where row 1 is still logged out, so its
        // status returns to 0 while row 0 keeps its button hidden.
        assertTrue(out.contains("operation refreshstatus on bdm_einvoice_account: success, done [1]\nhidden in operationcolumnap[0]: login\nvalue loginstatus[1] = 0"), out);
    }

    @Test
    void loginWithUnknownAccountTypeOpensTheLoginDialog() {
        // the cloud reports the account logged in but gives no account type: no NPE, the dialog opens
        String out = card("\"issueLogin\": true", "{\"focus\": {\"entry\": \"entryentity\", \"row\": 1}}, {\"op\": \"login\"}");
        assertTrue(out.contains("operation login on bdm_einvoice_account: success, done [1]\nform shown: bdm_tax_login"), out);
    }

    @Test
    void accountCardEnablesSavesDefaultsAndOpensTheEditForm() {
        // Steps: disable row 0, disable row 1, set row 1 disabled and default and save, enable it
        // with business 1 and save, switch to business 2 and save, then open the edit form and
        // close it.
        String out = card("\"issueLogin\": true, \"etaxAccountType\": 1", "{\"focus\": {\"entry\": \"entryentity\", \"row\": 0}}, {\"item\": \"disabled\"},"
                + " {\"focus\": {\"entry\": \"entryentity\", \"row\": 1}}, {\"item\": \"disabled\"},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"isenable\", \"value\": \"0\"}},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"isdefault\", \"value\": \"1\"}}, {\"item\": \"save\"},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"isenable\", \"value\": \"1\"}}, {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"defaultbusiness\", \"value\": \"1\"}}, {\"item\": \"save\"},"
                + " {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"defaultbusiness\", \"value\": \"2\"}}, {\"item\": \"save\"},"
                + " {\"op\": \"modifyaccount\"}, {\"close\": {\"returnData\": \"success\"}}");
        // Disabling the default row 0 is refused.
        assertTrue(out.contains("error: 默认账号不能被禁用。"), out);
        // Disabling non-default row 1 from the toolbar is stored at once.
        assertTrue(out.contains("isdefault=0, defaultbusiness=2, isenable=0"), out);
        // Saving a default row that is disabled is refused.
        assertTrue(out.contains("error: 默认账号:13800000002必须启用"), out);
        // Enabled with business 1, row 1 clashes with row 0, already the default for channel 1 and
        // business 1.
        assertTrue(out.contains("error: 同一通道类型+适用业务仅支持配置一个默认账号。"), out);
        // With business 2 the save goes through: the cloud is told the default account for each
        // business, then the record is saved.
        assertTrue(out.contains("cloud: default account 13800000001 of OU01 for business 1\ncloud: default account 13800000002 of OU01 for business 2\n"
                + "saved bdm_einvoice_account 1"), out);
        // modifyaccount opens the edit form with the enterprise name and the focused row as a JSON
        // item.
        assertTrue(out.contains("form shown: bdm_einvoice_account_edit Modal params {name=云票科技, item={\"account\":\"13800000002\""), out);
        // Closing it with "success" shows the success message.
        assertTrue(out.contains("form closed: bdm_einvoice_account_edit\nsuccess: 操作成功。"), out);
    }

    @Test
    void cardToolbarSaveStoresTheDefaultsAndReloads() {
        // row 1 disabled from the toolbar (stored at once) and saved: it stays disabled; enabled, made default, saved
        String out = card("\"issueLogin\": true", "{\"focus\": {\"entry\": \"entryentity\", \"row\": 1}}, {\"item\": \"disabled\"}, {\"item\": \"save\"},"
                + " {\"item\": \"enabled\"}, {\"set\": {\"entry\": \"entryentity\", \"row\": 1, \"field\": \"isdefault\", \"value\": \"1\"}}, {\"item\": \"save\"}");
        // The fixed start of row 1's entry in the saved record, shared by the two checks below.
        String row = "{account=13800000002, accounttype=1, channeltype=1, ";
        // The toolbar disable sets isconfigaccount to 1. At save only row 0's default is sent to
        // the cloud, then the record is written.
        assertTrue(out.contains("value isconfigaccount = 1\ncloud: default account 13800000001 of OU01 for business 1\nsaved bdm_einvoice_account 1"), out);
        // Row 1 is stored disabled and non-default after the first save.
        assertTrue(out.contains("isconfigaccount=1, entryentity=[{account=13800000001") && out.contains(row + "isdefault=0, defaultbusiness=2, isenable=0"), out);
        // After it is enabled and made default, the cloud is told about row 1 as the default for
        // business 2.
        assertTrue(out.contains("cloud: default account 13800000002 of OU01 for business 2\nsaved bdm_einvoice_account 1"), out);
        // Row 1 is then stored as default and enabled.
        assertTrue(out.contains(row + "isdefault=1, defaultbusiness=2, isenable=1"), out);
        // the save is followed by a reload that binds the stored data again
        assertTrue(out.contains("operation save on bdm_einvoice_account: success, done [1]\nview refreshed\nhidden in operationcolumnap[0]: login"), out);
    }

    /**
     * enterprise is spliced after the enterprise name in CARD and adds fields to that enterprise
     * record. params are form parameters appended after taxno. The save op plugin is attached, and
     * the remote account 13800000001 carries a password, role, login type and phone.
     */
    private static String edit(String enterprise, String params, String steps) {
        return Scenarios.run("{\"data\": {" + CARD.replace("\"云票科技\"", "\"云票科技\"" + enterprise) + "}, \"remote\": {" + TENANT + "}], \"etaxAccounts\": ["
                + "{\"taxNo\": \"" + TAX_NO + "\", \"account\": \"13800000001\", \"password\": \"pw-0001\", \"etaxRoleType\": \"2\", \"loginType\": \"2\", \"phoneNum\": \"13900000000\"}]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.EInvoiceAccountEditPlugin\", \"form\": \"bdm_einvoice_account_edit\","
                + " \"ops\": [\"kd.imc.bdm.formplugin.alleinvoice.op.EInvoiceAccountSaveOp\"],"
                + " \"params\": {\"name\": \"云票科技\", \"taxno\": \"" + TAX_NO + "\"" + params + "}, \"steps\": [" + steps + "]}");
    }

    @Test
    void editFormAddsAnAccountThroughTheCloud() {
        // Steps: save an existing account, then a new one with login type 3 and a 7-digit mobile,
        // then login type 2 with an 11-digit mobile.
        String out = edit("", ", \"cityname\": \"杭州\"", "{\"set\": {\"channeltype\": \"1\", \"account\": \"13800000001\", \"defaultbusiness\": \"2\", \"logintypes\": \"1\", \"password\": \"x\"}},"
                + " {\"op\": \"save\"}, {\"set\": {\"account\": \"13800000009\", \"logintypes\": \"3\", \"verifiedmobileno\": \"1390000\"}}, {\"op\": \"save\"},"
                + " {\"set\": {\"logintypes\": \"2\", \"verifiedmobileno\": \"13900000009\"}}, {\"op\": \"save\"}");
        // The cityname parameter resolves to city record 5, and drawer and card type stay hidden
        // for channel 1.
        assertTrue(out.contains("value cityname = #5\nvisible false: drawer,cardtype"), out);
        // An account already on the card is refused before saving and the operation cancelled.
        assertTrue(out.contains("tip: 税号[" + TAX_NO + "]，电子税局账号:[13800000001]已存在。\noperation save cancelled"), out);
        // Login type 3 with no app key or secret and the 7-digit mobile 1390000 yields three
        // validation errors on row 0.
        assertTrue(out.contains("row 0: 登录类型为小号登录时，第三方app_key不能为空。\n"
                + "validation error: bdm_einvoice_account_edit row 0: 登录类型为小号登录时，第三方app_secret不能为空。\n"
                + "validation error: bdm_einvoice_account_edit row 0: 实名认证手机号格式不正确。"), out);
        // Login type 2 with an 11-digit mobile passes: the cloud stores the account, then record 1
        // is saved.
        assertTrue(out.contains("cloud: account 13800000009 of " + TAX_NO + " saved\nsaved bdm_einvoice_account 1"), out);
        // The new entry is non-default with an empty isdefault, enabled, with login type 0.
        assertTrue(out.contains("{account=13800000009, accounttype=3, channeltype=1, isdefault=, defaultbusiness=2, isenable=1, logintype=0"), out);
        // The form returns success to the parent and closes.
        assertTrue(out.contains("returned to parent: success\nview closed"), out);
    }

    @Test
    void editFormFetchesTheStoredCredentials() {
        // The item is the JSON of account 13800000001 on channel 1, with a user list of two
        // base-data ids.
        String out = edit("", ", \"item\": \"{\\\"account\\\": \\\"13800000001\\\", \\\"channeltype\\\": \\\"1\\\","
                + " \\\"user\\\": [{\\\"fbasedataid\\\": {\\\"id\\\": 7}}, {\\\"fbasedataid\\\": {\\\"id\\\": 8}}]}\"", "");
        // the users come as an array of ids: they are the picks, not the array (it was kept raw)
        assertTrue(out.contains("value user = [#7, #8]"), out);
        // The remote account fills the form: role type 2 shows as 03, login type 2, no app key or
        // secret, and its phone and password. The account field is then locked.
        assertTrue(out.contains("value etaxroletype = 03\nvalue logintypes = 2\nvalue appkey = null\nvalue appsecret = null\n"
                + "value verifiedmobileno = 13900000000\nvalue password = pw-0001\nenabled false: account"), out);
    }

    @Test
    void selfUseChannelAccountIsSavedLocallyWithItsDefaultCheck() {
        // no city given: the account is still saved (it was an NPE)
        String out = edit(", \"issuechannel\": \"2\"", "", "{\"set\": {\"account\": \"330100199001019999\", \"isdefault\": \"1\"}}, {\"op\": \"save\"},"
                + " {\"set\": {\"isdefault\": \"0\"}}, {\"op\": \"save\"}");
        // On load the channel becomes 3 and is locked, drawer and card type appear, the password
        // and login fields are hidden, and business defaults to 1.
        assertTrue(out.contains("value channeltype = 3\nenabled false: channeltype\nvisible true: drawer,cardtype\n"
                + "visible false: password,etaxroletype,logintypes,appsecret\nvalue defaultbusiness = 1"), out);
        // As default for business 1 it clashes with row 103, already the default for channel 3 and
        // business 1.
        assertTrue(out.contains("operation failed: 同一通道类型+适用业务仅支持配置一个默认账号。"), out);
        // As a non-default it is stored with channel 3.
        assertTrue(out.contains("{account=330100199001019999, accounttype=3, channeltype=3, isdefault=0"), out);
        // Channel 3 accounts never reach the cloud in this run.
        assertFalse(out.contains("cloud:"), out);
    }

    @Test
    void savingSeveralAccountsWritesEachOfThem() {
        // only the first one was written
        String out = Scenarios.run("{\"data\": {" + CARD + "}, \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.op.EInvoiceAccountSaveOp\","
                + " \"entity\": \"bdm_einvoice_account_edit\", \"op\": \"save\", \"rows\": ["
                + "{\"taxno\": \"" + TAX_NO + "\", \"channeltype\": \"3\", \"account\": \"330100199001015555\", \"isdefault\": \"0\", \"defaultbusiness\": \"1\"},"
                + " {\"taxno\": \"" + TAX_NO + "\", \"channeltype\": \"3\", \"account\": \"330100199001016666\", \"isdefault\": \"0\", \"defaultbusiness\": \"2\"}]}");
        // Both rows appear in the saved record.
        assertTrue(out.contains("{account=330100199001015555, accounttype=3, channeltype=3, isdefault=0, defaultbusiness=1,"), out);
        assertTrue(out.contains("{account=330100199001016666, accounttype=3, channeltype=3, isdefault=0, defaultbusiness=2,"), out);
    }

    /**
     * switchOrg is the org whose use_ai_customer parameter is 0, and aiService is the remote
     * AI-customer answer. The user works in org 100 while bill 9 belongs to org 300.
     */
    private static String aiWidget(long switchOrg, boolean aiService) {
        return Scenarios.run("{\"user\": {\"id\": 7, \"org\": 100}, \"data\": {"
                + "\"bos_user\": [{\"id\": 7, \"name\": \"张三\", \"phone\": \"13900000007\", \"email\": \"zs@example.com\"}],"
                + " \"bos_app\": [{\"id\": 1, \"number\": \"bdm\", \"name\": \"开票\"}], \"sim_original_bill\": [{\"id\": 9, \"orgid\": 300}],"
                + " \"sys_app_param\": [{\"id\": 1, \"app\": \"invsm\", \"org\": " + switchOrg + ", \"key\": \"use_ai_customer\", \"value\": \"0\"}],"
                + " \"invsm_param_configuration\": [{\"id\": 1, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"clientid\", \"config_value\": \"cli-1\"},"
                + " {\"id\": 2, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"clientsecret\", \"config_value\": \"sec-1\"},"
                + " {\"id\": 3, \"config_type\": \"dim_imc_config_fpy\", \"config_key\": \"encryptkey\", \"config_value\": \"0123456789abcdef\"}]},"
                + " \"remote\": {" + TENANT + ", \"aiCustomer\": " + aiService + "}]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.ai.ImcAiCustomerServicePlugin\", \"form\": \"sim_original_bill\", \"pk\": 9}");
    }

    @Test
    void aiWidgetSendsItsInfoToTheCloudUnlessSwitchedOff() {
        String out = aiWidget(100, true); // off in the user's org, not in the bill's
        // The user's info goes to the cloud with a 32-hex key. The control then receives a token,
        // a chat address holding a key of the same form, the configured encrypt key, errCode 0000
        // and the init event.
        assertTrue(out.matches("(?s)cloud: AI widget info of 张三 \\{\"phone\":\"13900000007\",\"appName\":\"开票\",.*\"key\":\"[0-9a-f]{32}\",\"productNo\":\"\"}\n"
                + "data \\{\"accessToken\":\"\\w+\",\"chatUrl\":\"http://127.0.0.1:\\d+/ai/chat\\?key=[0-9a-f]{32}\",\"customerKey\":\"0123456789abcdef\",\"errCode\":\"0000\",\"eventKey\":\"init\"} sent to aicustomcontrolap\n.*"), out);
        // With the switch off in org 300, the bill's org, the control receives an empty object and
        // nothing is sent to the cloud first.
        assertTrue(aiWidget(300, true).startsWith("data {} sent to aicustomcontrolap"));
    }

    @Test
    void aiWidgetCarriesTheCloudsRefusal() {
        // it said "0000" whatever the cloud answered
        String out = aiWidget(200, false);
        // A refused remote answer gives errCode 4001 and no chat address, while the token and
        // customer key are still sent.
        assertTrue(out.matches("(?s)data \\{\"accessToken\":\"\\w+\",\"customerKey\":\"0123456789abcdef\",\"errCode\":\"4001\",\"eventKey\":\"init\"} sent to.*"), out);
    }

    @TempDir
    Path dir;

    /** A sheet of '|'-separated cells, the first row the field keys. */
    private String xlsx(String... rows) throws Exception {
        // The file name is fixed, so each call overwrites the previous workbook in this test's
        // directory.
        String path = dir.resolve("accounts.xlsx").toString();
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(path)) {
            wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = wb.getSheetAt(0).createRow(r);
                // Limit -1 keeps trailing empty cells, so the column positions stay lined up with
                // the header.
                String[] cells = rows[r].split("\\|", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Empty cells are never created, so the import reads them as absent rather
                    // than as empty strings.
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        return path;
    }

    @Test
    void importUpdatesAccountsThroughTheCloudAndDropsFailedRows() throws Exception {
        // The header row is 1, so the data rows are 2 to 6. Row 3 has no tax number and falls
        // under the one above it. Row 4 names a tax number with no account record, and rows 5 and
        // 6 belong to record 2.
        String file = xlsx("taxno|cityname|entryentity.account|entryentity.channeltype|entryentity.isdefault|entryentity.defaultbusiness|entryentity.logintypes|entryentity.password|entryentity.verifiedmobileno",
                TAX_NO + "|杭州|13800000002|1|1|2|1|pw-2|", "||13800000005|1|0|2|2|pw-5|13900000005",
                "91440300MA5XXXXXXX|深圳|13700000001|1|0|1|1|pw|",
                "91330100MA27XL9999|杭州|13300000001|1|1|1|1|pw|", "91330100MA27XL9999|杭州|13300000002|1|0|1|3|pw|");
        // CARD gains a second account record 2 for tax number 9999 that already holds a default
        // for channel 1 and business 1.
        String out = Scenarios.run("{\"data\": {" + CARD.replace("]}]", "]}, {\"id\": 2, \"taxno\": \"91330100MA27XL9999\", \"clientid\": \"cli-1\","
                + " \"entryentity\": [{\"account\": \"13300000009\", \"channeltype\": \"1\", \"isdefault\": \"1\", \"defaultbusiness\": \"1\"}]}]") + "},"
                + " \"remote\": {" + TENANT + "}]}, \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.EInvoiceAccountImportPlugin\","
                + " \"form\": \"bdm_einvoice_account\", \"import\": \"" + file + "\"}");
        // Rows 2 and 3 reach the cloud under TAX_NO; row 4 fails because no record holds its tax
        // number.
        assertTrue(out.startsWith("import override of 4 rows, locked [keyfields, importtype]\n"
                + "cloud: account 13800000002 of " + TAX_NO + " saved\ncloud: account 13800000005 of " + TAX_NO + " saved\n"
                + "import row 4 failed: 不存在税号为91440300MA5XXXXXXX的数电配置。"), out);
        // a default clashing with a stored one is refused (it passed); the login type rule
        assertTrue(out.contains("import row 5 failed: 同一通道类型+适用业务仅支持配置一个默认账号。\n"
                + "import row 6 failed: 税号[91330100MA27XL9999]账号[13300000002]登录类型为小号登录时，第三方app_key不能为空。\n"), out);
        // Row 102 is updated in place, keeping id 102, and is now the default for business 2.
        assertTrue(out.contains("{account=13800000002, accounttype=1, channeltype=1, isdefault=1, defaultbusiness=2, isenable=1, logintype=, loginstatus=, authstatus=, receiveloginstatus=, id=102"), out);
        // Account 13800000005 is added as a new non-default entry.
        assertTrue(out.contains("{account=13800000005, accounttype=, channeltype=1, isdefault=0, defaultbusiness=2"), out);
        // Both of record 2's rows failed, so record 2 is never saved.
        assertFalse(out.contains("saved bdm_einvoice_account 2"), out);
    }

    @Test
    void blankAccountFailsItsRowOnly() throws Exception {
        // it threw a NullPointerException that aborted the whole import
        String file = xlsx("taxno|entryentity.account|entryentity.channeltype|entryentity.isdefault|entryentity.defaultbusiness", TAX_NO + "||1|1|1");
        String out = Scenarios.run("{\"data\": {" + CARD + "}, \"plugin\": \"kd.imc.bdm.formplugin.alleinvoice.EInvoiceAccountImportPlugin\","
                + " \"form\": \"bdm_einvoice_account\", \"import\": \"" + file + "\"}");
        // Only row 2 fails: a default for channel 1 and business 1 clashes with row 101.
        assertTrue(out.contains("import row 2 failed: 同一通道类型+适用业务仅支持配置一个默认账号。"), out);
    }
}
