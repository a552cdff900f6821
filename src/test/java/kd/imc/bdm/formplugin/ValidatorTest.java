/*
 * Runs two save validators through Scenarios.run, each time with a JSON scenario that names the
 * plug-in class, the entity, the operation and the data rows. It then searches the returned text
 * for the messages reported per row as "row N: message". Each assertion passes the whole output as
 * its failure message, so a miss shows everything that was reported.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The automatic-task and extra-info save checks.
 */
class ValidatorTest {

    @Test
    void autoTaskSaveChecksTheTaskFields() {
        // Row 0 lacks the name, applicant and entry date, lists a blank and a malformed tax
        // number, and has item lines with a blank tax number and a 51-character name. Row 1 lacks
        // the red-letter source, and row 2 is complete.
        String out = Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.issuesetting.op.AutoTaskSaveOp\","
                + " \"entity\": \"bdm_auto_task\", \"op\": \"save\", \"rows\": ["
                + "{\"type\": \"1\", \"taxnos\": \"91440300MA5EXAMPL1,,bad\","
                + "  \"items\": [{\"confirmtaxno\": \"\"}, {\"confirmtaxno\": \"91440300MA5EXAMPL2\", \"confirmname\": \"" + "名".repeat(51) + "\"}]},"
                + "{\"name\": \"核对\", \"type\": \"0\", \"timeperiod\": \"1\"},"
                + "{\"name\": \"开票\", \"type\": \"3\", \"timeperiod\": \"1\", \"source\": \"1\"}]}");
        assertTrue(out.contains("row 0: “名称”不能为空。"), out);
        assertTrue(out.contains("row 0: 对方纳税人识别号格式有误"), out);
        assertTrue(out.contains("row 0: “申请方”不能为空。") && out.contains("row 0: “录入日期”不能为空。"), out);
        assertTrue(out.contains("row 0: 第1行对方企业税号必填"), out);
        // Fifty-one characters of at least two bytes each come to at least 102 bytes, so the
        // 100-byte limit is passed.
        assertTrue(out.contains("row 0: 第2行对方企业名称" + "名".repeat(51) + "超长（100字节）"), out);
        assertTrue(out.contains("row 1: 红字确认单来源不能为空。"), out);
        // The complete row still appears by name in the output but yields no row-2 message.
        assertTrue(out.contains("name=开票") && !out.contains("row 2"), out);
    }

    @Test
    void extraInfoValueMustFitItsType() {
        String out = Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.issuesetting.validate.ExtraInfoSaveValidator\","
                + " \"entity\": \"bdm_extra_info\", \"op\": \"save\", \"rows\": ["
                + "{\"name\": \"金额\", \"extrainfotype\": \"1\", \"extrainfovalue\": \"12a\"},"
                + "{\"name\": \"日期\", \"extrainfotype\": \"2\", \"extrainfovalue\": \"2026/01/01\"},"
                + "{\"name\": \"类别\", \"extrainfotype\": \"3\", \"extrainfovalue\": \"x\"},"
                + "{\"name\": \"备注\", \"extrainfotype\": \"0\"},"
                + "{\"name\": \"到期\", \"extrainfotype\": \"2\", \"extrainfotime\": \"2026-01-01\"}]}");
        assertTrue(out.contains("row 0: “附加要素值”格式有误，数值类型只能填写数字。"), out);
        assertTrue(out.contains("row 1: “附加要素值”格式有误，日期格式应为yyyy-MM-dd。"), out);
        assertTrue(out.contains("row 2: “附加要素类型”有误。"), out);
        assertTrue(out.contains("row 3: “附加要素值”不能为空。"), out);
        // A date row with no value but a well-formed extrainfotime raises nothing, unlike row 3,
        // where a missing value is an error.
        assertFalse(out.contains("row 4"), out);
    }
}
