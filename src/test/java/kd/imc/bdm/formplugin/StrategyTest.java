/*
 * Exercises the issuing-strategy list and detail plugins through Scenarios.run over an org tree
 * 100 → 101 → 102 plus a separate org 200. The helpers list and detail build the scenario JSON by
 * concatenation and fix the plugin and form; detail also seeds user 7. Assertions read the
 * recorded lines in order, including generated ids and numbers matched by regex.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Issuing strategies: the strategy list and the strategy detail form.
 */
class StrategyTest {

    /**
     * 101 is a child of 100 and 102 is a child of 101, while 200 stands alone. The list filters by
     * the login org's subtree, so org 101 sees 101 and 102.
     */
    private static final String ORGS = "\"bdm_org\": [{\"id\": 100, \"name\": \"总部\"}, {\"id\": 101, \"name\": \"分部\", \"parent\": 100},"
            + " {\"id\": 102, \"parent\": 101}, {\"id\": 200}]";

    /**
     * user and steps are raw JSON. data follows ORGS after a comma, so it must be a non-empty
     * fragment.
     */
    private static String list(String user, String data, String steps) {
        return Scenarios.run("{\"user\": " + user + ", \"data\": {" + ORGS + ", " + data + "},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.issuesetting.DrawerStrategyListPlugin\", \"form\": \"bdm_drawer_strategy\","
                + " \"steps\": " + steps + "}");
    }

    @Test
    void listOpenMigratesOrgsAndShowsLoginOrgSubtree() {
        // Opening migrates strategies. Strategy 1, which has only orgid 102, gains item and orgs
        // rows for 102 and a generated number. Strategy 3 gains an orgs row copied from its item.
        // Strategy 2 already has both and is not saved. A copyOrgsField config row records the
        // migration, and the list then shows login org 101's subtree, which is strategy 1.
        String out = list("{\"id\": 1, \"org\": 101}", "\"bdm_drawer_strategy\": [{\"id\": 1, \"number\": \"S1\", \"orgid\": 102},"
                + " {\"id\": 2, \"item\": [{\"useorg\": 100}], \"orgs\": [{\"fbasedataid\": 100}]}, {\"id\": 3, \"item\": [{\"useorg\": 200}]}]", "[]");
        assertTrue(out.matches("(?s)visible false: exit\nsaved bdm_drawer_strategy 1 \\{number=No\\d{14}, .*item=\\[\\{useorg=102, id=\\d+}], orgs=\\[], id=1}\n.*"), out);
        assertTrue(out.contains("orgid=102, item=[{useorg=102, id=100001}], orgs=[{fbasedataid=102, id=100002}], id=1}"), out);
        assertTrue(out.contains("item=[{useorg=200, id=900000003}], orgs=[{fbasedataid=200, id=100003}], id=3}"), out);
        assertFalse(out.contains("saved bdm_drawer_strategy 2 "), out);
        // The config row marks the migration as done.
        assertTrue(out.contains("saved new invsm_param_configuration 100004 {config_type=copyOrgsField, config_key=copyOrgsField, config_value=copyOrgsField"), out);
        assertTrue(out.endsWith("list rows of bdm_drawer_strategy: [1] filter [item.useorg in [101, 102]]"), out);
    }

    @Test
    void listToolbarChecksPermissionAndSelectionAndOpensDetail() {
        // This config row is already present, so no migration runs and the list loads directly.
        String strategies = "\"invsm_param_configuration\": [{\"id\": 9, \"config_type\": \"copyOrgsField\", \"config_key\": \"copyOrgsField\", \"config_value\": \"x\"}],"
                + " \"bdm_drawer_strategy\": [{\"id\": 1, \"item\": [{\"useorg\": 100}]}, {\"id\": 2, \"item\": [{\"useorg\": 101}]}]";
        // new opens an empty detail. Copy with no selection and edit with two rows selected are
        // refused. Copy passes strategyPk, while edit and the number link pass id. Closing the
        // detail reloads the list.
        String out = list("{\"id\": 1, \"org\": 100}", strategies, "[{\"item\": \"new\"}, {\"item\": \"copy\"}, {\"select\": [1, 2]}, {\"item\": \"edit\"},"
                + " {\"select\": [2]}, {\"item\": \"copy\"}, {\"item\": \"edit\"}, {\"link\": \"number\"}, {\"close\": {}}]");
        assertTrue(out.contains("list rows of bdm_drawer_strategy: [1, 2] filter [item.useorg in [100, 101, 102]]\n"
                + "form shown: bdm_strategy_detail MainNewTabPage\nerror: 请选择数据。\nerror: 一次只能选择一条数据。\n"
                + "form shown: bdm_strategy_detail MainNewTabPage params {strategyPk=2}\n"
                + "form shown: bdm_strategy_detail \"策略详情\" MainNewTabPage params {id=2}\n"
                + "form closed: bdm_strategy_detail\nlist rows of bdm_drawer_strategy: [1, 2]"), out);
        // A user holding only the delete permission is refused new and copy with the same
        // add-permission message.
        String denied = list("{\"id\": 2, \"org\": 100, \"perms\": [\"bdm_drawer_strategy/delete\"]}", strategies,
                "[{\"item\": \"new\"}, {\"select\": [2]}, {\"item\": \"copy\"}, {\"item\": \"delete\"}]");
        assertTrue(denied.endsWith("]\nerror: 无“新增”权限，请联系管理员。\nerror: 无“新增”权限，请联系管理员。"), denied);
    }

    private static String detail(String user, String data, String params, String steps) {
        // Seeds bos_user 7 so that the creator and the appointed drawer resolve to a name.
        return Scenarios.run("{\"user\": " + user + ", \"data\": {" + ORGS + ", \"bos_user\": [{\"id\": 7, \"name\": \"张三\"}], " + data + "},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.issuesetting.StrategyDetailPlugin\", \"form\": \"bdm_strategy_detail\","
                + " \"params\": " + params + ", \"steps\": " + steps + "}");
    }

    /**
     * Strategy 1 belongs to org 101 at priority 1, with a stored filter and drawer order 2,1,0.
     * Strategy 2, on org 100 with number S2, is used for clash checks.
     */
    private static final String STORED = "\"bdm_drawer_strategy\": [{\"id\": 1, \"number\": \"S1\", \"name\": \"旧策略\", \"creator\": 7, \"priority\": 1,"
            + " \"drawerstrategy\": \"2,1,0\", \"drawer\": \"王五\", \"payeeid\": 7, \"payee\": \"张三\","
            + " \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyername\\\",\\\"value\\\":\\\"A\\\"}]}\","
            + " \"item\": [{\"useorg\": 101}], \"orgs\": [{\"fbasedataid\": 101}]}, {\"id\": 2, \"number\": \"S2\", \"item\": [{\"useorg\": 100}]}]";

    @Test
    void newStrategyIsCheckedThenSavedWithItsOrgsAndFilter() {
        // Saving with no name gives a tip. Once the fields are filled, priority 1 clashes with
        // strategy 1 on org 101, and priority 12 falls outside 0 to 9. Priority 2 with a filter
        // saves: drawer strategy 1 comes first with the others appended as 1,2,0, and each org is
        // stored as both an item row and an orgs row.
        String out = detail("{\"id\": 7, \"org\": 100}", STORED, "{}", "[{\"item\": \"save\"}, {\"set\": {\"name\": \"策略A\", \"orgs\": [100, 101],"
                + " \"priority\": 1, \"drawerstrategy\": \"1\", \"appointdrawer\": 7, \"payee\": \"2\", \"payeeedit\": \"李四\", \"reviewer\": \"0\"}},"
                + " {\"item\": \"save\"}, {\"set\": {\"priority\": 12}}, {\"item\": \"save\"}, {\"set\": {\"priority\": 2}},"
                + " {\"filter\": {\"filtercontrol\": {\"filterRow\": [{\"fieldName\": \"buyername\", \"compareType\": \"67\", \"value\": \"A\"}]}}},"
                + " {\"item\": \"save\"}, {\"item\": \"exit\"}]");
        assertTrue(out.matches("(?s)value number = No\\d{14}\nvalue creator = #7\nenabled false: number,creator\n.*"), out);
        assertTrue(out.contains("tip: 策略名称必填"), out);
        assertTrue(out.contains("error: 组织“分部”已经存在优先级为“1”的开票人策略"), out);
        assertTrue(out.contains("优先级必须为0到9之间的整数。"), out);
        assertTrue(out.contains("priority=2, drawerstrategy=1,2,0, DRAWERID=7, drawer=张三, payeeid=null, payee=李四, reviewerid=0, reviewer=,"
                + " filter_tag={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"buyername\",\"value\":\"A\"}]}, orgid=0,"
                + " item=[{useorg=100, id=100002}, {useorg=101, id=100003}], orgs=[{fbasedataid=100, id=100004}, {fbasedataid=101, id=100005}]"), out);
        // The new pk is set before the success message, and exit then closes the view.
        assertTrue(out.contains("value pk = 100001\nsuccess: 保存成功\nview closed"), out);
    }

    @Test
    void storedStrategyLoadsForEditOrCopy() {
        // A user with only the new permission loads strategy 1 for edit but is refused the save.
        // The stored order 2,1,0 shows its first entry, 2, and payee 1 shows appointed payee 7.
        String edit = detail("{\"id\": 8, \"org\": 100, \"perms\": [\"bdm_drawer_strategy/new\"]}", STORED, "{\"id\": 1}",
                "[{\"set\": {\"name\": \"新名称\"}}, {\"item\": \"save\"}]");
        assertTrue(edit.contains("value name = 旧策略\nvalue number = S1\nvalue orgs = [#101]\nvalue priority = 1\nvalue pk = 1\n"
                + "value drawerstrategy = 2\nvalue draweredit = 王五\nvalue payee = 1\nvalue appointpayee = #7\nvalue payeeedit = 张三\nvalue reviewer = 0\n"), edit);
        assertTrue(edit.contains("filter grid set {\"filterRow\":[{\"fieldName\":\"buyername\",\"value\":\"A\"}]}: filtercontrol"), edit);
        assertTrue(edit.contains("error: 无“修改”权限，请联系管理员。"), edit);
        // rows seeded without ids are stored rows with ids: the save deletes them by id (it failed)
        String saved = detail("{\"id\": 8, \"org\": 100}", STORED, "{\"id\": 1}", "[{\"set\": {\"name\": \"新名称\"}}, {\"item\": \"save\"}]");
        assertTrue(saved.contains("saved bdm_drawer_strategy 1 {number=S1, name=新名称, creator=7,"), saved);
        // strategyPk means copy: stored values load, but the creator becomes user 8, a fresh
        // number is generated, and the model pk stays 0.
        String copy = detail("{\"id\": 8, \"org\": 100}", STORED, "{\"strategyPk\": 1}", "[]");
        assertTrue(copy.matches("(?s)value creator = #7\nvalue creator = #8\nvalue number = No\\d{14}\nvalue orgs = \\[#101]\nvalue priority = 1\nvalue drawerstrategy = 2\n.*"), copy);
        assertTrue(copy.contains("model: {pk=0, name=, "), copy);
    }

    @Test
    void editedNumberIsCheckedAgainstTheOtherStrategiesOnly() {
        // Changing the number to S2, which strategy 2 holds, is refused with a tip. S9 is free, so
        // that save goes through, and S2 never reaches storage.
        String out = detail("{\"id\": 8, \"org\": 100}", STORED, "{\"id\": 1}", "[{\"set\": {\"number\": \"S2\", \"orgs\": [100]}}, {\"item\": \"save\"},"
                + " {\"set\": {\"number\": \"S9\", \"orgs\": [101]}}, {\"item\": \"save\"}]");
        assertTrue(out.contains("tip: 当前方案编码已存在。"), out);
        assertTrue(out.contains("saved bdm_drawer_strategy 1 {number=S9, name=旧策略,"), out);
        assertFalse(out.contains("number=S2, name=旧策略"), out);
    }
}
