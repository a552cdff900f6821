/*
 * Plays AddEquipmentPlugin on bdm_tax_equipment through Scenarios.run. Every scenario carries the
 * same remote block, which sets what the ismc service returns for cabinets and per-device queries.
 * form joins that block with each test's own members into one scenario object. The log then shows
 * how changes of device type, quota sync and activation refresh use those replies.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The device form: type change with the cabinet list, quota sync and activation refresh through
 * the device service's stand-in.
 */
class EquipmentFormTest {

    /**
     * Cabinets are listed only under key "0", with the single entry C01. Device 440000000001
     * returns sjd quota fields, 440000000002 returns an empty object, and LY0001 is active with
     * limits for invoice types 004 and 026. Device 449 is absent.
     */
    private static final String REMOTE = "\"remote\": {\"ismc\": {\"cabinets\": {\"0\": [{\"name\": \"A柜\", \"id\": \"C01\"}]},"
            + " \"devices\": {\"440000000001\": {\"sjd\": {\"zyfpkpxe\": \"100000\", \"ptfpkpxe\": \"10000\"}}, \"440000000002\": {},"
            + " \"LY0001\": {\"active\": \"1\", \"limits\": [{\"invoiceType\": \"004\", \"limit\": 99999}, {\"invoiceType\": \"026\", \"limit\": 500}]}}}}";

    /**
     * rest must be JSON members without the outer braces, and it must not repeat plugin, form or
     * remote.
     */
    private static String form(String rest) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.equipment.AddEquipmentPlugin\", \"form\": \"bdm_tax_equipment\", "
                + REMOTE + ", " + rest + "}");
    }

    @Test
    void typeChangeGeneratesNumberAndFillsCabinets() {
        // Type 4 shows the cabinet field and fills it from the remote list. Type 3 fills
        // equipmentno with ten upper-case letters or digits and hides the cabinet. Type 8 clears
        // the number, shows the cabinet, and warns because its lookup finds no cabinets.
        String out = form("\"steps\": [{\"set\": {\"equipmenttype\": \"4\"}}, {\"set\": {\"equipmenttype\": \"3\"}}, {\"set\": {\"equipmenttype\": \"8\"}}]");
        assertTrue(out.contains("value equipmenttype = 4\nvisible true: cabinet\nitems [C01=A柜] of cabinet"), out);
        assertTrue(out.matches("(?s).*value equipmenttype = 3\nvalue equipmentno = [A-Z0-9]{10}\nvisible false: cabinet\n.*"), out);
        assertTrue(out.contains("value equipmenttype = 8\nvalue equipmentno = \nvisible true: cabinet\ntip: 托管机柜列表为空，请先到税控系统云添加机柜信息。"), out);
    }

    @Test
    void quotaSyncFillsQuotasOrTellsWhy() {
        // Device 440000000001 maps sjd values to paper quotas (100000 special, 10000 ordinary),
        // leaves electronic quotas null and sets types 004,007. The empty reply and the unknown
        // 449 each give their own tip. For LY0001, limit 99999 for 004 goes to paperzticketquota
        // and 500 for 026 goes to electpticketquota. Type 5 is not supported.
        String out = form("\"steps\": [{\"set\": {\"equipmenttype\": \"2\", \"equipmentno\": \"440000000001\"}}, {\"item\": \"synclimit\"},"
                + " {\"set\": {\"equipmentno\": \"440000000002\"}}, {\"item\": \"synclimit\"}, {\"set\": {\"equipmentno\": \"449\"}}, {\"item\": \"synclimit\"},"
                + " {\"set\": {\"equipmenttype\": \"4\", \"equipmentno\": \"LY0001\"}}, {\"item\": \"synclimit\"},"
                + " {\"set\": {\"equipmenttype\": \"5\"}}, {\"item\": \"synclimit\"}]");
        assertTrue(out.contains("value paperzticketquota = 100000\nvalue paperpticketquota = 10000\nvalue electzticketquota = null\n"
                + "value electpticketquota = null\nvalue invoicetypes = 004,007"), out);
        assertTrue(out.contains("tip: 请检查金税盘未读取到设备限额"), out);
        assertTrue(out.contains("tip: 设备449未在税控系统云注册"), out);
        assertTrue(out.contains("value paperzticketquota = 99999\nvalue electpticketquota = 500\nvalue invoicetypes = 004,026"), out);
        assertTrue(out.contains("tip: 暂不支持该类型设备同步限额。"), out);
    }

    @Test
    void activationRefreshUpdatesDevicesAwaitingActivation() {
        // Opens record 20 and refreshes activation. Only rows with authstatus 2 are checked:
        // LY0001, active remotely, is saved with status 1, and LY0002, absent remotely, is saved
        // again with status 2. Row 22, already at status 1, is never saved.
        String out = form("\"data\": {\"bdm_tax_equipment\": [{\"id\": 20, \"equipmentno\": \"LY0001\", \"authstatus\": \"2\"},"
                + " {\"id\": 21, \"equipmentno\": \"LY0002\", \"authstatus\": \"2\"}, {\"id\": 22, \"equipmentno\": \"440000000001\", \"authstatus\": \"1\"}]},"
                + " \"pk\": 20, \"steps\": [{\"item\": \"refreshactive\"}]");
        // startsWith shows that opening record 20 logs nothing before the first save.
        assertTrue(out.startsWith("saved bdm_tax_equipment 20 {equipmentno=LY0001, equipmenttype=, terminalno=, fjh=, epinfo=null, authstatus=1,"), out);
        assertTrue(out.contains("saved bdm_tax_equipment 21 {equipmentno=LY0002, equipmenttype=, terminalno=, fjh=, epinfo=null, authstatus=2,"), out);
        assertTrue(!out.contains("saved bdm_tax_equipment 22"), out);
    }
}
