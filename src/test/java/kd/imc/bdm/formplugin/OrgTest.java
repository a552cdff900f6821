/*
 * Tests for the org list plugin and the device-to-org tree plugin, each driven through
 * Scenarios.run with a shared org tree seeded from ORGS. list() runs the list form with an
 * optional user fragment and a device tag for org 105. The tests cover the tree, node filtering,
 * dialogs and permission errors, and enterprise allocation and deallocation. They also cover the
 * export workbook, read back with POI. deviceTree() reseeds org 105 and adds org 106, then covers
 * ticking, authorising and revoking a device across orgs.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The org list (tree, filter, dialogs, allocation, export) and the device's org tree.
 */
class OrgTest {

    /**
     * The %s is org 105's devlist_tag, filled by String.format. Orgs 100 and 104 are main orgs of
     * enterprises 900 and 901, and 105 shares 901. Enterprise 901 has role 2 and uses 900 as its
     * access unit. Equipment 7 exists so that a tag of "7" names a real device.
     */
    static final String ORGS = "\"bdm_org\": ["
            + "{\"id\": 100, \"number\": \"ORG100\", \"name\": \"总部\", \"longnumber\": \"1\", \"enterprisemainorg\": \"1\", \"epinfo\": 900},"
            + "{\"id\": 101, \"number\": \"ORG101\", \"name\": \"华东分部\", \"parent\": 100, \"longnumber\": \"1!1\"},"
            + "{\"id\": 102, \"number\": \"ORG102\", \"name\": \"华南分部\", \"parent\": 100, \"longnumber\": \"1!2\"},"
            + "{\"id\": 103, \"number\": \"ORG103\", \"name\": \"上海门店\", \"parent\": 101, \"longnumber\": \"1!1!3\"},"
            + "{\"id\": 104, \"number\": \"ORG104\", \"name\": \"深圳公司\", \"parent\": 100, \"longnumber\": \"1!4\", \"enterprisemainorg\": \"1\", \"epinfo\": 901},"
            + "{\"id\": 105, \"number\": \"ORG105\", \"name\": \"深圳门店\", \"parent\": 104, \"longnumber\": \"1!4!5\", \"epinfo\": 901, \"devlist_tag\": \"%s\"}],"
            + "\"bdm_enterprise_baseinfo\": [{\"id\": 900, \"number\": \"9131X\", \"name\": \"上海甲公司\", \"enterpriserole\": \"1\"},"
            + " {\"id\": 901, \"number\": \"9144Y\", \"name\": \"深圳乙公司\", \"enterpriserole\": \"2\", \"accessepinfo\": 900}],"
            + "\"bdm_tax_equipment\": [{\"id\": 7, \"equipmentno\": \"661234567890\"}]";

    /**
     * The user fragment must be empty or end with a comma. Both invoice settings share tax number
     * 9131X, and enterprise 900 has a tobacco start date.
     */
    private static String list(String user, String devices, String steps) {
        return Scenarios.run("{" + user + "\"plugin\": \"kd.imc.bdm.formplugin.org.OrgListPlugin\", \"form\": \"bdm_org\","
                + " \"data\": {" + String.format(ORGS, devices) + ", \"sim_invoice_setting\": ["
                + "{\"id\": 960, \"taxno\": \"9131X\", \"invoiceaddr\": \"浦东1号\"}, {\"id\": 961, \"taxno\": \"9131X\", \"invoiceaddr\": \"徐汇2号\"}],"
                + " \"bdm_enterprise_info\": [{\"id\": 950, \"epinfo\": 900, \"tobaccoexpirestarttime\": \"2024-03-01\"}]},"
                + " \"steps\": " + steps + "}");
    }

    @Test
    void treeShowsOrgsAndListFollowsPermittedOrgsAndNode() {
        // A non-admin user permitted only orgs 101, 102 and 103, who then clicks node 101.
        String out = list("\"user\": {\"id\": 2, \"org\": 101, \"admin\": false, \"orgs\": [101, 102, 103]},", "", "[{\"node\": \"101\"}]");
        assertTrue(out.startsWith("tree: 100 总部 [101 华东分部 [103 上海门店], 102 华南分部, 104 深圳公司 [105 深圳门店]]"), out);
        assertTrue(out.contains("visible false: edittree\nlist rows of bdm_org: [101, 102, 103]"), out);
        // Node 101's subtree is 101 and 103. Both are permitted, so the filter keeps both; 102 is
        // dropped because it is outside the node.
        assertTrue(out.endsWith("list rows of bdm_org: [101, 103] filter [id in [101, 103]]"), out);
    }

    @Test
    void openOrgBindsEnterpriseOrEdits() {
        // Org 101 has no enterprise and opens the bind form with its parent's details. Org 100 has
        // epinfo 900 and opens the edit form.
        String out = list("", "", "[{\"select\": [101]}, {\"link\": \"number\"}, {\"select\": [100]}, {\"link\": \"number\"}]");
        assertTrue(out.contains("form shown: bdm_bind_enterprise_info MainNewTabPage params {number=ORG101, parentName=总部, parentNumber=ORG100, name=华东分部, viewtype=, orgId=101}"), out);
        assertTrue(out.contains("form shown: bdm_org_edit MainNewTabPage params {orgId=100}"), out);
    }

    @Test
    void dialogsCheckPermissionsAndRefreshOnReturn() {
        // This user holds only the import permission, so the batch update and export items are
        // refused.
        String out = list("\"user\": {\"id\": 1, \"org\": 100, \"perms\": [\"bdm_org/bdm_import_org\"]},", "",
                "[{\"item\": \"import\"}, {\"close\": {\"returnData\": \"ok\"}}, {\"item\": \"edittree\"}, {\"close\": {\"returnData\": \"not_change\"}},"
                        + " {\"item\": \"batchimport\"}, {\"item\": \"export\"}]");
        assertTrue(out.contains("form shown: bdm_org_import Modal\nform closed: bdm_org_import\ntree: "), out);
        assertTrue(out.contains("success: 引入成功"), out);
        assertTrue(out.contains("form closed: bdm_orgtree_edit\nsuccess: 组织没有变更\ntree: "), out);
        assertTrue(out.contains("error: 无“批量更新企业信息”权限，请联系管理员。\nerror: 无“导出企业信息”权限，请联系管理员。"), out);
        // With no user fragment the update dialog opens, and a "refresh" return gives the update
        // success message.
        String update = list("", "", "[{\"item\": \"batchimport\"}, {\"close\": {\"returnData\": \"refresh\"}}]");
        assertTrue(update.contains("form shown: bdm_org_import_update Modal\nform closed: bdm_org_import_update\nsuccess: 数据更新成功"), update);
    }

    @Test
    void allocateEnterpriseToMemberOrgs() {
        // Allocation is tried with two rows, then with 101 (not a main org), then with 100, which
        // opens the picker. The picker closes with 101 and 103.
        String out = list("", "", "[{\"item\": \"allocateorg\"}, {\"select\": [100, 101]}, {\"item\": \"allocateorg\"}, {\"select\": [101]},"
                + " {\"item\": \"allocateorg\"}, {\"select\": [100]}, {\"item\": \"allocateorg\"}, {\"close\": {\"selected\": [101, 103]}}]");
        assertTrue(out.contains("tip: 仅允许选择1条数据进行分配\ntip: 请选择”是否企业主体组织“为”是“的数据，再点击进行操作。"), out);
        // The picker's tree covers 100's branch without the 104 branch, which belongs to
        // enterprise 901. Its rows leave out 100 itself.
        assertTrue(out.contains("form shown: bos_templatetreelistf7 \"分配企业信息\" Modal list bdm_org tree [id in [100, 101, 102, 103]] rows [id in [101, 102, 103]]"), out);
        assertTrue(out.contains("saved bdm_org 101 {number=ORG101, name=华东分部, epinfo=900,"), out);
        assertTrue(out.contains("saved bdm_org 103 {number=ORG103, name=上海门店, epinfo=900,"), out);
        assertTrue(out.contains("returned to parent: success\nsuccess: 分配企业信息成功"), out);
    }

    /** Deallocation on a fresh page once failed: the org id it reads was written by allocation only. */
    @Test
    void deallocateRefusedWhileDeviceBoundElseClearsEnterprise() {
        String steps = "[{\"select\": [104]}, {\"item\": \"deallocateorg\"}, {\"close\": {\"selected\": [105]}}]";
        // A tag of "7" gives org 105 equipment 7, which blocks deallocation.
        String refused = list("", "7", steps);
        // The picker for main org 104 offers only 105, the other org on enterprise 901.
        assertTrue(refused.contains("rows [id in [105]]"), refused);
        assertTrue(refused.contains("error: 存在设备“661234567890”被分配给组织深圳门店。"), refused);
        assertFalse(refused.contains("saved"), refused);
        // With an empty tag, org 105 holds no device and its enterprise link is cleared.
        String out = list("", "", steps);
        assertTrue(out.contains("saved bdm_org 105 {number=ORG105, name=深圳门店, epinfo=null,"), out);
        assertTrue(out.contains("success: 取消分配企业信息成功"), out);
    }

    @Test
    void exportWritesOneRowPerSellerSettingWithRoleNameAndAccessUnitTaxNo() throws Exception {
        String out = list("", "", "[{\"select\": [100, 101, 104]}, {\"item\": \"export\"}]");
        // The exported file name ends in a 14-digit timestamp.
        Matcher url = Pattern.compile("url opened: (.*企业信息导出_\\d{14}\\.xlsx)").matcher(out);
        assertTrue(url.find(), out);
        StringBuilder rows = new StringBuilder();
        DataFormatter f = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url.group(1)))) {
            assertEquals("企业角色", f.formatCellValue(wb.getSheetAt(0).getRow(1).getCell(17)));
            for (Row row : wb.getSheetAt(0)) {
                // Rows 0 and 1 are the title and header. The check reads number, address, role,
                // access-unit tax number and tobacco start, from columns 0, 4, 17, 20 and 22.
                if (row.getRowNum() > 1) {
                    rows.append(f.formatCellValue(row.getCell(0))).append(' ').append(f.formatCellValue(row.getCell(4)))
                            .append(' ').append(f.formatCellValue(row.getCell(17))).append(' ').append(f.formatCellValue(row.getCell(20)))
                            .append(' ').append(f.formatCellValue(row.getCell(22))).append('\n');
                }
            }
        }
        // the tobacco date reads as a date (it was "Fri")
        assertEquals("ORG100 浦东1号 接入单位  2024-03-01\nORG100 徐汇2号 接入单位  2024-03-01\nORG101    \nORG104  使用单位 9131X \n", rows.toString());
    }

    /**
     * The enterprise and tag of org 105 are replaced, giving it enterprise 900 with default device
     * D12. Org 106 is added under 100 with tag "123", and the format then fills 105's tag with
     * "12". The form works on equipment 12 with terminal T1.
     */
    private static String deviceTree(String steps) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.org.OrgBindEquipmentTreePlugin\", \"form\": \"bdm_org_bind_equipment\", \"list\": \"bdm_org\","
                + " \"params\": {\"equipmentid\": 12, \"devNo\": \"D12\", \"terminalNo\": \"T1\", \"orgId\": 100}, \"data\": {"
                + String.format(ORGS.replace("\"epinfo\": 901, \"devlist_tag\": \"%s\"}", "\"epinfo\": 900, \"devlist_tag\": \"%s\", \"defaultdev\": \"D12\"},"
                        + " {\"id\": 106, \"name\": \"杭州门店\", \"parent\": 100, \"epinfo\": 900, \"devlist_tag\": \"123\"}"), "12")
                + ", \"bdm_tax_equipment\": [{\"id\": 12, \"equipmentno\": \"D12\"}]}, \"steps\": " + steps + "}");
    }

    /** Device 12 once matched the list "123": that org was pre-ticked and never got the device. */
    @Test
    void deviceTreeTicksOrgsHoldingTheDeviceAndAuthorisesTickedOnesWithChildren() {
        // Node 101 is ticked with children included, which also ticks 103. Node 106 is ticked
        // without children, then authorisation runs.
        String out = deviceTree("[{\"set\": {\"iscontainschild\": true}}, {\"check\": {\"node\": \"101\"}},"
                + " {\"set\": {\"iscontainschild\": false}}, {\"check\": {\"node\": \"106\"}}, {\"item\": \"auth\"}]");
        // The tree shows orgs of enterprise 900 under root 0. Org 105 sits at the top level
        // because its parent 104 is not in the tree, and it starts ticked because its tag already
        // holds 12.
        assertTrue(out.startsWith("tree 0 全部 [100 总部 [101 华东分部 [103 上海门店], 102 华南分部, 106 杭州门店], 105 深圳门店]: treeviewap\n"
                + "nodes checked [105]: treeviewap"), out);
        assertTrue(out.contains("nodes checked [101, 103]: treeviewap\nselection cleared: billlistap\nlist rows of bdm_org: [101, 103, 105]"), out);
        // Org 101 had no device before, so it gets tag 12 together with default device D12 and
        // terminal T1.
        assertTrue(out.contains("saved bdm_org 101 {number=ORG101, name=华东分部, epinfo=900, parentname=, enterprisemainorg=0, defaultdev=D12, defaultterminal=T1, devlist_tag=12,"), out);
        // Org 106 keeps its tag "123" with ",12" appended, while its default device and terminal
        // stay empty.
        assertTrue(out.contains("saved bdm_org 106 {number=, name=杭州门店, epinfo=900, parentname=, enterprisemainorg=0, defaultdev=, defaultterminal=, devlist_tag=123,12,"), out);
        // The relation lists the org that already held the device along with every newly
        // authorised org, in id order.
        assertTrue(out.contains("relateorg=101,103,105,106,"), out);
        assertTrue(out.contains("returned to parent: success\nsuccess: 授权成功"), out);
    }

    @Test
    void deviceRevokeNeedsATickAndUnbindsOrgsLeftWithoutDevices() {
        // 105 is unticked and revoke is tried, then 105 is ticked and revoke runs again.
        String out = deviceTree("[{\"check\": {\"node\": \"105\", \"checked\": false}}, {\"item\": \"unauth\"},"
                + " {\"check\": {\"node\": \"105\"}}, {\"item\": \"unauth\"}]");
        // With no ticks the list filters to no rows and the revoke is refused.
        assertTrue(out.contains("list rows of bdm_org: []\nerror: 请至少选中一个组织进行授权。"), out);
        // Org 105 loses its only device, so its tag, default device and enterprise link are all
        // cleared.
        assertTrue(out.contains("saved bdm_org 105 {number=ORG105, name=深圳门店, epinfo=null, parentname=, enterprisemainorg=0, defaultdev=, defaultterminal=, devlist_tag=,"), out);
        assertTrue(out.contains("success: 撤销授权成功"), out);
    }
}
