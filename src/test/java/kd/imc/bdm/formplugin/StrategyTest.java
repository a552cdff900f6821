package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Issuing strategies: the strategy list and the strategy detail form.
 */
class StrategyTest {

    private static final String ORGS = "\"bdm_org\": [{\"id\": 100, \"name\": \"总部\"}, {\"id\": 101, \"name\": \"分部\", \"parent\": 100},"
            + " {\"id\": 102, \"parent\": 101}, {\"id\": 200}]";

    private static String list(String user, String data, String steps) {
        return Scenarios.run("{\"user\": " + user + ", \"data\": {" + ORGS + ", " + data + "},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.issuesetting.DrawerStrategyListPlugin\", \"form\": \"bdm_drawer_strategy\","
                + " \"steps\": " + steps + "}");
    }

    @Test
    void listOpenMigratesOrgsAndShowsLoginOrgSubtree() {
        String out = list("{\"id\": 1, \"org\": 101}", "\"bdm_drawer_strategy\": [{\"id\": 1, \"number\": \"S1\", \"orgid\": 102},"
                + " {\"id\": 2, \"item\": [{\"useorg\": 100}], \"orgs\": [{\"fbasedataid\": 100}]}, {\"id\": 3, \"item\": [{\"useorg\": 200}]}]", "[]");
        assertTrue(out.matches("(?s)visible false: exit\nsaved bdm_drawer_strategy 1 \\{number=No\\d{14}, .*item=\\[\\{useorg=102, id=\\d+}], orgs=\\[], id=1}\n.*"), out);
        assertTrue(out.contains("orgid=102, item=[{useorg=102, id=100001}], orgs=[{fbasedataid=102, id=100002}], id=1}"), out);
        assertTrue(out.contains("item=[{useorg=200, id=100003}], orgs=[{fbasedataid=200, id=100004}], id=3}"), out);
        assertFalse(out.contains("saved bdm_drawer_strategy 2 "), out);
        assertTrue(out.contains("saved new invsm_param_configuration 100005 {config_type=copyOrgsField, config_key=copyOrgsField, config_value=copyOrgsField"), out);
        assertTrue(out.endsWith("list rows of bdm_drawer_strategy: [1] filter [item.useorg in [101, 102]]"), out);
    }

    @Test
    void listToolbarChecksPermissionAndSelectionAndOpensDetail() {
        String strategies = "\"invsm_param_configuration\": [{\"id\": 9, \"config_type\": \"copyOrgsField\", \"config_key\": \"copyOrgsField\", \"config_value\": \"x\"}],"
                + " \"bdm_drawer_strategy\": [{\"id\": 1, \"item\": [{\"useorg\": 100}]}, {\"id\": 2, \"item\": [{\"useorg\": 101}]}]";
        String out = list("{\"id\": 1, \"org\": 100}", strategies, "[{\"item\": \"new\"}, {\"item\": \"copy\"}, {\"select\": [1, 2]}, {\"item\": \"edit\"},"
                + " {\"select\": [2]}, {\"item\": \"copy\"}, {\"item\": \"edit\"}, {\"link\": \"number\"}, {\"close\": {}}]");
        assertTrue(out.contains("list rows of bdm_drawer_strategy: [1, 2] filter [item.useorg in [100, 101, 102]]\n"
                + "form shown: bdm_strategy_detail MainNewTabPage\nerror: 请选择数据。\nerror: 一次只能选择一条数据。\n"
                + "form shown: bdm_strategy_detail MainNewTabPage params {strategyPk=2}\n"
                + "form shown: bdm_strategy_detail \"策略详情\" MainNewTabPage params {id=2}\n"
                + "form closed: bdm_strategy_detail\noperation invoked: refresh"), out);
        String denied = list("{\"id\": 2, \"org\": 100, \"perms\": [\"bdm_drawer_strategy/delete\"]}", strategies,
                "[{\"item\": \"new\"}, {\"select\": [2]}, {\"item\": \"copy\"}, {\"item\": \"delete\"}]");
        assertTrue(denied.endsWith("]\nerror: 无“新增”权限，请联系管理员。\nerror: 无“新增”权限，请联系管理员。"), denied);
    }
}
