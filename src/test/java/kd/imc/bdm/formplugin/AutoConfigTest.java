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
}
