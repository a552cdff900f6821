/*
 * Runs delete, disable and save operation plug-ins on seeded records or new rows and asserts on
 * the per-row errors and on what still goes through. Each batch mixes rows that must be refused
 * with at least one that passes, so the tests also check that a refused row does not stop the
 * rest. Rows are reported by their position in pks or rows, starting at 0.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The save, delete and disable checks of the operation plug-ins, run through the operation pipeline.
 */
class OperationPluginTest {

    /**
     * plugin is relative to kd.imc.bdm.formplugin.; dataAndTargets supplies data plus either pks
     * of stored records or rows of new ones.
     */
    private static String op(String plugin, String entity, String op, String dataAndTargets) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin." + plugin + "\", \"entity\": \"" + entity
                + "\", \"op\": \"" + op + "\", " + dataAndTargets + "}");
    }

    @Test
    void presetSchemeCannotBeDeletedOrDisabled() {
        // Id 1000000 is the preset scheme; id 5 is user-made and must pass both operations.
        String data = "\"data\": {\"bdm_scheme_setting\": [{\"id\": 1000000, \"name\": \"预置\"}, {\"id\": 5, \"name\": \"自建\"}]}, \"pks\": [1000000, 5]";
        String deleted = op("split.op.SchemeSettingDeleteOp", "bdm_scheme_setting", "delete", data);
        assertTrue(deleted.contains("row 0: 系统预置方案不允许删除。"), deleted);
        assertTrue(deleted.contains("deleted bdm_scheme_setting 5"), deleted);
        String disabled = op("split.op.SchemeSettingDisableOp", "bdm_scheme_setting", "disable", data);
        assertTrue(disabled.contains("row 0: 系统预置方案不允许禁用。"), disabled);
        assertTrue(disabled.contains("saved bdm_scheme_setting 5"), disabled);
    }

    @Test
    void defaultOrUsedSplitRuleCannotBeDeletedOrDisabled() {
        // Rule 1 is the default by its number, rule 2 is named by scheme 9 through splitrulecode,
        // and rule 3 is unused.
        String data = "\"data\": {\"bdm_split_rule\": [{\"id\": 1, \"number\": \"000000_s\", \"name\": \"x\"},"
                + " {\"id\": 2, \"number\": \"R2\", \"name\": \"用中\"}, {\"id\": 3, \"number\": \"R3\", \"name\": \"闲置\"}],"
                + " \"bdm_scheme_setting\": [{\"id\": 9, \"number\": \"S\", \"name\": \"方案甲\", \"splitrulecode\": \"R2\"}]}, \"pks\": [1, 2, 3]";
        String deleted = op("split.op.InvoiceSplitRuleDeleteOp", "bdm_split_rule", "delete", data);
        assertTrue(deleted.contains("row 0: 默认规则不允许删除。"), deleted);
        assertTrue(deleted.contains("row 1: 当前规则已经被方案“方案甲”使用，不能删除。"), deleted);
        // Only rule 3 is deleted; rule 2 stays because a scheme uses it.
        assertTrue(deleted.contains("deleted bdm_split_rule 3") && !deleted.contains("deleted bdm_split_rule 2"), deleted);
        String disabled = op("split.op.InvoiceSplitRuleDisableOp", "bdm_split_rule", "disable", data);
        assertTrue(disabled.contains("row 0: 默认规则不允许禁用。"), disabled);
        assertTrue(disabled.contains("row 1: 当前规则已经被方案：方案甲使用，不能禁用"), disabled);
        // done lists the pks that got through, here rule 3 alone.
        assertTrue(disabled.contains("done [3]"), disabled);
    }

    @Test
    void everyMergeRuleOfABatchInUseIsRefused() {
        // Rules 1 and 2 are each used by a different scheme, and both must be refused in the same
        // batch, not just the first one found.
        String out = op("mergeconfig.op.BillMergeConfigDisableOp", "bdm_bill_merge_config", "disable",
                "\"data\": {\"bdm_bill_merge_config\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}],"
                        + " \"bdm_scheme_setting\": [{\"id\": 11, \"name\": \"方案一\", \"mergerule\": 1}, {\"id\": 12, \"name\": \"方案二\", \"mergerule\": 2}]},"
                        + " \"pks\": [1, 2, 3]");
        assertTrue(out.contains("row 0: 当前规则已经被方案：方案一使用"), out);
        assertTrue(out.contains("row 1: 当前规则已经被方案：方案二使用"), out);
        assertTrue(out.contains("done [3]"), out);
    }

    @Test
    void bizControlWithRpaNeedsAChannelPolicyAndStampsUseOrg() {
        // B1 has no channelpolicy and is refused; B2 has policy 7 and is saved with useorg copied
        // from org 100 and status C.
        String out = op("issuepolicy.op.BizControlFormOp", "bdm_biz_control", "save", "\"rows\": ["
                + "{\"number\": \"B1\", \"org\": 100, \"entrychannel\": [{\"channeltype\": \"001\"}, {\"channeltype\": \"002\"}]},"
                + "{\"number\": \"B2\", \"org\": 100, \"channelpolicy\": 7, \"entrychannel\": [{\"channeltype\": \"002\"}]}]");
        assertTrue(out.contains("row 0: 编号“B1”开票通道包含RPA时，通道调度策略不能为空。"), out);
        assertTrue(out.contains("useorg=100") && out.contains("status=C") && out.contains("number=B2"), out);
    }

    @Test
    void channelPolicyCannotTakeTheReservedName() {
        // Only the reserved name is refused; any other name passes.
        String out = op("issuepolicy.op.ChannelPolicyOp", "bdm_channel_policy", "save",
                "\"rows\": [{\"name\": \"默认\"}, {\"name\": \"按量\"}]");
        assertTrue(out.contains("row 0: 策略名称不可设置为“默认”。"), out);
        assertTrue(out.contains("name=按量") && !out.contains("row 1"), out);
    }

    @Test
    void issueBizTypeNeedsAUniqueNumberAndItsEntries() {
        // Row 0 (id 2) reuses the stored number T1 and has no entries. Row 1 is record 1 itself,
        // so its own number does not count as a duplicate, and both all-enable flags spare it the
        // entry checks.
        String out = op("issuepolicy.op.IssueBizTypeFormOp", "bdm_issue_biz_type", "save",
                "\"data\": {\"bdm_issue_biz_type\": [{\"id\": 1, \"number\": \"T1\", \"issuetimeallenable\": true, \"taxcodeenable\": true}]},"
                        + " \"rows\": [{\"id\": 2, \"number\": \"T1\"}, {\"id\": 1, \"number\": \"T1\", \"issuetimeallenable\": true, \"taxcodeenable\": true}]");
        assertTrue(out.contains("row 0: “编码”已存在。"), out);
        assertTrue(out.contains("row 0: 未配置可开票时间。") && out.contains("row 0: 未配置可开税收分类编码。"), out);
        assertFalse(out.contains("row 1"), out);
    }

    @Test
    void equipmentNumberFormatAndDuplicates() {
        // epinfo is given either as a bare id or as an object with id and number.
        String out = op("equipment.control.AddEquipmentSaveOP", "bdm_tax_equipment", "save",
                "\"data\": {\"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"TAXA\"}, {\"id\": 11, \"number\": \"TAXB\"}],"
                        + " \"bdm_tax_equipment\": [{\"id\": 20, \"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T1\", \"epinfo\": 10}]},"
                        + " \"rows\": [{\"equipmentno\": \"55123456789012\", \"equipmenttype\": \"2\", \"epinfo\": 10},"
                        + " {\"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T2\", \"epinfo\": {\"id\": 11, \"number\": \"TAXB\"}},"
                        + " {\"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T1\", \"epinfo\": {\"id\": 10, \"number\": \"TAXA\"}},"
                        + " {\"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T3\", \"epinfo\": {\"id\": 10, \"number\": \"TAXA\"}}]");
        // A 14-digit number of type "2" must begin with 44; one starting with 55 fails.
        assertTrue(out.contains("row 0: “设备编号”填写错误，金税盘长度为14位且以“44”开头。"), out);
        // The device number is stored under TAXA, so TAXB cannot take it.
        assertTrue(out.contains("row 1: 设备编号“661234567890”已被其他税号使用。"), out);
        // Same number and tax number, but terminal T1 already belongs to device 20.
        assertTrue(out.contains("row 2: 终端编号“T1”已存在。"), out);
        // A new terminal T3 on the same device passes.
        assertTrue(out.contains("terminalno=T3") && !out.contains("row 3"), out);
    }

    @Test
    void resavedTerminalIsCheckedAgainstEveryDeviceOfItsNumber() {
        // Device 20 moves to terminal T2, already used by device 21 of the same number; the check
        // must cover every device of that number, not just the record being saved.
        String out = op("equipment.control.AddEquipmentSaveOP", "bdm_tax_equipment", "save",
                "\"data\": {\"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"TAXA\"}],"
                        + " \"bdm_tax_equipment\": [{\"id\": 20, \"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T1\", \"epinfo\": 10},"
                        + " {\"id\": 21, \"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T2\", \"epinfo\": 10}]},"
                        + " \"rows\": [{\"id\": 20, \"equipmentno\": \"661234567890\", \"equipmenttype\": \"8\", \"terminalno\": \"T2\", \"epinfo\": {\"id\": 10, \"number\": \"TAXA\"}}]");
        assertTrue(out.contains("row 0: 终端编号“T2”已存在。"), out);
    }

    @Test
    void redMailPushChecksEveryEntityOfABatch() {
        // Four entities in one save, each with its own fault, so each must get its own error
        // rather than the batch stopping at the first.
        String out = op("custommail.RedMailPushSavePlugin", "bdm_red_mail_push", "save", "\"rows\": ["
                + "{\"number\": \"R1\", \"entryentity\": [{\"mailtype\": \"1\"}, {\"mailtype\": \"1\"}]},"
                + "{\"number\": \"R2\"},"
                + "{\"number\": \"R3\", \"pushtimes\": \",1,3,\", \"entryentity\": [{\"mailtype\": \"2\"}]},"
                + "{\"number\": \"R4\", \"entryentity\": [{\"mailtype\": \"1\"}, {\"mailtype\": \"2\"}, {\"mailtype\": \"3\"}, {\"mailtype\": \"4\"}]}]");
        assertTrue(out.contains("row 0: 邮件类型不能重复。"), out);
        assertTrue(out.contains("row 1: “邮件类型”不能为空。"), out);
        assertTrue(out.contains("row 2: 自定义时间节点选择不能为空。"), out);
        assertTrue(out.contains("row 3: 邮件类型不能重复。"), out);
    }
}
