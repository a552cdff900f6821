package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * QR codes: the org QR-code list and its add dialog, the static QR-code list and form, the
 * scan-to-invoice settings and their import.
 */
class QrCodeTest {

    private static final String PKG = "kd.imc.bdm.formplugin.";

    private static final String ORGS = """
            "bdm_enterprise_baseinfo": [{"id": 10, "number": "91440300MA5QRCODE1", "name": "深圳示例科技"}],
            "bdm_org": [{"id": 100, "name": "总部", "number": "HQ", "epinfo": 10, "qrcodestatus": "1"},
                        {"id": 200, "name": "分部", "number": "BR", "qrcodestatus": "1"},
                        {"id": 300, "name": "别部", "number": "OT", "epinfo": 10, "qrcodestatus": "1"},
                        {"id": 400, "name": "无码", "number": "NO", "epinfo": 10, "qrcodestatus": "0"}]""";

    private static final String CLOUD_URL = """
            "invsm_param_configuration": [{"id": 1, "config_type": "bdm_ismc_config_move",
                "config_key": "bdm_ismc_config_move_cloud_url", "config_value": "http://127.0.0.1:1/ismc"}]""";

    @Test
    void orgQrCodeListShowsPermittedOrgsAndPreviews() {
        String out = Scenarios.run("""
                {"user": {"id": 1, "org": 100, "orgs": [100, 200], "admin": false}, "data": {%s},
                 "plugin": "%sissuesetting.QrCodeListPlugin", "form": "bdm_org",
                 "steps": [{"select": [100]}, {"link": "qrcodestatus"}, {"select": [200]}, {"link": "qrcodestatus"}]}
                """.formatted(ORGS, PKG));
        assertTrue(out.startsWith("list rows of bdm_org: [100, 200]"), out);
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {rowIndex=1, orgName=总部, orgNumber=HQ, epName=深圳示例科技}"), out);
        assertTrue(out.endsWith("error: 请先给选中组织绑定企业信息，再创建二维码"), out);
    }

    @Test
    void addingAnOrgQrCodeNeedsThePermissionAndTheMobileCloud() {
        String scenario = """
                {"user": {"id": 1, "org": 100%s}, "data": {%s%s},
                 "plugin": "%sissuesetting.QrCodeListPlugin", "form": "bdm_org",
                 "steps": [{"item": "addqrcode"}]}""";
        String noUrl = Scenarios.run(scenario.formatted("", ORGS, "", PKG));
        assertTrue(noUrl.contains("error: 未初始化移动云，请前往“发票云>系统管理>云应用参数配置>移动云参数配置”进行初始化。"), noUrl);
        String noPerm = Scenarios.run(scenario.formatted(", \"perms\": [\"bdm_org/modify\"]", ORGS, "," + CLOUD_URL, PKG));
        assertTrue(noPerm.contains("error: 无“生成二维码”权限，请联系管理员。"), noPerm);
        String ok = Scenarios.run(scenario.formatted("", ORGS, "," + CLOUD_URL, PKG));
        assertTrue(ok.contains("form shown: bdm_add_qrcode Modal"), ok);
    }

    private static final String STATIC = """
            "bdm_static_qrcode_setting": [
               {"id": 1, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "1", "qrcodestatus": "0"},
               {"id": 2, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "A", "enable": "1", "qrcodestatus": "0"},
               {"id": 3, "org": 100, "epinfo": 10, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "1", "qrcodestatus": "1"},
               {"id": 4, "org": 100, "taxno": "91440300MA5QRCODE1", "status": "C", "enable": "0", "qrcodestatus": "1"}]""";

    @Test
    void staticQrCodeIsGeneratedForOneAuditedEnabledRecordOnly() {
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
        String out = Scenarios.run("""
                {"data": {%s, %s}, "plugin": "%sstaticqrcode.BdmStaticQrCodeSettingListPlugin", "form": "bdm_static_qrcode_setting",
                 "steps": [{"select": [3]}, {"link": "qrcodestatus"}, {"select": [2]}, {"link": "qrcodestatus"},
                           {"select": [4]}, {"link": "qrcodestatus"}]}
                """.formatted(ORGS, STATIC, PKG));
        assertTrue(out.contains("form shown: bdm_createqrcode Modal params {pkId=3, rowIndex=1, orgName=总部, orgNumber=HQ, epName=深圳示例科技}\n"
                + "error: 当前记录还未审核，不能生成静态二维码。\nerror: 组织、企业对象或税号不能为空。"), out);
    }
}
