/*
 * Runs the automatic-task form and the seller invoice-setting edit form through Scenarios.run, via
 * two helpers that wrap a JSON fragment with the plug-in class and form name. Task tests check how
 * data type and task type choose each other's drop-down items, captions and required fields, for a
 * new task and a stored one. Setting tests check the length limit, trimming, default-flag
 * replacement and what each save writes.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Automatic tasks and invoice (seller) settings.
 */
class IssueSettingTest {

    /**
     * Splices rest, a comma-separated run of JSON keys, into a scenario run by user 1 in org 100;
     * rest must not begin or end with a comma.
     */
    private static String autoTask(String rest) {
        return Scenarios.run("{\"user\": {\"id\": 1, \"org\": 100}, \"plugin\": \"kd.imc.bdm.formplugin.issuesetting.AutoTaskFormPlugin\","
                + " \"form\": \"bdm_auto_task\", " + rest + "}");
    }

    @Test
    void newTaskDefaultsAndDropDownsFollowDataAndTaskType() {
        String out = autoTask("\"data\": {\"bdm_org\": [{\"id\": 100}]}, \"steps\": [{\"set\": {\"datatype\": \"2\"}}, {\"set\": {\"type\": \"4\"}},"
                + " {\"set\": {\"querytime\": \",5,all,\"}}, {\"set\": {\"datatype\": \"1\"}}, {\"set\": {\"submitstatus\": \",1,\"}}]");
        // A new task takes a generated number and defaults both createorg and org to the user's
        // org 100.
        assertTrue(out.matches("(?s)value number = imcTask\\d{14}_\\d{5}\nvalue createorg = #100\nvalue org = #100\n.*"), out);
        assertTrue(out.contains("items [3=自动下载发票, 7=自动下载版式文件, 4=自动更新发票用途状态] of type\nvalue type = 3\n"), out);
        // Task type 4 brings its own period items and makes invoicetype and querytime required.
        assertTrue(out.contains("value type = 4\nitems [1=当月, 0=上月, 2=最近两个月, 3=最近三个月, 4=最近半年] of timeperiod\n"
                + "must input true: invoicetype\nmust input true: querytime\n"), out);
        // Picking "all" next to another query time drops the other one, leaving ",all,", with a
        // tip.
        assertTrue(out.contains("value querytime = ,5,all,\nvalue querytime = ,all,\ntip: 每天已包含其他查询时间\n"), out);
        // a data type that does not offer the current task type resets it to its own default
        assertTrue(out.contains("items [0=红字确认单自动红冲, 1=红字确认单状态自动更新, 2=红字确认单自动确认, 5=自动下载红字确认单, 6=红字确认单自动录入] of type\n"
                + "value type = 0\n"), out);
        // The period caption has switched for data type 1, and setting submitstatus shows
        // confirmstatus.
        assertTrue(out.contains("caption \"录入日期\": timeperiod\nvalue submitstatus = ,1,\nvisible true: confirmstatus"), out);
        // Opens stored task 5 instead of a new one, checking that its data type and task type
        // rebuild the items on load.
        String stored = autoTask("\"data\": {\"bdm_auto_task\": [{\"id\": 5, \"number\": \"T5\", \"datatype\": \"2\", \"type\": \"7\"}]}, \"pk\": 5");
        assertTrue(stored.contains("of type\ncaption \"开票日期\": timeperiod\nitems [0=最近一个月, 1=最近三个月, 2=最近半年] of timeperiod\n"), stored);
        assertTrue(stored.contains("must input true: invoicetype\nitems [1=每月1号, "), stored);
    }

    @Test
    void chosenEnterprisesRebuildTheConfirmItems() {
        // Row 1 carries a hand-typed enterprise that is not among the base records; it must
        // survive the rebuild.
        String out = autoTask("\"data\": {\"bdm_enterprise_baseinfo\": [{\"id\": 1, \"number\": \"91110000AAAA\", \"name\": \"甲公司\"},"
                + " {\"id\": 2, \"number\": \"91110000BBBB\", \"name\": \"乙公司\"}]}, \"steps\": [{\"add\": \"items\"}, {\"add\": \"items\"},"
                + " {\"set\": {\"entry\": \"items\", \"row\": 0, \"field\": \"confirmtaxno\", \"value\": \"91110000AAAA\"}},"
                + " {\"set\": {\"entry\": \"items\", \"row\": 1, \"field\": \"confirmtaxno\", \"value\": \"91440000CCCC\"}},"
                + " {\"set\": {\"entry\": \"items\", \"row\": 1, \"field\": \"confirmname\", \"value\": \"丙公司\"}},"
                + " {\"item\": \"chooseep\"}, {\"close\": {\"selected\": [1, 2]}}, {\"set\": {\"allconfirm\": true}}, {\"item\": \"chooseep\"}]");
        // The enterprise picker opens with enterprise 1 preselected, the one whose tax number row
        // 0 holds.
        assertTrue(out.contains("form shown: bos_listf7 Modal params {selectedRows=[1]} list bdm_allocated_enterprise"), out);
        // After picking 1 and 2, the hand-typed row comes first, then both picked enterprises with
        // their names looked up by id.
        assertTrue(out.contains("items=[{confirmtaxno=91440000CCCC, confirmname=丙公司}, {confirmtaxno=91110000AAAA, confirmname=甲公司},"
                + " {confirmtaxno=91110000BBBB, confirmname=乙公司}]"), out);
        // With allconfirm on, the choose button answers with a tip.
        assertTrue(out.contains("value allconfirm = true\ntip: 当前已开启发票云已配置的税号自动确认，无需重复配置。"), out);
    }

    private static String invoiceSetting(String rest) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.issuesetting.InvoiceSettingEditPlugin\", \"form\": \"sim_invoice_setting_edit\", " + rest + "}");
    }

    @Test
    void newSettingIsCheckedThenSavedAsMarked() {
        // The 31-character shop number breaks the 30-character limit; the second value is trimmed
        // to S01 before the save.
        String out = invoiceSetting("\"params\": {\"taxno\": \"91110000AAAA\", \"invoiceaddr\": \"北京 010-1\", \"openuserbank\": \"工行 6222\", \"ischeck\": true},"
                + " \"steps\": [{\"set\": {\"shop_no\": \"0123456789012345678901234567890\"}}, {\"click\": \"btnok\"}, {\"set\": {\"shop_no\": \" S01 \"}},"
                + " {\"filter\": {\"filtergridap\": {\"filterRow\": [{\"fieldName\": \"buyername\", \"compareType\": \"67\", \"value\": \"A\"}]}}}, {\"click\": \"btnok\"}]");
        // priority is hidden, and the filter grid is built over sim_original_bill fields.
        assertTrue(out.contains("visible false: priority\nfilter grid over sim_original_bill fields [billno, "), out);
        assertTrue(out.contains("error: 门店编号的长度应小于等于30个字符"), out);
        // the default tick reaches the record on the direct save path too
        assertTrue(out.contains("saved new sim_invoice_setting 100001 {taxno=91110000AAAA, invoiceaddr=北京 010-1, openuserbank=工行 6222, ischeck=1,"
                + " shop_referred=, shop_no=S01, filter=, filter_tag={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"buyername\",\"value\":\"A\"}]}"), out);
        // After saving, the form tells its parent to refresh and closes.
        assertTrue(out.contains("returned to parent: refresh\nview closed"), out);
    }

    @Test
    void editedSettingReplacesTheDefaultOfItsTaxNoOnConfirm() {
        // Record 1 is the current default of the same tax number; record 3 is a default of another
        // tax number and must stay untouched.
        String out = invoiceSetting("\"data\": {\"sim_invoice_setting\": [{\"id\": 1, \"taxno\": \"91110000AAAA\", \"ischeck\": \"1\"},"
                + " {\"id\": 2, \"taxno\": \"91110000AAAA\", \"shop_no\": \"S02\", \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\"}]}\"},"
                + " {\"id\": 3, \"taxno\": \"91440000CCCC\", \"ischeck\": \"1\"}]},"
                + " \"params\": {\"id\": 2, \"taxno\": \"91110000AAAA\", \"shop_no\": \"S02\", \"ischeck\": false},"
                + " \"steps\": [{\"set\": {\"ischeck\": true, \"shop_referred\": \"二店\"}}, {\"click\": \"btnok\"}, {\"answer\": \"Yes\"}]");
        assertTrue(out.contains("filter grid set {\"filterRow\":[{\"fieldName\":\"billno\"}]}: filtergridap"), out);
        // Ticking ischeck on record 2 asks before replacing, and Yes first clears the flag on
        // record 1.
        assertTrue(out.contains("confirm YesNo: 已存在默认设置，是否替换?\nsaved sim_invoice_setting 1 {taxno=91110000AAAA, invoiceaddr=, openuserbank=, ischeck=0,"), out);
        assertTrue(out.contains("saved sim_invoice_setting 2 {taxno=91110000AAAA, invoiceaddr=, openuserbank=, ischeck=1, shop_referred=二店, shop_no=S02,"), out);
        // No new record is created, and record 3 is never saved.
        assertTrue(!out.contains("sim_invoice_setting 3") && !out.contains("saved new"), out);
    }
}
