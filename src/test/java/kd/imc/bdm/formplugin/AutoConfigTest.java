/*
 * Drives the automated configuration page through scripted scenarios and checks the text
 * transcript each run returns. Every test passes a JSON patch to run, which replays it over the
 * auto-config fixture through OrgEditTest.run. The patch's data block gives stored records by id,
 * such as record 11 with a blank tax number, and its steps list (set, add, focus, op, item,
 * answer, close) is applied in order. Assertions look for exact transcript fragments: value
 * changes, saved or deleted records, tips, errors and the closing model dump. Fragments joined
 * with newlines also fix the order in which the page must act.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The automated configuration page (AutoConfigFormPlugin), played on autoissue/auto-config.json:
 * a production environment with one stored company (an e-tax channel saved) bound to org 100.
 */
class AutoConfigTest {

    /**
     * Every scenario here uses the same fixture path, so tests differ only in the patch; "{}"
     * replays the fixture as stored.
     */
    private static String run(String patch) {
        return OrgEditTest.run("/autoissue/auto-config.json", patch);
    }

    @Test
    void loadFillsTheCompaniesAndLocksTheEnvironment() {
        // An empty patch only loads the page: the stored company fills grid row 0 with its tax
        // number, its org reference (written #100) and its channel flag.
        String out = run("{}");
        assertTrue(out.contains("value company_tax_no[0] = 91440300MA5EXAMP11"), out);
        assertTrue(out.contains("value related_main_org[0] = #100"), out);
        // One contains over several newline-joined lines also checks order: the channel value
        // comes first, then production locks the environment fields, then the model dump shows
        // production on and the host off.
        assertTrue(out.contains("value check_channel[0] = 1\nenabled false: is_pro_env,enable_host,host_address\nmodel: {is_pro_env=true, enable_host=false"), out);
        // Parameter records 2 and 3 turn the host on and give its address, and a second company
        // record 12 bound to org 200 is added, so the model must hold both companies in stored
        // order.
        String two = run("{\"data\": {\"invsm_param_configuration\": [{\"id\": 2, \"config_value\": \"1\"}, {\"id\": 3, \"config_value\": \"127.0.0.1:3128\"}],"
                + " \"bdm_auto_config\": [{\"id\": 12, \"tax_no\": \"91440300MA5EXAMP22\", \"related_main_org\": 200}]}}");
        assertTrue(two.contains("model: {is_pro_env=true, enable_host=true, host_address=127.0.0.1:3128, company=[{company_tax_no=91440300MA5EXAMP11,"), two);
        // Loading on its own writes nothing, so no "saved" line may appear.
        assertTrue(two.contains("company_tax_no=91440300MA5EXAMP22,") && !two.contains("saved"), two);
        // When the only company has a blank tax number, no company row is added and the
        // environment fields are not disabled.
        String empty = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]}}");
        assertFalse(empty.contains("row added company"), empty);
        assertFalse(empty.contains("enabled false"), empty);
    }

    @Test
    void environmentChangesAreSaved() {
        // The blank company keeps the environment fields editable, which lets the two set steps
        // reach is_pro_env and host_address.
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]},"
                + " \"steps\": [{\"set\": {\"is_pro_env\": false}}, {\"set\": {\"host_address\": \"127.0.0.1:3128\"}}]}");
        // Each edit is written at once as its own parameter record: switching production off
        // stores config_value 0 in record 1 under key is_pro_env, directly after the value change.
        assertTrue(out.contains("value is_pro_env = false\nsaved invsm_param_configuration 1 {id=1, config_type=bdm_auto_config, config_key=is_pro_env, config_value=0}"), out);
        // The host address goes to record 3 under key host_address, the record that the load test
        // reads it back from.
        assertTrue(out.contains("saved invsm_param_configuration 3 {id=3, config_type=bdm_auto_config, config_key=host_address, config_value=127.0.0.1:3128}"), out);
    }

    @Test
    void companyLookUpRefusesStoredOrRepeatedTaxNumbersAndRunsIntoTheRefusedContractService() {
        // Steps: add row 1, give it row 0's stored number, give row 0 a new number, then give row
        // 1 another unused number.
        String out = run("{\"steps\": [{\"add\": \"company\"},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 1, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP11\"}},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP99\"}},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 1, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP22\"}}]}");
        // Row 1 copying row 0's number is cleared back to empty, and the duplicate tip follows.
        assertTrue(out.contains("value company_tax_no[1] = \ntip: 不能填入相同的税号"), out);
        // Row 0 is put back to its stored number: the lookup error comes first, then the tip that
        // a stored company's tax number can't be changed.
        assertTrue(out.contains("value company_tax_no[0] = 91440300MA5EXAMP11\nerror: 获取企业信息失败，请自行填写企业名称、地址电话等信息。\ntip: 当前税号的企业信息已入库，不允许直接修改税号"), out);
        // An unused number stays; the company lookup is refused, so only its error follows and
        // nothing else is filled before the model dump.
        assertTrue(out.contains("value company_tax_no[1] = 91440300MA5EXAMP22\nerror: 获取企业信息失败，请自行填写企业名称、地址电话等信息。\nmodel:"), out);
    }

    @Test
    void productLookUpRunsIntoTheRefusedContractService() {
        // A contract number on row 0 triggers the product lookup against the same refused service.
        String out = run("{\"steps\": [{\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"contract_no\", \"value\": \"TRX-0001\"}}]}");
        // The fetch error is followed by the tip that no contract data was found, and nothing
        // comes between them and the model dump.
        assertTrue(out.contains("value contract_no[0] = TRX-0001\nerror: 获取产品信息失败\ntip: 未查询到相关的合同数据\nmodel:"), out);
        // The row's stored SIM and RIM serial numbers survive the failed lookup unchanged.
        assertTrue(out.contains("sim_serialno=SIM-001, rim_serialno=RIM-001"), out);
    }

    @Test
    void channelPanelsShowTheStoredChannelsEachOnItsRow() {
        // Company 11 stores two e-tax channels (tax_channel 1) with roles 1 and 2; only the first
        // names a default account and business.
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"channel_info\": ["
                + "{\"tax_channel\": \"1\", \"etax_role\": \"1\", \"etax_account\": \"13800000001\", \"etax_default_account\": true, \"etax_default_business\": \"3\"},"
                + "{\"tax_channel\": \"1\", \"etax_role\": \"2\", \"etax_account\": \"13800000002\"}]}]},"
                + " \"steps\": [{\"op\": \"channel_config\"}]}");
        // The channel_config op opens the e-tax panel for the company row.
        assertTrue(out.contains("visible true: etax_channel_flex"), out);
        // Each stored channel becomes one etax_channel row carrying the company's tax number. The
        // password shows empty, and the second entry, which stored no default flag or business,
        // shows false and 3.
        assertTrue(out.contains("etax_channel=[{channel_tax_no=91440300MA5EXAMP11, etax_role=1, etax_account=13800000001, etax_password=, etax_default_account=true, etax_default_business=3},"
                + " {channel_tax_no=91440300MA5EXAMP11, etax_role=2, etax_account=13800000002, etax_password=, etax_default_account=false, etax_default_business=3}]"), out);
    }

    @Test
    void channelPanelsNeedAProductAndTheTestEnvironmentNeedsNoETaxPanel() {
        // Both product switches are off on company 11. Steps: open channels (refused), switch SIM
        // on, switch production off, and open channels again, which is refused for the test
        // environment.
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"contain_rim\": false, \"contain_sim\": false}]},"
                + " \"steps\": [{\"op\": \"channel_config\"}, {\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"contain_sim\", \"value\": true}},"
                + " {\"set\": {\"is_pro_env\": false}}, {\"op\": \"channel_config\"}]}");
        assertTrue(out.contains("tip: 需要先开启含收票产品/含开票产品开关"), out);
        assertTrue(out.contains("tip: 测试环境的电子税局通道无需配置"), out);
        // Neither attempt makes any panel visible.
        assertFalse(out.contains("visible true"), out);
    }

    @Test
    void channelRowsTakeTheTaxNumberAndTheLastETaxRowStays() {
        // Steps: open channels, delete, add a row, delete, then save the self-use channel.
        String out = run("{\"steps\": [{\"op\": \"channel_config\"}, {\"op\": \"del_tax_channel\"}, {\"op\": \"newentry_tax_channel\"},"
                + " {\"op\": \"del_tax_channel\"}, {\"op\": \"save_leqi_self\"}]}");
        // With only the fixture's single e-tax row, deleting it is refused with the at-least-one
        // tip and the operation is cancelled.
        assertTrue(out.contains("tip: 请至少保存一条电子税局通道\noperation del_tax_channel cancelled"), out);
        // A newly added channel row is filled at once with the company's tax number.
        assertTrue(out.contains("row added etax_channel[1]\nvalue channel_tax_no[1] = 91440300MA5EXAMP11"), out);
        // Once two rows exist the delete goes through and row 0 is removed.
        assertTrue(out.contains("row deleted etax_channel[0]"), out);
        // Saving the self-use channel with no such row is cancelled with its own at-least-one tip.
        assertTrue(out.contains("tip: 请至少保存一条乐企自用通道\noperation save_leqi_self cancelled"), out);
    }

    @Test
    void savingAChannelReplacesThatChannelOfTheCompanyAndNeedsATaxNumber() {
        // Steps: edit the e-tax account on row 0 and save it, then add a company row, focus it
        // while it has no tax number, and save again.
        String out = run("{\"steps\": [{\"op\": \"channel_config\"},"
                + " {\"set\": {\"entry\": \"etax_channel\", \"row\": 0, \"field\": \"etax_account\", \"value\": \"13800000009\"}}, {\"op\": \"save_etax\"},"
                + " {\"add\": \"company\"}, {\"focus\": {\"entry\": \"company\", \"row\": 1}}, {\"op\": \"save_etax\"}]}");
        // Saving a channel first saves parameter records 1 to 3, then company record 11.
        assertTrue(out.contains("operation save on invsm_param_configuration: success, done [1, 2, 3]\nsaved bdm_auto_config 11 "), out);
        // The edited account replaces the stored e-tax entry, and the stored password pw-1 is
        // carried into it even though the panel showed it empty.
        assertTrue(out.contains("channel_info=[{tax_channel=1, etax_role=1, etax_account=13800000009, etax_password=pw-1, etax_default_account=true, etax_default_business=3,"), out);
        // The company save succeeds for record 11 before the success message.
        assertTrue(out.contains("operation save on bdm_auto_config: success, done [11]\nsuccess: 通道保存成功"), out);
        // On the blank row the operation reports success with a null id, and the page then asks
        // for a tax number instead of saving.
        assertTrue(out.contains("operation save_etax on bdm_auto_config: success, done [null]\ntip: 请先输入税号信息"), out);
    }

    @Test
    void savingCompaniesStopsAtARowWithoutTaxNumber() {
        // Steps: save the toolbar, add a blank company row, save again.
        String out = run("{\"steps\": [{\"item\": \"save\"}, {\"add\": \"company\"}, {\"item\": \"save\"}]}");
        // The first save writes company 11.
        assertTrue(out.contains("saved bdm_auto_config 11 "), out);
        // The second save stops right after the blank row was added: the empty-tax-number error is
        // the last thing before the model dump.
        assertTrue(out.contains("success: 保存企业信息成功\nrow added company[1]\nerror: 税号不能为空\nmodel:"), out);
    }

    @Test
    void deletingACompanyRowDeletesItsStoredRecord() {
        String out = run("{\"steps\": [{\"op\": \"deleteentry\"}]}");
        // Order is checked: record 11 is deleted and the three channel panels hidden before the
        // operation completes, and the grid row is removed last.
        assertTrue(out.contains("deleted bdm_auto_config 11\nvisible false: etax_channel_flex,leqi_self_flex,leqi_conn_flex\n"
                + "operation deleteentry on bdm_auto_config: success, done [null]\nrow deleted company[0]"), out);
    }

    @Test
    void cancellingCompaniesNotYetInitialisedDeletesThemFromStoreAndGridEvenWithNoneSelected() {
        // The first cancel runs with no row focused (row -1); the second runs on a freshly added
        // unsaved row.
        String out = run("{\"steps\": [{\"focus\": {\"entry\": \"company\", \"row\": -1}}, {\"op\": \"cancel_config\"},"
                + " {\"add\": \"company\"}, {\"focus\": {\"entry\": \"company\", \"row\": 0}}, {\"op\": \"cancel_config\"}]}");
        // Even with nothing focused, the uninitialised company is removed from the grid and then
        // from store.
        assertTrue(out.contains("row deleted company[0]\ndeleted bdm_auto_config 11\n"), out);
        // The deletion is done and announced before the operation is reported cancelled. The blank
        // added row has no tax number, so the second cancel finds nothing to delete.
        assertTrue(out.contains("success: 删除成功\noperation cancel_config cancelled\nrow added company[0]\ntip: 没有可删除的税号"), out);
    }

    @Test
    void cancellingAnInitialisedCompanyUnbindsAndDeletesItsSetUpAfterTheConfirm() {
        // Company 11 is initialised and linked to enterprise 501, org 100, enterprise info 601,
        // invoice setting 701, account 801, permission 901 and product parameter 22. Steps:
        // cancel, answer No, cancel, answer Yes.
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"is_inited\": true}],"
                + " \"bdm_enterprise_baseinfo\": [{\"id\": 501, \"number\": \"91440300MA5EXAMP11\", \"name\": \"示例科技有限公司\", \"org\": 100}],"
                + " \"bdm_org\": [{\"id\": 100, \"epinfo\": 501, \"enterprisemainorg\": \"1\"}],"
                + " \"bdm_enterprise_info\": [{\"id\": 601, \"epinfo\": 501}], \"sim_invoice_setting\": [{\"id\": 701, \"taxno\": \"91440300MA5EXAMP11\"}],"
                + " \"bdm_einvoice_account\": [{\"id\": 801, \"taxno\": \"91440300MA5EXAMP11\", \"epinfo\": 501}],"
                + " \"bdm_invoice_permission\": [{\"id\": 901, \"epinfo\": 501, \"servergroup\": \"0\", \"authstate\": \"0\"}],"
                + " \"invsm_param_configuration\": [{\"id\": 22, \"config_type\": \"bdm_issue_product\", \"config_key\": \"product_num\", \"config_value\": \"SIM-001\"}]},"
                + " \"steps\": [{\"op\": \"cancel_config\"}, {\"answer\": \"No\"}, {\"op\": \"cancel_config\"}, {\"answer\": \"Yes\"}]}");
        // An initialised company needs a YesNo confirmation. Answering No cancels with nothing
        // deleted, and the next attempt asks again.
        assertTrue(out.contains("confirm YesNo: 列表中存在已初始化的企业，删除将清除选中企业的企业信息绑定、许可授权、税局/乐企通道及相关全局配置（不含发票云授权配置），且许可授权取消后60天内不可重新授权，确认继续？\n"
                + "operation cancel_config cancelled\nconfirm YesNo"), out);
        // After Yes, account 801 is deleted first, then org 100 is saved again unbound.
        assertTrue(out.contains("operation cancel_config cancelled\ndeleted bdm_einvoice_account 801\nsaved bdm_org 100 {"), out);
        // Unbinding clears epinfo to null, empties parentname and sets enterprisemainorg to 0.
        assertTrue(out.contains("epinfo=null, parentname=, enterprisemainorg=0"), out);
        // The enterprise, its info and its invoice setting follow in that order.
        assertTrue(out.contains("deleted bdm_enterprise_baseinfo 501\ndeleted bdm_enterprise_info 601\ndeleted sim_invoice_setting 701\n"), out);
        // The product parameter and company record come last, before the grid row goes.
        assertTrue(out.contains("deleted invsm_param_configuration 22\ndeleted bdm_auto_config 11\nrow deleted company[0]\n"), out);
        assertTrue(out.contains("success: 删除成功"), out);
        // Permission record 901 is neither saved nor deleted anywhere in the run.
        assertFalse(out.contains("bdm_invoice_permission 901"), out);
    }

    @Test
    void initialisingSetsUpTheCompanyUpToTheLicenceAndContractChecks() {
        // Company 11 stores a receiving channel 3, e-invoice channel 2 and three channels: e-tax
        // (1), self-use (3) and connected (2).
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"rim_select_channel\": \"3\", \"einvoice_channel\": \"2\", \"channel_info\": ["
                + "{\"tax_channel\": \"1\", \"etax_account\": \"13800000001\", \"etax_default_account\": true, \"etax_default_business\": \"3\"},"
                + "{\"tax_channel\": \"3\", \"leqi_self_role\": \"1\", \"leqi_self_id\": \"LQ-1\", \"leqi_self_access_taxno\": \"91440300MA5EXAMP11\"},"
                + "{\"tax_channel\": \"2\", \"leqi_conn_user_id\": \"LU-1\", \"leqi_conn_access_id\": \"LA-1\"}]}]},"
                + " \"steps\": [{\"op\": \"init_config\"}]}");
        // Initialising writes the cloud client id into the global parameters.
        assertTrue(out.contains("config_key=dim_imc_config_fpy_clientid, config_value=cid-1"), out);
        assertTrue(out.contains("authtype=5, invoice_collect_channel=4, invoice_recorded_channel=4, isvoucher=2, check_type=1,"), out);
        // Org 100 is bound to the newly created enterprise record 100006 as a main org.
        assertTrue(out.contains("saved bdm_org 100 {number=ORG100, name=示例科技, epinfo=100006, parentname=, enterprisemainorg=1"), out);
        // permissions are created unauthorised; the licence count (unlicensed) lets none be granted
        assertTrue(out.contains("saved new bdm_invoice_permission 100010 {epinfo=100006, servergroup=0, authstate=0, id=100010}"), out);
        assertFalse(out.contains("authstate=1"), out);
        // The product number becomes a bdm_issue_product parameter.
        assertTrue(out.contains("config_type=bdm_issue_product, config_key=product_num, config_value=SIM-001"), out);
        // The e-tax channel becomes an account entry marked default with business 3, enabled,
        // login type 0.
        assertTrue(out.contains("entryentity=[{account=13800000001, accounttype=3, channeltype=1, isdefault=1, defaultbusiness=3, isenable=1, logintype=0"), out);
        // The self-use channel gets role 1, the new enterprise as access enterprise, its id and an
        // empty secret.
        assertTrue(out.contains("enterpriserole=1, accessepinfo=100006, leqiid=LQ-1, leqisecret=, leqiurl=https://lqpt.chinatax.gov.cn:8443/access/v2/invoke/"), out);
        // The connected channel is stored with issue channel 3 and its own access id.
        assertTrue(out.contains("issuechannel=3, enterpriserole=1, accessepinfo=100006, leqiid=LU-1, leqisecret=, leqiurl=https://lqpt.chinatax.gov.cn:8443/access/v2/invoke/, accessleqiid=LA-1"), out);
        // The company is then marked initialised.
        assertTrue(out.contains("is_inited=true"), out);
        // endsWith pins the success message as the last line before the final model dump, so
        // nothing is written after it.
        assertTrue(out.endsWith("success: 初始化成功\n" + out.substring(out.lastIndexOf("model:"))), out);
    }

    @Test
    void initialisingGivesEachCompanysAccountItsOwnCloudKeys() {
        // the second company's account took the first row's client id, secret and key
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 12, \"tax_no\": \"91440300MA5EXAMP22\", \"company_name\": \"示例贸易有限公司\","
                + " \"tel_address\": \"深圳市示例区示例路2号 0755-87654321\", \"bank_account\": \"示例银行深圳分行 6222000033334444\", \"related_main_org\": 200,"
                + " \"client_id\": \"cid-2\", \"client_secret\": \"secret-2\", \"encrypt_key\": \"key-2\"}]}, \"steps\": [{\"op\": \"init_config\"}]}");
        // Company 12's own keys cid-2, secret-2 and key-2 reach its account record, bound to
        // enterprise 100012.
        assertTrue(out.contains("{taxno=91440300MA5EXAMP22, epinfo=100012, cityname=null, clientid=cid-2, clientsecret=secret-2, encryptkey=key-2,"), out);
        assertTrue(out.contains("success: 初始化成功"), out);
    }

    @Test
    void initialisingFailsOnMissingCloudKeysOrABadTaxNumber() {
        // A blank client secret fails: the transaction is marked for rollback, the error shown,
        // then the rollback done.
        String keys = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"client_secret\": \"\"}]}, \"steps\": [{\"op\": \"init_config\"}]}");
        assertTrue(keys.contains("transaction marked for rollback\nerror: 未找到企业的clientSecret\ntransaction rolled back\nmodel:"), keys);
        // A 13-character tax number, against the fixture's 18, fails the length check the same
        // way.
        String taxNo = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"9144030012345\"}]}, \"steps\": [{\"op\": \"init_config\"}]}");
        assertTrue(taxNo.contains("transaction marked for rollback\nerror: 税号长度有误，请重新输入\ntransaction rolled back\nmodel:"), taxNo);
    }

    @Test
    void initialisingInTheTestEnvironmentSetsMockETaxAndTheSandbox() {
        // Parameter record 1 set to "0" puts the environment in test.
        String out = run("{\"data\": {\"invsm_param_configuration\": [{\"id\": 1, \"config_value\": \"0\"}]}, \"steps\": [{\"op\": \"init_config\"}]}");
        // In test the cloud address becomes the test-environment one.
        assertTrue(out.contains("config_value=https://api-dev.invoice-cloud.example/test"), out);
        // The company's tax number is marked for mock e-tax invoicing with value 1.
        assertTrue(out.contains("{config_type=all_ele_mock_invoice, config_key=91440300MA5EXAMP11, config_value=1,"), out);
        // The self-use channel address becomes the sandbox one.
        assertTrue(out.contains("config_value=https://lqpt.chinatax.gov.cn:8443/access/newsandbox/v2/invoke/"), out);
        // A bdm_lqpt flag with key sxcsbz is set to 1.
        assertTrue(out.contains("{config_type=bdm_lqpt, config_key=sxcsbz, config_value=1,"), out);
        assertTrue(out.contains("success: 初始化成功"), out);
    }

    @Test
    void importOpensTheImportAndExportTheListWhoseReturnStartsTheExport() {
        // Steps: import, export, close the list with no data, export again, close with export
        // true.
        String out = run("{\"parent\": \"bos_portal\", \"steps\": [{\"item\": \"import_excel\"}, {\"item\": \"export_excel\"},"
                + " {\"close\": {\"returnData\": null}}, {\"item\": \"export_excel\"}, {\"close\": {\"returnData\": {\"export\": true}}}]}");
        // Import opens the import form modally for bdm_auto_config. Each export opens the list
        // modally; only the close returning export true invokes exportlist.
        assertTrue(out.contains("form shown: bos_importstart Modal params {BillFormId=bdm_auto_config, ListName=}\n"
                + "form shown: bos_list Modal list bdm_auto_config\nform closed: bos_list\nform shown: bos_list Modal list bdm_auto_config\n"
                + "form closed: bos_list\noperation invoked: exportlist\nmodel:"), out);
        // With no company holding a tax number, export tips that there is nothing to export and
        // opens no form.
        String none = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]}, \"steps\": [{\"item\": \"export_excel\"}]}");
        assertTrue(none.contains("tip: 无可导出的数据\nmodel:"), none);
    }
}
