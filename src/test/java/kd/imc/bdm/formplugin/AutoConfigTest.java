package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The automated configuration page (AutoConfigFormPlugin), played on autoissue/auto-config.json:
 * a production environment with one stored company (an e-tax channel saved) bound to org 100.
 */
class AutoConfigTest {

    private static String run(String patch) {
        return OrgEditTest.run("/autoissue/auto-config.json", patch);
    }

    @Test
    void loadFillsTheCompaniesAndLocksTheEnvironment() {
        String out = run("{}");
        assertTrue(out.contains("value company_tax_no[0] = 91440300MA5EXAMP11"), out);
        assertTrue(out.contains("value related_main_org[0] = #100"), out);
        assertTrue(out.contains("value check_channel[0] = 1\nenabled false: is_pro_env,enable_host,host_address\nmodel: {is_pro_env=true, enable_host=false"), out);
        String empty = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]}}");
        assertFalse(empty.contains("row added company"), empty);
        assertFalse(empty.contains("enabled false"), empty);
    }

    @Test
    void environmentChangesAreSaved() {
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]},"
                + " \"steps\": [{\"set\": {\"is_pro_env\": false}}, {\"set\": {\"host_address\": \"10.0.0.8:3128\"}}]}");
        assertTrue(out.contains("value is_pro_env = false\nsaved invsm_param_configuration 1 {id=1, config_type=bdm_auto_config, config_key=is_pro_env, config_value=0}"), out);
        assertTrue(out.contains("saved invsm_param_configuration 3 {id=3, config_type=bdm_auto_config, config_key=host_address, config_value=10.0.0.8:3128}"), out);
    }

    @Test
    void companyLookUpRefusesStoredOrRepeatedTaxNumbersAndRunsIntoTheRefusedContractService() {
        String out = run("{\"steps\": [{\"add\": \"company\"},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 1, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP11\"}},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP99\"}},"
                + " {\"set\": {\"entry\": \"company\", \"row\": 1, \"field\": \"company_tax_no\", \"value\": \"91440300MA5EXAMP22\"}}]}");
        assertTrue(out.contains("value company_tax_no[1] = \ntip: 不能填入相同的税号"), out);
        assertTrue(out.contains("value company_tax_no[0] = 91440300MA5EXAMP11\nerror: 获取企业信息失败，请自行填写企业名称、地址电话等信息。\ntip: 当前税号的企业信息已入库，不允许直接修改税号"), out);
        assertTrue(out.contains("value company_tax_no[1] = 91440300MA5EXAMP22\nerror: 获取企业信息失败，请自行填写企业名称、地址电话等信息。\nmodel:"), out);
    }

    @Test
    void productLookUpRunsIntoTheRefusedContractService() {
        String out = run("{\"steps\": [{\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"contract_no\", \"value\": \"TRX-0001\"}}]}");
        assertTrue(out.contains("value contract_no[0] = TRX-0001\nerror: 获取产品信息失败\ntip: 未查询到相关的合同数据\nmodel:"), out);
        assertTrue(out.contains("sim_serialno=SIM-001, rim_serialno=RIM-001"), out);
    }

    @Test
    void channelPanelsShowTheStoredChannelsEachOnItsRow() {
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"channel_info\": ["
                + "{\"tax_channel\": \"1\", \"etax_role\": \"1\", \"etax_account\": \"13800000001\", \"etax_default_account\": true, \"etax_default_business\": \"3\"},"
                + "{\"tax_channel\": \"1\", \"etax_role\": \"2\", \"etax_account\": \"13800000002\"}]}]},"
                + " \"steps\": [{\"op\": \"channel_config\"}]}");
        assertTrue(out.contains("visible true: etax_channel_flex"), out);
        assertTrue(out.contains("etax_channel=[{channel_tax_no=91440300MA5EXAMP11, etax_role=1, etax_account=13800000001, etax_password=, etax_default_account=true, etax_default_business=3},"
                + " {channel_tax_no=91440300MA5EXAMP11, etax_role=2, etax_account=13800000002, etax_password=, etax_default_account=false, etax_default_business=3}]"), out);
    }

    @Test
    void channelPanelsNeedAProductAndTheTestEnvironmentNeedsNoETaxPanel() {
        String out = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"contain_rim\": false, \"contain_sim\": false}]},"
                + " \"steps\": [{\"op\": \"channel_config\"}, {\"set\": {\"entry\": \"company\", \"row\": 0, \"field\": \"contain_sim\", \"value\": true}},"
                + " {\"set\": {\"is_pro_env\": false}}, {\"op\": \"channel_config\"}]}");
        assertTrue(out.contains("tip: 需要先开启含收票产品/含开票产品开关"), out);
        assertTrue(out.contains("tip: 测试环境的电子税局通道无需配置"), out);
        assertFalse(out.contains("visible true"), out);
    }

    @Test
    void channelRowsTakeTheTaxNumberAndTheLastETaxRowStays() {
        String out = run("{\"steps\": [{\"op\": \"channel_config\"}, {\"op\": \"del_tax_channel\"}, {\"op\": \"newentry_tax_channel\"},"
                + " {\"op\": \"del_tax_channel\"}, {\"op\": \"save_leqi_self\"}]}");
        assertTrue(out.contains("tip: 请至少保存一条电子税局通道\noperation del_tax_channel cancelled"), out);
        assertTrue(out.contains("row added etax_channel[1]\nvalue channel_tax_no[1] = 91440300MA5EXAMP11"), out);
        assertTrue(out.contains("row deleted etax_channel[0]"), out);
        assertTrue(out.contains("tip: 请至少保存一条乐企自用通道\noperation save_leqi_self cancelled"), out);
    }
}
