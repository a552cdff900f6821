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
        assertTrue(out.endsWith("enabled false: is_pro_env,enable_host,host_address\nmodel: {is_pro_env=true, enable_host=false, host_address=, company=[{company_tax_no=91440300MA5EXAMP11, company_name=示例科技有限公司, contract_no=HT-2024-001, contain_sim=true, contain_rim=true, bank_account=示例银行深圳分行 6222000011112222, tel_address=深圳市示例区示例路1号 0755-12345678, business_qualification=0, business_nature=1, belong_tanent=示例租户, belong_tanent_no=T001, contract_tanent_no=, client_id=cid-1, client_secret=secret-1, encrypt_key=0123456789abcdef, sim_serialno=SIM-001, rim_serialno=RIM-001, tax_city={id=44, name=广东, number=44}, related_main_org={number=ORG100, name=示例科技, epinfo=null, parentname=, enterprisemainorg=0, defaultdev=, defaultterminal=, devlist_tag=, alleaccount=null, orgbasedatafield=null, id=100}, einvoice_channel=1, rim_select_channel=1, rim_collect_channel=1, account_channel=1, check_channel=1, tobaccostartdate=null, tobaccoenddate=null}], etax_channel=[], leqi_self=[], leqi_conn=[]}"), out);
        String empty = run("{\"data\": {\"bdm_auto_config\": [{\"id\": 11, \"tax_no\": \"\"}]}}");
        assertFalse(empty.contains("row added company"), empty);
        assertFalse(empty.contains("enabled false"), empty);
    }
}
