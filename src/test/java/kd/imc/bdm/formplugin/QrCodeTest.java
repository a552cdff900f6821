/*
 * Drives the QR-code form plugins through Scenarios.run with JSON scenarios and checks the
 * recorded output for expected lines. Each test builds a scenario from shared seed-data fragments
 * (ORGS, CLOUD_URL, STATIC, SCAN, STATIC_FORM_DATA) and the prefix PKG, then names a plugin class,
 * a form and a list of user steps. The helpers scan and staticForm fix the plugin and form so that
 * callers pass only the user, remote data, primary key and steps. Assertions match substrings,
 * prefixes or suffixes of the joined output, so the order of recorded events and the seeded and
 * generated ids such as 100001 all matter.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QR codes: the org QR-code list and its add dialog, the static QR-code list and form, the
 * scan-to-invoice settings and their import.
 */
class QrCodeTest {

    /**
     * Ends in a dot so that "%sissuesetting.X" in a scenario expands to a full class name.
     */
    private static final String PKG = "kd.imc.bdm.formplugin.";

    /**
     * Four orgs, one for each case the tests need: 100 and 300 are bound to enterprise 10 and
     * already have a code, 200 has no enterprise, and 400 is bound but has qrcodestatus 0. It is a
     * JSON fragment without braces, so it can be spliced inside a data object and joined to other
     * fragments with commas.
     */
    private static final String ORGS = """
            "bdm_enterprise_baseinfo": [{"id": 10, "number": "91440300MA5QRCODE1", "name": "深圳示例科技"}],
            "bdm_org": [{"id": 100, "name": "总部", "number": "HQ", "epinfo": 10, "qrcodestatus": "1"},
                        {"id": 200, "name": "分部", "number": "BR", "qrcodestatus": "1"},
                        {"id": 300, "name": "别部", "number": "OT", "epinfo": 10, "qrcodestatus": "1"},
                        {"id": 400, "name": "无码", "number": "NO", "epinfo": 10, "qrcodestatus": "0"}]""";

    /**
     * Mobile-cloud URL configuration row. Tests splice it in with a leading comma to switch the
     * cloud from uninitialised to initialised.
     */
    private static final String CLOUD_URL = """
            "invsm_param_configuration": [{"id": 1, "config_type": "bdm_ismc_config_move",
                "config_key": "bdm_ismc_config_move_cloud_url", "config_value": "http://127.0.0.1:1/ismc"}]""";

    @Test
    void orgQrCodeListShowsPermittedOrgsAndPreviews() {
        // User 1 may see only orgs 100 and 200, so the list holds those two out of four. The link
        // on 100 opens the preview dialog with that org's enterprise name. Org 200 has no
        // enterprise, so its link ends in the binding error, which is why endsWith checks it.
        String out = Scenarios.run("""
                {"user": {"id": 1, "org": 100, "orgs": [100, 200], "admin": false}, "data": {%s},
                 "plugin": "%sissuesetting.QrCodeListPlugin", "form": "bdm_org",
                 "steps": [{"select": [100]}, {"link": "qrcodestatus"}, {"select": [200]}, {"link": "qrcodestatus"}]}
                """.formatted(ORGS, PKG));
        // startsWith pins the list load as the first recorded event, before any dialog.
        assertTrue(out.startsWith("list rows of bdm_org: [100, 200]"), out);
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {rowIndex=1, orgName=总部, orgNumber=HQ, epName=深圳示例科技}"), out);
        assertTrue(out.endsWith("error: 请先给选中组织绑定企业信息，再创建二维码"), out);
    }

    @Test
    void addingAnOrgQrCodeNeedsThePermissionAndTheMobileCloud() {
        // The four holes are filled in order: extra user fields, the org data, an optional
        // cloud-URL fragment, and the package prefix.
        String scenario = """
                {"user": {"id": 1, "org": 100%s}, "data": {%s%s},
                 "plugin": "%sissuesetting.QrCodeListPlugin", "form": "bdm_org",
                 "steps": [{"item": "addqrcode"}]}""";
        // Without the URL row, the cloud check fails before the permission check is reached.
        String noUrl = Scenarios.run(scenario.formatted("", ORGS, "", PKG));
        assertTrue(noUrl.contains("error: 未初始化移动云，请前往“发票云>系统管理>云应用参数配置>移动云参数配置”进行初始化。"), noUrl);
        // The cloud is configured, but the perms list holds only the modify permission, so the
        // create-QR-code permission error shows.
        String noPerm = Scenarios.run(scenario.formatted(", \"perms\": [\"bdm_org/modify\"]", ORGS, "," + CLOUD_URL, PKG));
        assertTrue(noPerm.contains("error: 无“生成二维码”权限，请联系管理员。"), noPerm);
        // The cloud is configured and there is no perms key at all, and the dialog opens, so a
        // user without a perms list is not refused here.
        String ok = Scenarios.run(scenario.formatted("", ORGS, "," + CLOUD_URL, PKG));
        assertTrue(ok.contains("form shown: bdm_add_qrcode Modal"), ok);
    }

    @Test
    void addDialogMarksAnOrgBoundToAnEnterpriseAndOpensTheQrCode() {
        // Confirming with nothing chosen gives a tip. Picking 200, which has no enterprise, gives
        // the binding error. Picking 400 saves it with qrcodestatus 1 and opens the preview.
        // Closing the preview returns to the parent and closes this view.
        String out = Scenarios.run("""
                {"data": {%s}, "plugin": "%sissuesetting.AddQrcodePlugin", "form": "bdm_add_qrcode",
                 "steps": [{"click": "btnok"}, {"f7": {"field": "orgnumber", "selected": [200]}}, {"click": "btnok"},
                           {"f7": {"field": "orgnumber", "selected": [400]}}, {"click": "btnok"}, {"close": {}}]}
                """.formatted(ORGS, PKG));
        // The F7 offers only org 400, the single org with qrcodestatus 0, yet the steps still
        // select 200 to reach the binding error.
        assertTrue(out.startsWith("tip: 请先选择生成二维码的部门。\nf7 orgnumber offers bdm_org [400]\n"), out);
        assertTrue(out.contains("error: 请先给选中组织绑定企业信息，再创建二维码。"), out);
        // Both halves are checked separately because the saved field map has other entries between
        // them.
        assertTrue(out.contains("saved bdm_org 400 {") && out.contains("qrcodestatus=1}"), out);
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {rowIndex=1, orgName=无码, orgNumber=NO, epName=深圳示例科技}\n"
                + "form closed: bdm_createqrcode\nreturned to parent: bdm_createqrcode\nview closed"), out);
    }

    @Test
    void addDialogFromAStaticSettingIsLockedToItsOrg() {
        // With tableName and pkId params for a static setting, the org is preset to 100 and
        // locked. Confirming stores qrcodestatus on that setting row instead of on bdm_org.
        String out = Scenarios.run("""
                {"user": {"id": 1, "org": 100, "perms": ["bdm_business_setting/create_qrcode"]},
                 "data": {%s, "bdm_static_qrcode_setting": [{"id": 1234567890123, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1"}]},
                 "plugin": "%sissuesetting.AddQrcodePlugin", "form": "bdm_add_qrcode",
                 "params": {"tableName": "bdm_static_qrcode_setting", "pkId": 1234567890123}, "steps": [{"click": "btnok"}]}
                """.formatted(ORGS, PKG));
        assertTrue(out.startsWith("value orgnumber = #100\nenabled false: orgnumber\nvalue orgname = 总部\n"), out);
        assertTrue(out.contains("saved bdm_static_qrcode_setting 1234567890123 {") && out.contains("qrcodestatus=1,"), out);
        // The assertion stops after orgNumber and does not fix the order of the remaining params.
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {pkId=1234567890123, orgName=总部, rowIndex=1, orgNumber=HQ,"), out);
    }

    /**
     * One setting per branch of the generate check: 1 is audited (C), enabled and has no code, so
     * it is the only one that passes. 2 is unaudited (A), 3 already has a code, and 4 has no
     * epinfo.
     */
    private static final String STATIC = """
            "bdm_static_qrcode_setting": [
               {"id": 1, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "1", "qrcodestatus": "0"},
               {"id": 2, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "A", "enable": "1", "qrcodestatus": "0"},
               {"id": 3, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "1", "qrcodestatus": "1"},
               {"id": 4, "org": 100, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "0", "qrcodestatus": "1"}]""";

    @Test
    void staticQrCodeIsGeneratedForOneAuditedEnabledRecordOnly() {
        // In order: two rows selected gives the single-row error, row 2 the audit error, row 3 the
        // already-generated error. Row 1 passes last and opens the add dialog with pkId and
        // tableName, so endsWith checks that step.
        String out = Scenarios.run("""
                {"data": {%s, %s, %s}, "plugin": "%sstaticqrcode.BdmStaticQrCodeSettingListPlugin", "form": "bdm_static_qrcode_setting",
                 "steps": [{"select": [1, 2]}, {"op": "createqrcode"}, {"select": [2]}, {"op": "createqrcode"},
                           {"select": [3]}, {"op": "createqrcode"}, {"select": [1]}, {"op": "createqrcode"}]}
                """.formatted(ORGS, CLOUD_URL, STATIC, PKG));
        assertTrue(out.contains("error: 只能够勾选一条记录生成静态二维码。"), out);
        assertTrue(out.contains("error: 当前记录还未审核，不能生成静态二维码。"), out);
        assertTrue(out.contains("error: 当前记录已生成静态二维码。"), out);
        assertTrue(out.endsWith("form shown: bdm_add_qrcode \"生成静态二维码\" Modal params {pkId=1, tableName=bdm_static_qrcode_setting}"), out);
    }

    @Test
    void staticQrCodePreviewNeedsOrgEnterpriseAndAudit() {
        // Row 3, which has a code, previews through bdm_createqrcode. Row 2 is stopped by the
        // audit check. Row 4 lacks epinfo and is stopped by the empty org, enterprise or
        // tax-number check; the three results appear in this order.
        String out = Scenarios.run("""
                {"data": {%s, %s}, "plugin": "%sstaticqrcode.BdmStaticQrCodeSettingListPlugin", "form": "bdm_static_qrcode_setting",
                 "steps": [{"select": [3]}, {"link": "qrcodestatus"}, {"select": [2]}, {"link": "qrcodestatus"},
                           {"select": [4]}, {"link": "qrcodestatus"}]}
                """.formatted(ORGS, STATIC, PKG));
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {pkId=3, rowIndex=1, orgName=总部, orgNumber=HQ, epName=深圳示例科技}\n"
                + "error: 当前记录还未审核，不能生成静态二维码。\nerror: 组织、企业对象或税号不能为空。"), out);
    }

    /**
     * Org 100 maps through enterprise 10 to tax number TAXA, org 200 to TAXB, and org 300 has no
     * enterprise. Settings 1 and 2 are scan type 1 for TAXA and TAXB, and setting 3 is scan type 2
     * with guidance text. Equipment E1 belongs to enterprise 10, goods 51 and 52 to orgs 100 and
     * 200, and SYS1 is the only access config.
     */
    private static final String SCAN = """
            "bos_org": [{"id": 100, "name": "总部"}, {"id": 200, "name": "分部"}, {"id": 300, "name": "无税号部"}],
            "bdm_enterprise_baseinfo": [{"id": 10, "number": "TAXA"}, {"id": 20, "number": "TAXB"}],
            "bdm_org": [{"id": 100, "epinfo": 10}, {"id": 200, "epinfo": 20}, {"id": 300}],
            "bdm_scaninvoice_setting": [
              {"id": 1, "number": "N1", "invoicetype": "08xdp", "eqinfotaxno": "TAXA", "scantype": "1", "systemcode": "SYS1"},
              {"id": 2, "number": "N2", "invoicetype": "004", "eqinfono": "E1", "eqinfotaxno": "TAXB", "scantype": "1", "systemcode": "SYS1"},
              {"id": 3, "number": "N3", "invoicetype": "026", "eqinfotaxno": "TAXB", "scantype": "2", "systemcode": "SYS1", "scanguidence": "请联系财务"}],
            "bdm_tax_equipment": [{"id": 41, "equipmentno": "E1", "epinfo": 10, "authstatus": "1", "disen": "1"}],
            "bdm_goods_info": [{"id": 51, "number": "G1", "name": "咖啡", "taxrate": "0.06", "price": 12.5, "useorg": 100},
                               {"id": 52, "number": "G2", "name": "茶", "taxrate": "0.13", "useorg": 200}],
            "invsm_app_access_config": [{"id": 61, "code": "SYS1"}]""";

    /**
     * The user text is spliced raw after "org": so it can add fields after the org id. remote
     * fills the remote-service object and is empty when no service is stubbed.
     */
    private static String scan(String user, String remote, String steps) {
        return Scenarios.run("""
                {"user": {"id": 1, "org": %s}, "data": {%s}, "remote": {%s},
                 "plugin": "%sissuesetting.DynamicQRCodeSettingPlugin", "form": "bdm_dynamic_qrcode", "steps": [%s]}
                """.formatted(user, SCAN, remote, PKG, steps));
    }

    @Test
    void scanSettingsOpenOnlyForAnImportedOrg() {
        // Org 900 is not in bdm_org, so the form refuses to open, and equals proves that message
        // is the whole output.
        assertTrue(scan("900", "", "").equals("form not opened: 当前组织未引入发票云，请先在组织管理中引入。"));
    }

    @Test
    void scanSettingsAreLoadedByTheTaxNumbersOfTheChosenOrgs() {
        // Login org 100 loads the TAXA rows (N1). Filtering by orgs 100 and 300 reports 300 as
        // lacking a tax number. The scheme search on org 200 then loads the TAXB rows: N2 with
        // equipment E1, and the scan-type-2 guidance text shown as billguidence.
        String out = scan("100", "", """
                {"filterf7": "orgbasedatafield.id"}, {"search": {"custom": {"orgbasedatafield.id": [100, 300]}}},
                {"search": {"scheme": [["org.id", "=", 200]]}}""");
        assertTrue(out.startsWith("value taxno = TAXA\n"), out);
        assertTrue(out.contains("value number[0] = N1\n"), out);
        // The org filter lists every bos_org row and defaults to the login org 100.
        assertTrue(out.contains("filter items [100=总部, 200=分部, 300=无税号部]: orgfilterap\nfilter default 100: orgfilterap\n"
                + "f7 orgbasedatafield.id offers bos_org [100, 200, 300]\n"
                + "error: 以下组织未引入或未绑定企业税号，本次筛选不生效，请先配置企业信息：无税号部。"), out);
        assertTrue(out.contains("value number[0] = N2\nvalue invoicetype[0] = 004\nvalue eqinfono[0] = E1\n"), out);
        assertTrue(out.contains("value billguidence[0] = 请联系财务"), out);
    }

    @Test
    void scanSettingsOfferNoOrgWithoutAPermittedImportedOne() {
        // This user may use only org 900, which is not imported, so the filter items and the F7
        // are empty and the default is null.
        String out = scan("100, \"orgs\": [900], \"admin\": false", "", "{\"filterf7\": \"orgbasedatafield.id\"}");
        assertTrue(out.contains("filter items []: orgfilterap\nfilter default null: orgfilterap\nf7 orgbasedatafield.id offers bos_org []"), out);
    }

    @Test
    void scanItemsAreCheckedThenReplaceThoseOfTheTaxNumber() {
        // Row 1 gets the non-digital type 004 but no equipment, so the first gsave fails. The
        // message says row 2 because it counts from 1 while the entry counts from 0. After E1 is
        // set, the second save deletes stored setting 1 of TAXA and saves both entry rows as new
        // records 100001 and 100002.
        String out = scan("100", "", """
                {"add": "invsm_goodsinfo_setting"},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 1, "field": "invoicetype", "value": "004,08xdp"}},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 1, "field": "systemcode", "value": "SYS1"}},
                {"item": "gsave"},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 1, "field": "eqinfono", "value": "E1"}},
                {"item": "gsave"}""");
        assertTrue(out.contains("error: 第2行“扫码类型”为“扫码开票”且“发票种类”包含非数电票时，“设备编号”不能为空。"), out);
        assertTrue(out.contains("deleted bdm_scaninvoice_setting 1\nsaved new bdm_scaninvoice_setting 100001 {number=N1,"), out);
        assertTrue(out.contains("saved new bdm_scaninvoice_setting 100002 {number="), out);
        assertTrue(out.contains("invoicetype=004,08xdp, eqinfono=E1, eqinfotaxno=TAXA,"), out);
        assertTrue(out.contains("success: 保存“扫码开票项”成功。"), out);
    }

    @Test
    void billCentreItemsReplaceAllOfScanTypeTwo() {
        // gsave2 deletes stored scan-type-2 setting 3 and saves it again as new record 100001,
        // though the login org's tax number is TAXA and setting 3 belongs to TAXB.
        String out = scan("100", "", "{\"item\": \"gsave2\"}");
        assertTrue(out.contains("deleted bdm_scaninvoice_setting 3\nsaved new bdm_scaninvoice_setting 100001 {number=, invoicetype=026,"), out);
        assertTrue(out.contains("scantype=2,") && out.contains("scanguidence=请联系财务"), out);
    }

    @Test
    void syncSendsTheSavedItemsToTheMessageService() {
        // The remote imac stub accepts only TAXA, so org 100 saves its row and syncs one record.
        // Org 200 resolves to TAXB and is refused by tax number.
        String ok = scan("100", "\"imac\": {\"taxNos\": [\"TAXA\"]}", "{\"item\": \"synctoimac\"}");
        assertTrue(ok.contains("saved new bdm_scaninvoice_setting 100001 {number=N1,"), ok);
        assertTrue(ok.contains("success: 同步成功，共1条"), ok);
        String refused = scan("200", "\"imac\": {\"taxNos\": [\"TAXA\"]}", "{\"item\": \"synctoimac\"}");
        assertTrue(refused.contains("error: 税号TAXB未开通消息服务"), refused);
    }

    @Test
    void batchImportOpensTheImportDialogAndRefreshes() {
        // Closing the import dialog is recorded as closed and is followed by a view refresh.
        String out = scan("100", "", "{\"item\": \"batchimport\"}, {\"close\": {}}");
        assertTrue(out.contains("form shown: bos_importstart Modal params {BillFormId=bdm_scaninvoice_setting, "
                + "ImportPlugin=kd.imc.bdm.formplugin.issuesetting.DynamicQRCodeSettingImportPlugin, OperateKey=importdata,"), out);
        assertTrue(out.contains("form closed: bos_importstart\nview refreshed"), out);
    }

    @Test
    void rowPickersFillTheCurrentRow() {
        // Each click opens a list F7 scoped for the current row: equipment by the org's tax
        // number, goods by use org, access configs without a filter. Closing with a selected id
        // writes that record's values into row 0.
        String out = scan("100", "", """
                {"click": "eqinfono"}, {"close": {"selected": [41]}}, {"click": "goodsname"}, {"close": {"selected": [51]}},
                {"click": "systemcode"}, {"close": {"selected": [61]}}""");
        assertTrue(out.contains("form shown: bos_listf7 Modal list bdm_tax_equipment rows [epinfo.number = TAXA"), out);
        assertTrue(out.contains("value eqinfono[0] = E1\n"), out);
        assertTrue(out.contains("form shown: bos_listf7 Modal list bdm_goods_info rows [useorg = 100"), out);
        // Goods 51 fills name, code, rate and price in one go.
        assertTrue(out.contains("value goodsname[0] = 咖啡\nvalue goodscode[0] = G1\nvalue taxrate[0] = 0.06\nvalue price[0] = 12.5"), out);
        assertTrue(out.contains("form shown: bos_listf7 Modal list invsm_app_access_config\n"), out);
    }

    @Test
    void rowRulesKeepFlagsAndGoodsConsistent() {
        // Run as org 200. Goods 52 has no price, so picking it sets price 0.0. Clearing goodsname
        // then blanks the code, rate and price. Turning phone display off clears and locks the
        // required flag. A new row gets TAXB and an empty number.
        String out = scan("200", "", """
                {"click": "goodsname"}, {"close": {"selected": [52]}},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 0, "field": "goodsname", "value": ""}},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 0, "field": "phonedisplayflag", "value": true}},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 0, "field": "phonerequiredflag", "value": true}},
                {"set": {"entry": "invsm_goodsinfo_setting", "row": 0, "field": "phonedisplayflag", "value": false}},
                {"add": "invsm_goodsinfo_setting"}""");
        assertTrue(out.contains("value price[0] = 0.0\nvalue goodsname[0] = \nvalue goodscode[0] = \nvalue taxrate[0] = \nvalue price[0] = \n"), out);
        assertTrue(out.contains("value phonedisplayflag[0] = false\nvalue phonerequiredflag[0] = false\nenabled false: phonerequiredflag[0]"), out);
        assertTrue(out.contains("row added invsm_goodsinfo_setting[2]\nvalue eqinfotaxno[2] = TAXB\nvalue number[2] = "), out);
    }

    @Test
    void importedScanRowsAreCheckedEnrichedAndFailingOnesDropped(@TempDir Path dir) throws Exception {
        // The first row is the header of field keys. Spreadsheet rows 2 to 4 hold a full valid
        // row, a row with no invoice type, and a row naming unknown equipment E9.
        String[][] rows = {{"eqinfotaxno", "invoicetype", "eqinfono", "goodscode", "systemcode", "scantype"},
                {"TAXA", "08xdp", "E1", "G1", "SYS1", "1"}, {"TAXA", "", "", "", "SYS1", "1"}, {"TAXA", "004", "E9", "", "SYS1", "1"}};
        Path file = dir.resolve("scan.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Empty strings are left as absent cells rather than empty-text cells.
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            book.write(out);
        }
        // Backslashes become forward slashes so that a Windows temp path does not put escape
        // sequences into the JSON string.
        String out = Scenarios.run("""
                {"data": {%s}, "plugin": "%sissuesetting.DynamicQRCodeSettingImportPlugin", "form": "bdm_scaninvoice_setting",
                 "import": "%s"}""".formatted(SCAN, PKG, file.toString().replace("\\", "/")));
        // Failures are reported by spreadsheet row number, with the header as row 1, so the bad
        // rows are 3 and 4.
        assertTrue(out.contains("import row 3 failed: 第3行“发票类型”不能为空。\nimport row 4 failed: 第4行“设备编号”不存在。\n"), out);
        // The passing row is filled from goods G1 (name, price 12.5, rate 0.06), and its eqinfono
        // is stored empty although the file gave E1.
        assertTrue(out.contains("invoicetype=08xdp, eqinfono=, eqinfotaxno=TAXA, goodsname=咖啡, goodscode=G1, price=12.5, taxrate=0.06,"), out);
        // Only record 100001 is saved; both failing rows are dropped.
        assertFalse(out.contains("saved new bdm_scaninvoice_setting 100002"), out);
    }

    /**
     * Tax code 1 is a plain item at 0.06, code 2 is a summary item, and code 3 has a number and
     * rate 0.13. Goods 51 uses code 1 and goods 52 uses code 2. Setting 7 already exists for org
     * 100 with a code and two extension rows that share the key name, which the save check
     * rejects.
     */
    private static final String STATIC_FORM_DATA = """
            "bdm_enterprise_baseinfo": [{"id": 10, "number": "91440300MA5QRCODE1", "name": "深圳示例科技"}],
            "bdm_org": [{"id": 100, "name": "总部", "number": "HQ", "epinfo": 10}],
            "er_taxclasscode": [{"id": 1, "taxrate": 0.06, "sumitem": "0"}, {"id": 2, "sumitem": "1"},
                                {"id": 3, "number": "1070101010100000000", "taxrate": 0.13, "sumitem": "0"}],
            "bdm_goods_info": [{"id": 51, "name": "咨询服务", "specifications": "标准", "unit": "次", "taxcode": 1, "taxrate": "0.06", "price": 100},
                               {"id": 52, "name": "汇总项", "taxcode": 2}],
            "bdm_static_qrcode_setting": [{"id": 7, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "qrcodestatus": "1",
                "static_qrcode_set_entry": [{"fieldkey": "name"}, {"fieldkey": "name"}]}]""";

    /**
     * pk is spliced just before "steps". It is empty for a new record, or a fragment such as "pk":
     * 7, that ends in a comma.
     */
    private static String staticForm(String pk, String steps) {
        return Scenarios.run("""
                {"data": {%s}, "plugin": "%sstaticqrcode.BdmStaticQrCodeSettingFormPlugin", "form": "bdm_static_qrcode_setting",
                 %s "steps": [%s]}""".formatted(STATIC_FORM_DATA, PKG, pk, steps));
    }

    @Test
    void staticFormDefaultsAndOrgPickFillEnterpriseAndTaxNumber() {
        // A new record gets a locked 13-digit number, and phone_input stays hidden until
        // phone_visable is set. Picking org 100 fills enterprise 10 and its tax number.
        String out = staticForm("", "{\"f7\": {\"field\": \"org\", \"selected\": [100]}}, {\"set\": {\"phone_visable\": true}}");
        assertTrue(out.matches("(?s)value number = \\d{13}\nenabled false: number\nvisible false: phone_input\n.*"), out);
        assertTrue(out.contains("value org = #100\nvalue epinfo = #10\nvalue taxno = 91440300MA5QRCODE1\nvalue phone_visable = true\nvisible true: phone_input"), out);
    }

    @Test
    void chosenExtensionFieldsBecomeLockedRowsEachWithItsOwnBizControl() {
        // The picker opens with an empty key list for a new record. Each returned entry becomes
        // its own row with its own bizControl. The key, type and value cells of the added row are
        // disabled.
        String out = staticForm("", """
                {"click": "fieldname"}, {"close": {"returnData": [{"fieldName": "姓名", "fieldKey": "name", "bizControl": "A"},
                                                                 {"fieldName": "工号", "fieldKey": "empno", "bizControl": "B"}]}}""");
        assertTrue(out.contains("form shown: bdm_static_select_field \"选择扩展字段弹框\" Modal params {fieldKeyList=[]}"), out);
        assertTrue(out.contains("value bizcontrol[0] = A\n") && out.contains("value bizcontrol[1] = B\n"), out);
        assertTrue(out.contains("enabled false: fieldkey[1]\nenabled false: fieldtype[1]\nenabled false: fieldvalue[1]"), out);
    }

    @Test
    void goodsPickFillsTheLineUnlessItsTaxCodeIsASummaryItem() {
        // Goods 52 points at summary tax code 2 and is rejected. Goods 51 fills the line, and its
        // tax-inclusive price is 100 × (1 + 0.06) = 106.00, shown with two decimals.
        String out = staticForm("", """
                {"add": "static_qrcode_issue_entry"}, {"f7": {"field": "goodscode", "entry": "static_qrcode_issue_entry", "selected": [52]}},
                {"f7": {"field": "goodscode", "entry": "static_qrcode_issue_entry", "selected": [51]}}""");
        assertTrue(out.contains("error: 税收分类编码为汇总项或不存在。"), out);
        assertTrue(out.contains("value goodsname[0] = 咨询服务\nvalue specification[0] = 标准\nvalue unit[0] = 次\nvalue taxcode[0] = #1\n"
                + "value taxrate[0] = 0.06\nvalue taxunitprice[0] = 106.00"), out);
    }

    @Test
    void taxCodePolicyAndRateStayConsistent() {
        // Tax code 3 sets rate 0.13 and shows a unit tip. The simple-levy policy sets 0.05 and the
        // exemption sets 0. Typing 0.13 afterwards is refused with a tip, and the rate is reset to
        // 0.
        String out = staticForm("", """
                {"add": "static_qrcode_issue_entry"},
                {"set": {"entry": "static_qrcode_issue_entry", "row": 0, "field": "taxcode", "value": 3}},
                {"set": {"entry": "static_qrcode_issue_entry", "row": 0, "field": "privilegeflag", "value": "1"}},
                {"set": {"entry": "static_qrcode_issue_entry", "row": 0, "field": "privilegetype", "value": "按5%简易征收"}},
                {"set": {"entry": "static_qrcode_issue_entry", "row": 0, "field": "privilegetype", "value": "免税"}},
                {"set": {"entry": "static_qrcode_issue_entry", "row": 0, "field": "taxrate", "value": "0.13"}}""");
        assertTrue(out.contains("value taxrate[0] = 0.13\ntip: 请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！"), out);
        assertTrue(out.contains("value privilegetype[0] = 按5%简易征收\nvalue taxrate[0] = 0.05\nvalue privilegetype[0] = 免税\nvalue taxrate[0] = 0\n"), out);
        assertTrue(out.contains("tip: 第1行“优惠政策”是“免税”，税率只能为0。\nvalue taxrate[0] = 0\n"), out);
    }

    @Test
    void staticSettingSaveChecksAndResetsTheCodeOfAnEditedRecord() {
        // A new record fails to save until an org is chosen. It then fails again because setting 7
        // already exists for that org's tax number.
        String dup = staticForm("", """
                {"op": "save"}, {"f7": {"field": "org", "selected": [100]}}, {"op": "save"}""");
        assertTrue(dup.contains("error: 组织、企业对象或税号不能为空。\noperation save cancelled"), dup);
        assertTrue(dup.contains("error: 当前组织税号对应的静态二维码配置数据已经存在。\noperation save cancelled"), dup);
        // Editing record 7 first fails on the duplicate key name. Renaming row 1 to alias lets the
        // save through, and qrcodestatus is reset to 0 before the record is stored.
        String edit = staticForm("\"pk\": 7,", """
                {"op": "save"}, {"set": {"entry": "static_qrcode_set_entry", "row": 1, "field": "fieldkey", "value": "alias"}}, {"op": "save"}""");
        assertTrue(edit.contains("error: 不能够出现重复的字段键:[name]\noperation save cancelled"), edit);
        assertTrue(edit.contains("value qrcodestatus = 0\nsaved bdm_static_qrcode_setting 7 {"), edit);
    }
}
