/*
 * Tests for the organisation batch-update import form, run through Scenarios.run with a JSON
 * scenario that holds a user, seed data, the plugin, the form and UI steps. Each test builds an
 * xlsx from the bundled template with xlsx() and uploads it with upload(). It then checks the text
 * log the run returns for saves, shown forms, tips and closing steps. When rows fail,
 * errorWorkbook() finds the error workbook's path in that log and reads its cell comments back.
 * Two further tests download the empty template and the pre-filled template, then read the
 * workbook at the opened url.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The organisations' batch update from Excel (OrgUpdateImportPlugin), its template and the
 * pre-filled template. Rows are tab-separated cells in the template's columns: number, name,
 * enterprise name, tax number, address, bank, property, country, tax city, legal person, device,
 * voucher, issue channel, collect, recorded, auth, check, role, LeQi ID, secret, access tax
 * number, qualification, tobacco start, tobacco end.
 */
class OrgImportTest {

    /**
     * Seed data spliced inside the scenario's "data" object. Org 101 already points at enterprise
     * 10 and is its main org, so a row that gives that enterprise's name to another org must fail.
     * Orgs 100, 103 and 104 have no enterprise yet. Country 1 and tax city 1 let the names in the
     * rows resolve to id 1.
     */
    private static final String ORGS = "\"bdm_org\": [{\"id\": 100, \"number\": \"ORG001\", \"name\": \"华南公司\"},"
            + " {\"id\": 101, \"number\": \"ORG002\", \"name\": \"华东公司\", \"epinfo\": 10, \"enterprisemainorg\": \"1\"},"
            + " {\"id\": 103, \"number\": \"ORG003\", \"name\": \"公司三\"}, {\"id\": 104, \"number\": \"ORG004\", \"name\": \"公司四\"}],"
            + " \"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"91310000MA1EXAMPLE\", \"name\": \"华东科技\", \"castatus\": \"1\", \"org\": 101}],"
            + " \"bd_country\": [{\"id\": 1, \"name\": \"中国\"}], \"bdm_tax_city_info\": [{\"id\": 1, \"name\": \"深圳\"}]";

    /**
     * JUnit gives each test a fresh directory, so a file name only has to be unique within one
     * test.
     */
    @TempDir
    Path dir;

    /** The shipped template with the rows from the third sheet row on, written as name.xlsx. */
    private String xlsx(String name, String... rows) throws Exception {
        File file = dir.resolve(name + ".xlsx").toFile();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("templates/企业信息导入模板.xlsx");
             Workbook wb = new XSSFWorkbook(in); OutputStream out = new FileOutputStream(file)) {
            // Argument row i goes to sheet row index i+2, which the plugin reports as row i+3: the
            // first argument row appears as 第3行 in the blank-cell test.
            for (int i = 0; i < rows.length; i++) {
                Row row = wb.getSheetAt(0).createRow(i + 2);
                // The limit -1 keeps trailing empty fields, and empty fields create no cell. So
                // "a\t\tb" fills only columns 0 and 2, like a template cell left blank.
                String[] cells = rows[i].split("\t", -1);
                for (int c = 0; c < cells.length; c++) {
                    if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            // Only the temp copy is written; the template resource is read and never changed.
            wb.write(out);
        }
        return file.getPath();
    }

    /**
     * The user fragment goes right after "org": 100, so it must be empty or start with a comma.
     * The current user is id 1 in org 100, and the file path is inserted into the JSON unescaped.
     */
    private static String upload(String user, String file) {
        return Scenarios.run("{\"user\": {\"id\": 1, \"org\": 100" + user + "}, \"data\": {" + ORGS + "},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.org.OrgUpdateImportPlugin\", \"form\": \"bdm_org_import_update\","
                + " \"steps\": [{\"upload\": \"" + file + "\"}]}");
    }

    /** Each row of the error workbook at the url the result form got: its cells, comments in braces. */
    private static String errorWorkbook(String out) throws Exception {
        // Takes everything after "url=" up to the next comma, ending in .xlsx. If nothing matches,
        // the whole log becomes the failure message.
        Matcher m = Pattern.compile("url=([^,]+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        StringBuilder text = new StringBuilder();
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(new File(m.group(1)))) {
            Sheet sheet = wb.getSheetAt(0);
            // Starts at index 2 to skip the title and header rows. Every row up to the last one
            // must exist, or getRow returns null.
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                // Each cell prints its formatted value, then any comment in braces, then a space,
                // so a flagged cell reads like "12345{…} ".
                sheet.getRow(r).forEach(c -> text.append(f.formatCellValue(c)).append(c.getCellComment() == null ? ""
                        : "{" + c.getCellComment().getString().getString() + "}").append(' '));
                text.append('\n');
            }
        }
        return text.toString();
    }

    @Test
    void goodRowsUpdateEnterprisesApplyCaAndClose() throws Exception {
        // The first row fills all 24 columns. The second row stops at the device column (index
        // 10), holding TC001.
        String out = upload("", xlsx("ok",
                "ORG001\t华南公司\t华南科技\t91440300MA5HNEXAM1\t深圳南山 0755-1\t招行 123\t一般纳税人\t中国\t深圳\t张三\t\t是\t\t乐企\t\t\t\t接入单位\tLQ001\tsecret1\t\t烟草批发企业\t2024-01-01\t2026-12-31",
                "ORG002\t华东公司\t华东科技\t91310000MA1EXAMPLE\t上海浦东 021-1\t工行 456\t\t\t\t李四\tTC001"));
        // New records take ids from a counter starting at 100001, in save order: base info,
        // enterprise info, invoice setting, then permission, giving 100001 to 100004.
        assertTrue(out.contains("saved new bdm_enterprise_baseinfo 100001 {number=91440300MA5HNEXAM1, name=华南科技, org=100,"), out);
        // The country, tax city and property texts in the row are stored as id 1, id 1 and code 1.
        assertTrue(out.contains("country_area=1, tax_city=1, company_property=1, publicperson=张三,"), out);
        assertTrue(out.contains("invoice_collect_channel=5, invoice_recorded_channel=4, isvoucher=1, check_type=1,"), out);
        assertTrue(out.contains("enterpriserole=1, accessepinfo=0, leqiid=LQ001, leqisecret=secret1,"), out);
        assertTrue(out.contains("saved new bdm_enterprise_info 100002 {epinfo=100001, tobaccomark=2, tobaccoexpirestarttime=Mon Jan 01"), out);
        // Org 100, numbered ORG001, is linked to the newly created enterprise 100001.
        assertTrue(out.contains("saved bdm_org 100 {number=ORG001, name=华南公司, epinfo=100001, parentname=, enterprisemainorg=1,"), out);
        assertTrue(out.contains("CA: certificate issued to 91440300MA5HNEXAM1"), out);
        assertTrue(out.contains("saved new sim_invoice_setting 100003 {taxno=91440300MA5HNEXAM1, invoiceaddr=深圳南山 0755-1, openuserbank=招行 123, ischeck=0"), out);
        assertTrue(out.contains("saved new bdm_invoice_permission 100004 {epinfo=100001, servergroup=0, authstate=0"), out);
        // ORG002's row names enterprise 10, which already exists with castatus 1. The org keeps
        // epinfo=10 and gains the TC001 default device.
        assertTrue(out.contains("saved bdm_org 101 {number=ORG002, name=华东公司, epinfo=10, parentname=, enterprisemainorg=1, defaultdev=TC001,"), out);
        // The enterprise already has a certificate status, so no certificate is requested for it.
        assertFalse(out.contains("CA: certificate issued to 91310000MA1EXAMPLE"), out);
        assertTrue(out.contains("visible false: filepanel\nreturned to parent: refresh\nview closed"), out);
    }

    @Test
    void twoRowsOfAnEnterpriseWithoutCaApplyOnceAndKeepTheRecordedCa() throws Exception {
        String row = "ORG001\t华南公司\t华南科技\t91440300MA5HNEXAM1\t地址\t银行\t\t\t\t张三";
        String out = upload("", xlsx("twice", row, row));
        // the certificate is recorded once; the second row loads it, skips the apply and keeps it
        assertEquals(2, out.split("castatus=1, castarttime=\\w").length - 1, out);
    }

    @Test
    void failingRowsAreMarkedInTheErrorWorkbook() throws Exception {
        // Every row breaks a different rule except the last one, ORG004, which is the only row
        // that saves.
        String out = upload("", xlsx("bad",
                "ORG009\t某公司\t某科技\t91440300MA5HN00009\t地址\t银行",
                "ORG001\t华南公司\t华东科技\t91440300MA5HNEXAM1\t地址\t银行",
                "ORG002\t华东公司\t华东科技\t12345\t地址\t银行",
                "ORG003\t公司三\t科技三\t91440300MA5HN00003\t地址\t银行\t\t\t\t欧阳长长长长长长长长\t\t\t\t乐企\t\t\t\t使用单位\tLQ6\t\t91449999999999999X\t烟草生产企业",
                "ORG004\t公司四\t科技四\t91440300MA5HN00004\t地址\t银行"));
        assertTrue(out.contains("form shown: sim_inv_import_result Modal params {fail=4, total=5, success=1,"), out);
        assertTrue(out.contains("saved bdm_org 104 {number=ORG004"), out);
        String rows = errorWorkbook(out);
        // ORG009 is not among the seeded orgs.
        assertTrue(rows.contains("ORG009{组织编号“ORG009”未引入到发票云企业信息表中"), rows);
        // The row's enterprise name belongs to enterprise 10, which is bound to 华东公司. Both the
        // name cell and the tax-number cell get the same comment.
        assertTrue(rows.contains("华东科技{企业的名称或者税号已绑定组织“华东公司”，不能重复导入。} 91440300MA5HNEXAM1{企业的名称或者税号已绑定组织"), rows);
        // A 5-character tax number falls outside the allowed lengths of 15, 17, 18 or 20.
        assertTrue(rows.contains("12345{纳税人识别号“12345”应为15、17、18或20位字母或数字。}"), rows);
        assertTrue(rows.contains("欧阳长长长长长长长长{法人名称“欧阳长长长长长长长长”长度不能超过16个字符。}"), rows);
        // The access-unit tax number in column 20 matches no seeded enterprise.
        assertTrue(rows.contains("91449999999999999X{该对应接入单位税号不存在，请重新输入}"), rows);
        // The tobacco qualification is set but both date cells are empty, so each blank date cell
        // carries its own comment.
        assertTrue(rows.contains("{企业资质为卷烟企业时，企业开始时间必填。} {企业资质为卷烟企业时，企业结束时间必填。}"), rows);
    }

    @Test
    void blankTaxNumberNameOrOrgNumberFailsOnlyItsRow() throws Exception {
        // Each of the first four rows leaves out exactly one required column: tax number, org
        // name, org number and enterprise name, in that order.
        String out = upload("", xlsx("blank",
                "ORG001\t华南公司\t华南科技\t\t地址\t银行",
                "ORG002\t\t华东科技\t91310000MA1EXAMPLE\t地址\t银行",
                "\t公司五\t科技五\t91440300MA5HN00005\t地址\t银行",
                "ORG003\t公司三\t\t91440300MA5HN00003\t地址\t银行",
                "ORG004\t公司四\t科技四\t91440300MA5HN00004\t地址\t银行"));
        assertTrue(out.contains("saved bdm_org 104 {number=ORG004"), out);
        assertTrue(out.contains("params {fail=4, total=5, success=1,"), out);
        // Each key is "第N行|C", where N is the sheet row number and C is the 1-based column. Row 3
        // column 4 is the tax number of the first row.
        assertTrue(out.contains("errors={第3行|4=“纳税人识别号”不能为空。, 第4行|2=“组织名称”不能为空。, 第5行|1=“组织编码”不能为空。, 第6行|3=“企业名称”不能为空。}"), out);
    }

    @Test
    void badDateIsReportedOnItsSheetRowWhenAnOrgRepeatsBelow() throws Exception {
        // ORG003 appears on sheet rows 3 and 5. The bad date sits on row 4, between them.
        String out = upload("", xlsx("order",
                "ORG003\t公司三\t科技三\t91440300MA5HN00003\t地址\t银行",
                "ORG004\t公司四\t科技四\t91440300MA5HN00004\t地址\t银行\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t烟草生产企业\t2024/13/01\t2025-01-01",
                "ORG003\t公司三\t科技三\t91440300MA5HN00003\t地址2\t银行2"));
        assertTrue(out.contains("params {fail=1, total=3, success=2,"), out);
        // The date uses slashes and month 13. The error is keyed by row 4 with no column suffix,
        // even though a later row repeats ORG003.
        assertTrue(out.contains("errors={第4行=日期“2024/13/01”的格式不正确，应为yyyy-MM-dd。}"), out);
    }

    @Test
    void fileLockIsFreedAfterAPermissionError() throws Exception {
        // Both uploads below use this same file path.
        String file = xlsx("same", "ORG004\t公司四\t科技四\t91440300MA5HN00004\t地址\t银行");
        String[] refused = new String[1];
        // The first upload runs on another thread with only the plain import permission. join()
        // makes it finish before the second upload starts.
        Thread other = new Thread(() -> refused[0] = upload(", \"perms\": [\"bdm_org/bdm_import_org\"]", file));
        other.start();
        other.join();
        assertTrue(refused[0].contains("error: 无“批量更新企业信息”权限，请联系管理员。"), refused[0]);
        // This run happens after the refusal and reaches the refresh return, so the refused run
        // left nothing holding the file.
        String out = upload("", file);
        assertTrue(out.contains("returned to parent: refresh"), out);
    }

    @Test
    void emptyAndOversizedFilesAreRefused() throws Exception {
        assertTrue(upload("", xlsx("empty")).contains("tip: 请填充数据再引入。"));
        // 5001 rows, one more than the limit, each holding only ORG004 in column 0.
        String[] rows = new String[5001];
        java.util.Arrays.fill(rows, "ORG004");
        String out = upload("", xlsx("big", rows));
        assertTrue(out.contains("tip: 一次最多引入5000个企业信息。"), out);
        // The size check refuses the file before any row is saved.
        assertFalse(out.contains("saved"), out);
    }

    @Test
    void templateDownloadHasTheMappedHeader() throws Exception {
        String out = Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin.org.OrgUpdateImportPlugin\", \"form\": \"bdm_org_import_update\","
                + " \"steps\": [{\"click\": \"btn_download\"}]}");
        Matcher m = Pattern.compile("url opened: (.+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        try (Workbook wb = WorkbookFactory.create(new File(m.group(1)))) {
            // The header is sheet row index 1. Index 23 is the 24th and last template column.
            Row header = wb.getSheetAt(0).getRow(1);
            assertEquals("组织编码", header.getCell(0).getStringCellValue());
            assertEquals("烟草资质结束日期", header.getCell(23).getStringCellValue());
        }
    }

    @Test
    void prefilledTemplateTakesOrgsWithoutEnterpriseFromThreeSources() throws Exception {
        // Three sources supply enterprise details: bos_org matched by org number, bastax_taxorg
        // linked to org 2, and er_bd_kdinvoicecloudcfg linked to org 3. ORG004 already has
        // enterprise 10 and is left out.
        String out = Scenarios.run("{\"data\": {\"bdm_org\": [{\"id\": 100, \"number\": \"ORG001\", \"name\": \"华南公司\"},"
                + " {\"id\": 101, \"number\": \"ORG002\", \"name\": \"华东公司\"}, {\"id\": 102, \"number\": \"ORG003\", \"name\": \"西南公司\"},"
                + " {\"id\": 103, \"number\": \"ORG004\", \"name\": \"华北公司\", \"epinfo\": 10}],"
                + " \"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"91110000MA0EXAMPLE\", \"name\": \"华北科技\"}],"
                + " \"bos_org\": [{\"id\": 1, \"number\": \"ORG001\", \"ffirmname\": \"华南科技\", \"uniformsocialcreditcode\": \"91440300MA5HNEXAM1\","
                + " \"faddress\": \"深圳南山\", \"phone\": \"0755-1\", \"depositbank\": \"招行\", \"bankaccount\": \"123\"},"
                + " {\"id\": 2, \"number\": \"ORG002\", \"faddress\": \"上海浦东\"}, {\"id\": 3, \"number\": \"ORG003\"}],"
                + " \"bd_taxationsys\": [{\"id\": 1, \"number\": \"001\"}],"
                + " \"bastax_taxorg\": [{\"id\": 1, \"org\": 2, \"entryentity\": [{\"entry_taxationsys\": 1, \"entry_taxpayer\": \"华东科技\","
                + " \"entry_unifiedsocialcode\": \"91310000MA1EXAMPLE\"}]}],"
                + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": 3, \"firmname\": \"西南科技\", \"taxregnum\": \"91510000MA6EXAMPLE\"}]},"
                + " \"plugin\": \"kd.imc.bdm.formplugin.org.OrgUpdateImportPlugin\", \"form\": \"bdm_org_import_update\","
                + " \"steps\": [{\"click\": \"btn_down_smart_template\"}]}");
        Matcher m = Pattern.compile("url opened: (.+\\.xlsx)").matcher(out);
        assertTrue(m.find(), out);
        StringBuilder text = new StringBuilder();
        try (Workbook wb = WorkbookFactory.create(new File(m.group(1)))) {
            for (int r = 2; r <= wb.getSheetAt(0).getLastRowNum(); r++) {
                // Every written cell is read as a string. Empty trailing cells still show up as
                // separators in the expected text.
                wb.getSheetAt(0).getRow(r).forEach(c -> text.append(c.getStringCellValue()).append('|'));
                text.append('\n');
            }
        }
        // Address and phone are joined with no space, and so are bank and account. ORG002 gets
        // only the address from bos_org, and ORG003 only the name and tax number from the
        // invoice-cloud config.
        assertEquals("ORG001|华南公司|华南科技|91440300MA5HNEXAM1|深圳南山0755-1|招行123|\n"
                + "ORG002|华东公司|华东科技|91310000MA1EXAMPLE|上海浦东||\n"
                + "ORG003|西南公司|西南科技|91510000MA6EXAMPLE|||\n", text.toString());
    }
}
