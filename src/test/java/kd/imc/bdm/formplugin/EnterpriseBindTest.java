/*
 * Drives the enterprise-binding form on organisation 200 through OrgEditTest.run and checks the
 * text log that the run returns. Each test passes a JSON array of steps (set, add, item, upload,
 * click, custom, callback, answer), which bind wraps as the scenario's steps member. The log
 * records value changes, visibility, tips, errors, saves and tax-platform calls in the order they
 * happen. Many assertions therefore join several lines with newlines, which pins both the content
 * and the order of the form's reactions.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Binding an enterprise to an organisation (EnterpriseInfoBindPlugin), played on the unbound
 * organisation 200 of org/bind-enterprise.json; tax number 91440300MA5EXAMPLE is bound to org 100.
 */
class EnterpriseBindTest {

    /**
     * The steps text is spliced in unescaped, so it must already be a valid JSON array; an empty
     * array "[]" only opens the form, so just its load-time behaviour shows up in the log.
     */
    private static String bind(String steps) {
        return OrgEditTest.run("/org/bind-enterprise.json", "{\"steps\": " + steps + "}");
    }

    @Test
    void prefillFromTheOrganisationAndItsHostName() {
        // With no steps the log holds only what opening does: the code, name, parent and id come
        // from organisation 200, country and company property get defaults, tax_city is shown, and
        // the renamed organisation is saved.
        String out = bind("[]");
        assertTrue(out.contains("value orgcode = ORG200\nvalue orgname = 华东公司\nvalue parentorg = 集团\nvalue orgid = 200"), out);
        assertTrue(out.contains("value country_area = #1\nvalue company_property = 1"), out);
        assertTrue(out.contains("visible true: tax_city\nmodel:"), out);
        assertTrue(out.contains("value orgname = 华东公司（新）\nsaved bdm_org 200 {number=ORG200, name=华东公司（新）"), out);
    }

    @Test
    void companyLookUpByNameAndPick() {
        // queryTitle searches by the partial name, the callback step answers the client call, and
        // updateBuyerTaxNo picks a result; its payload quotes are escaped twice because the JSON
        // string sits inside JSON inside a text block.
        String out = bind("""
                [{"custom": {"control": "epnamequery", "key": "queryTitle", "args": "绑定"}}, {"callback": "epnamequery"},
                 {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"绑定科技有限公司\\", \\"tax\\": \\"91310000MA1BIND01\\"}"}}]""");
        // The search text is written to enterprisename before the callback is asked for, and the
        // matches go back to epnamequery under companyInfos with the eventkey echoed.
        assertTrue(out.contains("value enterprisename = 绑定\nclient call-back asked: epnamequery in 0 ms\n"
                + "data {\"companyInfos\":[{\"name\":\"绑定科技有限公司\",\"taxNo\":\"91310000MA1BIND01\"}],\"eventkey\":\"queryTitle\"} sent to epnamequery"), out);
        // Picking a company writes taxno first and enterprisename second.
        assertTrue(out.contains("value taxno = 91310000MA1BIND01\nvalue enterprisename = 绑定科技有限公司"), out);
    }

    @Test
    void saveChecksThenBindsEnterpriseQualificationSellerAndTaxPlatform() {
        // Four saves in one run. The first fails on the empty used-name row added by add. The
        // second fails because the tax number is bound to org 100. The third, with a fresh number
        // but no address, is rolled back. The fourth succeeds; upload followed by deletefile
        // leaves the licence URL empty.
        String out = bind("""
                [{"set": {"enterprisename": "绑定科技有限公司", "taxno": "91440300MA5EXAMPLE"}},
                 {"add": "usednameentry"}, {"item": "btn_save"}, {"set": {"entry": "usednameentry", "row": 0, "field": "used_name", "value": "绑定旧名"}},
                 {"item": "btn_save"}, {"set": {"taxno": "91310000MA1BIND01"}}, {"item": "btn_save"},
                 {"set": {"addrtel": "上海浦东 021-5", "bankaccount": "建行 789", "epqualification": "0", "issuechannel": "2",
                          "enterpriserole": "1", "leqiid": "LQ200", "leqisecret": "s2"}},
                 {"upload": "pom.xml"}, {"click": "deletefile"}, {"item": "btn_save"}]""");
        assertTrue(out.contains("tip: 请填写“曾用名”第1行名称。"), out);
        assertTrue(out.contains("error: 该税号已被其他企业绑定，请重新输入。"), out);
        assertTrue(out.contains("transaction marked for rollback\nerror: 地址电话不能为空。"), out);
        // The tax-platform connection test is logged before the enterprise base record is written.
        assertTrue(out.contains("tax platform: connection tested for 91310000MA1BIND01\nsaved new bdm_enterprise_baseinfo 100001 {number=91310000MA1BIND01, name=绑定科技有限公司, org=200"), out);
        assertTrue(out.contains("businesslicenseurl=, castatus=0"), out);
        assertTrue(out.contains("issuechannel=2, enterpriserole=1, accessepinfo=0, leqiid=LQ200, leqisecret=s2"), out);
        assertTrue(out.contains("usednameentry=[{used_name=绑定旧名"), out);
        assertTrue(out.contains("value epid = 100001\nsaved new bdm_enterprise_info 100003 {epinfo=100001, tobaccomark=0"), out);
        assertTrue(out.contains("saved bdm_org 200 {number=ORG200, name=华东公司（新）, epinfo=100001, parentname=, enterprisemainorg=1"), out);
        // The existing invoice setting with the same tax number keeps its old address and bank and
        // gets ischeck=0, while a new one built from the form gets ischeck=1.
        assertTrue(out.contains("saved sim_invoice_setting 31 {taxno=91310000MA1BIND01, invoiceaddr=上海 021-1, openuserbank=中行 1, ischeck=0"), out);
        assertTrue(out.contains("saved new sim_invoice_setting 100004 {taxno=91310000MA1BIND01, invoiceaddr=上海浦东 021-5, openuserbank=建行 789, ischeck=1"), out);
        assertTrue(out.contains("saved new bdm_invoice_permission 100005 {epinfo=100001, servergroup=0, authstate=0"), out);
        // Tax-platform initialisation, with enterprise role 1, is logged only after the view has
        // closed.
        assertTrue(out.contains("view closed\ntax platform: 91310000MA1BIND01 initialised as role 1"), out);
    }

    @Test
    void aBoundTaxNoTypedInLowerCaseIsRefused() {
        // Typing the bound number in lower case is still refused, and nothing is saved. This shows
        // that the bound-number check ignores letter case.
        String out = bind("""
                [{"set": {"enterprisename": "绑定科技有限公司", "taxno": "91440300ma5example", "addrtel": "上海 1", "bankaccount": "中行 1",
                          "epqualification": "0"}}, {"item": "btn_save"}]""");
        assertTrue(out.contains("error: 该税号已被其他企业绑定，请重新输入。"), out);
        assertFalse(out.contains("saved new bdm_enterprise_baseinfo"), out);
    }

    @Test
    void leqiFieldsAndTheNonStandardTaxNoConfirm() {
        // The first save stops with a tip because no enterprise role is set. After a role is set,
        // saving asks for confirmation of the 16-digit tax number, and "No" cancels. Clearing the
        // role and answering "Yes" then fails on the missing tobacco start date, because
        // epqualification is 1. The last save succeeds.
        String out = bind("""
                [{"set": {"enterprisename": "绑定科技", "taxno": "9131000012345678", "addrtel": "上海 1", "bankaccount": "中行 1",
                          "epqualification": "1", "authtype": "5"}},
                 {"item": "btn_save"}, {"set": {"enterpriserole": "2", "accesstaxno": "X", "leqiid": "LQ9"}}, {"item": "btn_save"}, {"answer": "No"},
                 {"set": {"enterpriserole": "", "authtype": "1"}}, {"item": "btn_save"}, {"answer": "Yes"},
                 {"set": {"tobaccostartdate": "2026-01-01"}}, {"item": "btn_save"}, {"answer": "Yes"}]""");
        assertTrue(out.contains("tip: 收票税局通道配置中选择的有乐企平台，请检查企业角色是否填写了。"), out);
        // The number 9131000012345678 has 16 characters, which is none of 15, 17, 18 or 20, so a
        // Yes/No confirmation is asked instead of an error.
        assertTrue(out.contains("confirm YesNo: 当前税号为9131000012345678，共16位，非标准税号位数(15/17/18/20位)，是否确认保存？"), out);
        assertTrue(out.contains("transaction marked for rollback\nerror: 请选择“卷烟企业启用时间”。\ntransaction rolled back"), out);
        assertTrue(out.contains("saved new bdm_enterprise_info 100003 {epinfo=100002, tobaccomark=1, tobaccoexpirestarttime="), out);
        assertTrue(out.contains("view closed"), out);
        // No tax-platform connection test or initialisation is logged for this setup.
        assertFalse(out.contains("tax platform:"), out);
    }

    @Test
    void fieldReactions() {
        // Each set step is applied on its own, so the log shows the reaction to every single
        // change in turn.
        String out = bind("""
                [{"set": {"epqualification": "1"}}, {"set": {"epqualification": "3"}}, {"set": {"issuechannel": "3"}},
                 {"set": {"authtype": "7"}}, {"set": {"issuechannel": "1"}}, {"set": {"country_area": 3}}]""");
        assertTrue(out.contains("value epqualification = 1\nvisible true: tobaccodate\nvalue epqualification = 3\nvisible false: tobaccodate"), out);
        // After authtype changes, the leqiid caption is set again, and it stays the "使用单位" wording
        // while issuechannel is still 3. It goes back to the plain caption only when issuechannel
        // becomes 1.
        assertTrue(out.contains("value issuechannel = 3\ncaption \"使用单位乐企ID\": leqiid\nvalue authtype = 7\ncaption \"使用单位乐企ID\": leqiid\n"
                + "value issuechannel = 1\ncaption \"乐企ID\": leqiid"), out);
        // The log prints base-data values with a # before the id, so setting country_area to 3
        // appears as #3; that value hides tax_city.
        assertTrue(out.contains("value country_area = #3\nvisible false: tax_city"), out);
    }
}
