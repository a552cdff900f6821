/*
 * Plays the organisation edit form, the rename dialog and the bind-enterprise form from JSON
 * scenarios in test resources, each patched per test by run. Most tests switch to edit mode first,
 * drive name look-ups and tax-number changes through custom events on the epnamequery control,
 * save through the save item and answer confirms with answer steps. Assertions read the records
 * saved or deleted, the calls to the tax platform, CA and cloud services, and the tips shown.
 * Several tests compare the log's tail after its last "model: " dump to prove nothing else
 * happened.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The organisation edit form (OrgEditPlugin with OrgEditControl) and the rename dialog, played on
 * the organisation of org/org-edit.json: an enterprise with a CA, two Baiwang terminals and a
 * tax-control disk, two seller rows.
 */
class OrgEditTest {

    /** The org edit scenario with the patch's keys put in; its data rows merge by id. */
    static String run(String base, String patch) {
        // base is a classpath resource path; the scenario is read whole as UTF-8.
        try (InputStream in = OrgEditTest.class.getResourceAsStream(base)) {
            // OrderedField keeps keys, and so steps and seed rows, in file order, which the line
            // order of the log depends on.
            JSONObject s = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject p = JSON.parseObject(patch, Feature.OrderedField);
            for (String key : p.keySet()) {
                // Any key other than data, such as steps, params, user or remote, replaces the
                // base value outright.
                if (!"data".equals(key)) {
                    s.put(key, p.get(key));
                    continue;
                }
                for (String entity : p.getJSONObject("data").keySet()) {
                    // Data merges per entity; an entity absent from the base gets a new, empty
                    // array first.
                    JSONArray rows = s.getJSONObject("data").getJSONArray(entity);
                    if (rows == null) {
                        rows = new JSONArray();
                        s.getJSONObject("data").put(entity, rows);
                    }
                    for (Object row : p.getJSONObject("data").getJSONArray(entity)) {
                        JSONObject r = (JSONObject) row;
                        // A patch row matches a base row by equal id, and the first match wins.
                        JSONObject same = (JSONObject) rows.stream().filter(x -> ((JSONObject) x).get("id").equals(r.get("id"))).findFirst().orElse(null);
                        if (same == null) {
                            rows.add(r);
                        } else {
                            // putAll overwrites only the keys the patch row gives: {"id": 10,
                            // "castatus": "0"} changes one field of enterprise 10 and keeps the
                            // rest.
                            same.putAll(r);
                        }
                    }
                }
            }
            // The merged scenario is serialised back to JSON text for the runner.
            return Scenarios.run(s.toJSONString());
        } catch (java.io.IOException e) {
            // An IOException from reading the resource becomes unchecked, so tests need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    private static String edit(String patch) {
        return run("/org/org-edit.json", patch);
    }

    @Test
    void openLoadsOrgEnterpriseDevicesAndSellers() {
        // An empty patch shows what opening the form loads on its own.
        String out = edit("{}");
        assertTrue(out.contains("value epname = 示例科技\nvalue taxno = 91440300MA5EXAMPLE"), out);
        assertTrue(out.contains("value filename = licence.pdf"), out);
        assertTrue(out.contains("value periodofdvalidity = 2026-01-01~2028-01-01\nvalue cacertificatestatus = 1"), out);
        assertTrue(out.contains("value used_name[0] = 老名科技"), out);
        // Both device numbers are offered, and BW001 is preselected as the default device.
        assertTrue(out.contains("items [BW001, TC001] of defaultequipment\nvalue defaultequipment = BW001"), out);
        // Terminals T1 and T2 fill the terminal list for BW001.
        assertTrue(out.contains("items [T1, T2] of defaultterminal\n"), out);
        assertTrue(out.contains("defaultequipment=BW001, defaultterminal=T2"), out);
        assertTrue(out.contains("value filter_tag[1] = 门店A\nvalue setId[1] = 32"), out);
        // Opening already saves seller row 31 with the enterprise's tax number, address and bank,
        // marked as default.
        assertTrue(out.contains("saved sim_invoice_setting 31 {taxno=91440300MA5EXAMPLE, invoiceaddr=深圳南山 0755-1, openuserbank=招行 123, ischeck=1"), out);
        assertTrue(out.contains("\"buyerNameTxt\":\"示例科技\""), out);
        assertTrue(out.contains("items [13800000000, 13900000000] of alleinvoiceaccount\nvalue alleinvoiceaccount = 13800000000"), out);
    }

    @Test
    void editModeShowsSaveAndEnablesTheNameControl() {
        // disable_custom_view is the client call-back that locks the view; the edit item then
        // unlocks it and shows save.
        String out = edit("{\"steps\": [{\"callback\": \"disable_custom_view\"}, {\"item\": \"edit\"}]}");
        assertTrue(out.contains("\"eventkey\":\"disable_title\""), out);
        assertTrue(out.contains("visible true: save\nenabled true: cotentflex\nenabled true: taxno"), out);
        assertTrue(out.contains("visible true: saleraddrflexpanelap\ndata {\"buyername\":\"示例科技\",\"eventkey\":\"enable_title\""), out);
    }

    @Test
    void saveRefusesABoundTaxNoAndMissingTobaccoDateThenSaves() {
        // Three saves: the first with a tax number bound to enterprise 11, the second with
        // qualification "1" but no tobacco start date, the third complete.
        String out = edit("""
                {"data": {"bdm_org": [{"id": 101, "number": "ORG101", "name": "华北公司", "epinfo": 11}],
                          "bdm_enterprise_baseinfo": [{"id": 11, "number": "91451575GT0CSBKS1", "name": "别家科技"}]},
                 "steps": [{"item": "edit"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"示例科技新\\", \\"tax\\": \\"91110000MA0OTHER1\\"}"}},
                   {"item": "save"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"示例科技新\\", \\"tax\\": \\"91440300MA5EXAMPLE\\"}"}},
                   {"set": {"epqualification": "1"}}, {"item": "save"},
                   {"set": {"tobaccostartdate": "2026-01-01", "alleinvoiceaccount": "13900000000"}}, {"item": "save"}]}""");
        assertTrue(out.contains("tip: 该税号已被其他企业绑定，请重新输入"), out);
        // The missing tobacco date is found inside the save transaction, which is rolled back
        // before the error is shown.
        assertTrue(out.contains("transaction marked for rollback\ntransaction rolled back\nerror: 请选择卷烟企业启用时间"), out);
        assertTrue(out.contains("saved bdm_enterprise_info 20 {epinfo=10, tobaccomark=1, tobaccoexpirestarttime=Thu Jan 01"), out);
        assertTrue(out.contains("saved bdm_enterprise_baseinfo 10 {number=91440300MA5EXAMPLE, name=示例科技新"), out);
        assertTrue(out.contains("saved bdm_org 100 {number=ORG100, name=华南公司, epinfo=10"), out);
        // The org keeps default device BW001, terminal T2, its device ids joined by commas and the
        // chosen account.
        assertTrue(out.contains("defaultdev=BW001, defaultterminal=T2, devlist_tag=501,502,503, alleaccount=61"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        // The save also creates an invoice permission for enterprise 10 in server group 0.
        assertTrue(out.contains("saved new bdm_invoice_permission 100002 {epinfo=10, servergroup=0, authstate=0"), out);
    }

    @Test
    void leqiChannelNeedsItsFieldsIsTestedAndInitialisedAfterTheTaxNoLengthConfirm() {
        // The 16-digit tax number is not 15, 17, 18 or 20 digits long, so each save stops at a
        // confirm before going on.
        String out = edit("""
                {"steps": [{"item": "edit"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"示例科技\\", \\"tax\\": \\"9144030012345678\\"}"}},
                   {"set": {"authtype": "5"}}, {"item": "save"},
                   {"set": {"issuechannel": "2", "enterpriserole": "1", "leqiid": "LQ001", "leqisecret": "bad"}}, {"item": "save"}, {"answer": "Yes"},
                   {"set": {"leqisecret": "sec"}}, {"item": "save"}, {"answer": "Yes"}]}""");
        // The first save with authtype 5 is refused because enterpriserole is still empty.
        assertTrue(out.contains("tip: 收票税局通道配置中选择的有乐企平台，请检查企业角色是否填写了。"), out);
        assertTrue(out.contains("confirm YesNo: 当前税号为9144030012345678，共16位，非标准税号位数（15/17/18/20位），是否确认保存？"), out);
        // After Yes, the bad secret fails the platform connection test and nothing is saved.
        assertTrue(out.contains("error: 乐企平台编号或密钥错误"), out);
        // With the right secret, the connection is tested before the enterprise is saved, and the
        // platform is initialised with role 1 before the org is saved.
        assertTrue(out.contains("tax platform: connection tested for 9144030012345678\nsaved bdm_enterprise_baseinfo 10 {number=9144030012345678"), out);
        assertTrue(out.contains("issuechannel=2, enterpriserole=1, accessepinfo=0, leqiid=LQ001, leqisecret=sec"), out);
        assertTrue(out.contains("tax platform: 9144030012345678 initialised as role 1\nsaved bdm_org 100"), out);
        // After a successful save the view is locked again.
        assertTrue(out.matches("(?s).*success: 保存成功\n.*\"eventkey\":\"disable_title\".*"), out);
    }

    @Test
    void blankNameAndTaxNoDeleteTheEnterpriseWithItsSellerRows() {
        // Clearing both name and tax number turns the save into a delete of the enterprise and all
        // that hangs on it.
        String out = edit("""
                {"data": {"bdm_invoice_permission": [{"id": 40, "epinfo": 10, "servergroup": "0"}]},
                 "steps": [{"item": "edit"}, {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"\\"}"}},
                   {"set": {"taxno": ""}}, {"item": "save"}, {"answer": "Yes"}]}""");
        assertTrue(out.contains("confirm YesNo: 企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？\nconfirm buttons: [确认删除, 取消]"), out);
        // Seller rows go first, then the enterprise, its info and permission 40; the org itself is
        // kept with epinfo 0.
        assertTrue(out.contains("deleted sim_invoice_setting 31\ndeleted sim_invoice_setting 32\ndeleted bdm_enterprise_baseinfo 10\n"
                + "deleted bdm_enterprise_info 20\ndeleted bdm_invoice_permission 40\nsaved bdm_org 100 {number=ORG100, name=华南公司, epinfo=0, parentname=集团, enterprisemainorg=0"), out);
        // The form closes after the deletion.
        assertTrue(out.contains("tip: 企业信息删除成功。\nview closed"), out);
    }

    @Test
    void caApplyNeedsTheLegalPersonAndOnlyOnceThenRenews() {
        // Enterprise 10 starts with castatus "0" and a blank legal person, so updating is refused
        // and applying first needs the name.
        String out = edit("""
                {"data": {"bdm_enterprise_baseinfo": [{"id": 10, "castatus": "0", "publicperson": ""}]},
                 "steps": [{"item": "updateca"}, {"item": "createca"}, {"set": {"publicperson": "李四"}}, {"item": "createca"},
                   {"item": "createca"}, {"item": "updateca"}]}""");
        assertTrue(out.contains("tip: 已申请CA证书，才可以更新CA。\ntip: 法人名称不能为空"), out);
        assertTrue(out.contains("publicperson=李四"), out);
        assertTrue(out.contains("CA: certificate issued to 91440300MA5EXAMPLE"), out);
        // The issued certificate sets castatus 1 and a start time written as a Date string.
        assertTrue(out.matches("(?s).*CA: certificate issued to [^\n]*\nsaved bdm_enterprise_baseinfo 10 \\{[^\n]*castatus=1, castarttime=\\w{3} \\w{3} \\d\\d .*"), out);
        assertTrue(out.matches("(?s).*success: 申请CA成功。\nvalue cacertificatestatus = 1\nvalue periodofdvalidity = \\d{4}-\\d\\d-\\d\\d~\\d{4}.*"), out);
        // A second apply is refused, after which updating renews the certificate.
        assertTrue(out.contains("tip: 已申请CA证书，请勿重复申请。\nCA: certificate renewed for 91440300MA5EXAMPLE"), out);
        assertTrue(out.contains("success: 更新CA成功"), out);
        // A user holding only the save permission is refused the apply, and the CA service is
        // never called.
        String denied = edit("{\"user\": {\"id\": 1, \"org\": 100, \"perms\": [\"bdm_org_edit/save\"]}, \"steps\": [{\"item\": \"createca\"}]}");
        assertTrue(denied.contains("error: 无“申请CA”权限，请联系管理员。"), denied);
        assertFalse(denied.contains("CA: "), denied);
    }

    @Test
    void renameOpensTheDialogAndReloadsOnRefresh() {
        // Closing the rename dialog with "refresh" reloads the view and asks the client to lock it
        // again after 800 ms.
        String out = edit("{\"steps\": [{\"item\": \"renameorg\"}, {\"close\": {\"returnData\": \"refresh\"}}]}");
        assertTrue(out.contains("form shown: bdm_org_rename Modal params {epname=示例科技, id=10}"), out);
        assertTrue(out.contains("success: 企业名称变更成功。\nview refreshed\nvisible true: tax_city\nvisible true: edit"), out);
        assertTrue(out.contains("client call-back asked: disable_custom_view in 800 ms"), out);
    }

    @Test
    void sellerRowsAddEditSetDefaultAndDelete() {
        // Adds a seller row through the dialog, edits row 1, makes it default and deletes it; the
        // last delete is refused because only one row would remain.
        String out = edit("""
                {"steps": [{"item": "edit"}, {"click": "invoicesettingadd"}, {"close": {"returnData": "refresh"}},
                   {"focus": {"entry": "sim_invoice_setting", "row": 1}}, {"click": "invoicesettingedit"},
                   {"click": "setinvoicesettingdefault"}, {"click": "deleteinvoicesetting"}, {"answer": "Yes"},
                   {"click": "deleteinvoicesetting"}]}""");
        assertTrue(out.contains("form shown: sim_invoice_setting_v1 Modal params {taxno=91440300MA5EXAMPLE}"), out);
        assertTrue(out.contains("success: 保存销方抬头信息成功。"), out);
        // Editing row 1 opens the dialog with seller 32's fields.
        assertTrue(out.contains("form shown: sim_invoice_setting_v1 Modal params {filter_tag=门店A, ischeck=false, invoiceaddr=深圳福田 0755-2, id=32"), out);
        // Setting 32 as default saves 31 with ischeck 0 and 32 with ischeck 1.
        assertTrue(out.contains("ischeck=0, shop_referred=, shop_no=, filter=, filter_tag=, id=31}"), out);
        assertTrue(out.contains("ischeck=1, shop_referred=, shop_no=, filter=, filter_tag=门店A, id=32}"), out);
        assertTrue(out.contains("success: 设置默认成功。"), out);
        assertTrue(out.contains("confirm YesNo: 是否确认删除?\ndeleted sim_invoice_setting 32"), out);
        // The tip must be the last line before the final model dump, so nothing was deleted.
        assertTrue(out.endsWith("tip: 请至少保留一条销方信息。\n" + out.substring(out.lastIndexOf("model: "))), out);
    }

    /** A confirmed delete with no seller row selected once threw an index error. */
    @Test
    void sellerDeleteWithNoRowSelectedDeletesNothing() {
        // Row -1 leaves no seller row focused before the delete.
        String out = edit("{\"steps\": [{\"item\": \"edit\"}, {\"focus\": {\"entry\": \"sim_invoice_setting\", \"row\": -1}},"
                + " {\"click\": \"deleteinvoicesetting\"}, {\"answer\": \"Yes\"}]}");
        // The confirm is shown, and Yes changes nothing further.
        assertTrue(out.endsWith("confirm YesNo: 是否确认删除?\n" + out.substring(out.lastIndexOf("model: "))), out);
    }

    /** Setting a default with no seller row selected once threw an index error. */
    @Test
    void sellerDefaultWithNoRowSelectedChangesNothing() {
        String out = edit("{\"steps\": [{\"item\": \"edit\"}, {\"focus\": {\"entry\": \"sim_invoice_setting\", \"row\": -1}},"
                + " {\"click\": \"setinvoicesettingdefault\"}]}");
        // Nothing follows the last message sent to epnamequery.
        assertTrue(out.endsWith("sent to epnamequery\n" + out.substring(out.lastIndexOf("model: "))), out);
    }

    /** A form opened with no org name once kept it blank: the sync from the host org threw on the blank name. */
    @Test
    void blankOrgNameIsFilledFromTheHostOrg() {
        // Uses the bind-enterprise scenario, passing parent name, org number and org id as params.
        String out = run("/org/bind-enterprise.json", "{\"params\": {\"parentName\": \"集团\", \"number\": \"ORG200\", \"orgId\": 200}}");
        // The blank org name is filled from org 200 and saved with it.
        assertTrue(out.contains("value orgname = 华东公司（新）\nsaved bdm_org 200 {number=ORG200, name=华东公司（新）"), out);
    }

    @Test
    void licenceUploadAndDelete() throws Exception {
        // A 2560-byte temp file, so the shown name gets its size appended as 2560 / 1024 = 2.50kb.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("licence", ".pdf");
        java.nio.file.Files.write(file, new byte[2560]);
        // Backslashes become slashes so a Windows path stays valid inside the JSON string.
        String out = edit("{\"steps\": [{\"item\": \"edit\"}, {\"upload\": \"" + file.toString().replace("\\", "/") + "\"}, {\"click\": \"deletefile\"}, {\"item\": \"save\"}]}");
        String name = file.getFileName().toString();
        assertTrue(out.contains("value filename = " + name + "2.50kb\nfile uploaded: attachment/"), out);
        // Upload stores the file under attachment/<folder>/<name> and shows the delete button;
        // deleting clears name and path and hides the button again.
        assertTrue(out.matches("(?s).*value filepath = attachment/\\w+/" + name + "\nvisible true: deletefile\nfile deleted: attachment/\\w+/" + name
                + "\nvalue filename = null\nvalue filepath = null\nvisible false: deletefile.*"), out);
        // The save after deletion writes a null licence URL.
        assertTrue(out.contains("publicperson=张三, businesslicenseurl=null, castatus=1"), out);
    }

    @Test
    void fieldReactions() {
        // Each field change is checked against the reaction right after it in the log.
        String out = edit("""
                {"steps": [{"set": {"epqualification": "2"}}, {"set": {"epqualification": "0"}},
                   {"set": {"issuechannel": "3"}}, {"set": {"authtype": "7"}}, {"set": {"authtype": "1"}},
                   {"set": {"country_area": 3}}, {"set": {"defaultequipment": "TC001"}}, {"set": {"defaultequipment": "BW001"}}]}""");
        // Qualification 2 shows the tobacco date field, and 0 hides it again.
        assertTrue(out.contains("value epqualification = 2\nvisible true: tobaccodate\nvalue epqualification = 0\nvisible false: tobaccodate"), out);
        // Channel 3 and authtype 7 caption leqiid as the using unit's ID, and authtype 1 puts the
        // plain caption back.
        assertTrue(out.contains("value issuechannel = 3\ncaption \"使用单位乐企ID\": leqiid\nvalue authtype = 7\ncaption \"使用单位乐企ID\": leqiid\n"
                + "value authtype = 1\ncaption \"乐企ID\": leqiid"), out);
        assertTrue(out.contains("value country_area = #3\nvisible false: tax_city"), out);
        // Device TC001 hides and clears the terminal; BW001 shows it again with its terminals.
        assertTrue(out.contains("value defaultequipment = TC001\nvisible false: defaultterminal\nvalue defaultterminal = null\n"
                + "value defaultequipment = BW001\nvisible true: defaultterminal\nitems [T1, T2] of defaultterminal"), out);
    }

    @Test
    void nameLookUpAndPickedCompany() {
        // queryTitle sends matching companies back to the control, and updateBuyerTaxNo then fills
        // name and tax number.
        String out = edit("""
                {"steps": [{"custom": {"control": "epnamequery", "key": "queryTitle", "args": "示例"}},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"示例贸易\\", \\"tax\\": \\"91440300MA5TRADE1\\"}"}}]}""");
        assertTrue(out.contains("value epname = 示例\ndata {\"companyInfos\":[{\"name\":\"示例科技有限公司\",\"taxNo\":\"91440300MA5EXAMPLE\"},"
                + "{\"name\":\"示例贸易\",\"taxNo\":\"91440300MA5TRADE1\"}],\"eventkey\":\"queryTitle\""), out);
        assertTrue(out.contains("value epname = 示例贸易\nvalue taxno = 91440300MA5TRADE1"), out);
    }

    @Test
    void renameKeepsTheUsedNameAndPushesTheNewNameToTheCloud() {
        String out = run("/org/org-rename.json", "{\"steps\": [{\"click\": \"btnok\"}, {\"set\": {\"newname\": \"旧名科技\"}}, {\"click\": \"btnok\"},"
                + " {\"set\": {\"newname\": \"新名科技\", \"effective_date\": \"2026-12-01\"}}, {\"click\": \"btnok\"}]}");
        assertTrue(out.contains("value oldname = 旧名科技\nerror: 企业名称（变更后）不能为空。"), out);
        assertTrue(out.contains("error: 企业名称（变更前）和企业名称（变更后）一致，请检查后再进行企业更名。"), out);
        assertTrue(out.contains("saved bdm_enterprise_baseinfo 10 {number=91440300MA5EXAMPLE, name=新名科技"), out);
        assertTrue(out.contains("usednameentry=[{used_name=旧名科技, used_name_date=Tue Dec 01"), out);
        assertTrue(out.contains("cloud: company 91440300MA5EXAMPLE updated {\"companyName\":\"新名科技\",\"taxCityName\":\"深圳市税务局\",\"countryArea\":\"CN\""), out);
        assertTrue(out.contains("returned to parent: refresh\nview closed"), out);
        String noToken = run("/org/org-rename.json", "{\"data\": {\"invsm_param_configuration\": [{\"id\": 2, \"config_value\": \"wrong\"}]},"
                + " \"steps\": [{\"set\": {\"newname\": \"新名科技\"}}, {\"click\": \"btnok\"}]}");
        assertFalse(noToken.contains("cloud: "), noToken);
        assertTrue(noToken.contains("name=新名科技") && noToken.contains("returned to parent: refresh\nview closed"), noToken);
    }

    @Test
    void nameAndLeqiChecksOfOrgEditControl() {
        // Walks the name and Leqi checks in order: the name of enterprise 11, a 51-character name
        // that counts as 102 because each Chinese character counts 2, an access tax number that
        // does not exist, Leqi ID LQ003 registered to another tax number, LQ002 which is accepted,
        // and LQ001 already held by enterprise 11.
        String out = edit("""
                {"data": {"bdm_enterprise_baseinfo": [{"id": 11, "number": "91451575GT0CSBKS1", "name": "别家科技", "enterpriserole": "1",
                            "leqiid": "LQ001", "leqisecret": "sec"}]},
                 "remote": {"lqptUnits": [{"leqiId": "LQ001", "secret": "sec", "taxNo": "91451575GT0CSBKS1"},
                            {"leqiId": "LQ002", "secret": "", "taxNo": "91440300MA5EXAMPLE"}, {"leqiId": "LQ003", "secret": "", "taxNo": "1"}]},
                 "steps": [{"item": "edit"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"别家科技\\", \\"tax\\": \\"91440300MA5EXAMPLE\\"}"}},
                   {"item": "save"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"%s\\", \\"tax\\": \\"91440300MA5EXAMPLE\\"}"}},
                   {"item": "save"},
                   {"custom": {"control": "epnamequery", "key": "updateBuyerTaxNo", "args": "{\\"name\\": \\"示例科技\\", \\"tax\\": \\"91440300MA5EXAMPLE\\"}"}},
                   {"set": {"issuechannel": "2", "enterpriserole": "2", "leqiid": "LQ003", "accesstaxno": "NOPE"}}, {"item": "save"},
                   {"set": {"accesstaxno": "91451575GT0CSBKS1"}}, {"item": "save"}, {"set": {"leqiid": "LQ002"}}, {"item": "save"},
                   {"set": {"enterpriserole": "1", "leqiid": "LQ001", "leqisecret": "sec"}}, {"item": "save"}]}""".formatted("长".repeat(51)));
        assertTrue(out.contains("tip: 别家科技已被其他组织绑定，请输入新的企业"), out);
        assertTrue(out.contains("tip: 企业名称长度不能超过100（一个汉字2个字符长度）。"), out);
        assertTrue(out.contains("error: 该对应接入单位税号不存在，请重新输入。"), out);
        assertTrue(out.contains("error: 请填写属于当前税号的乐企ID信息。"), out);
        // With LQ002, the access tax number resolves to enterprise 11 and the record is saved with
        // role 2.
        assertTrue(out.contains("issuechannel=2, enterpriserole=2, accessepinfo=11, leqiid=LQ002, leqisecret=, leqiurl="), out);
        assertTrue(out.contains("tax platform: 91440300MA5EXAMPLE initialised as role 2"), out);
        // The last save, with role 1 and LQ001, ends in the error, and nothing follows it before
        // the model dump.
        assertTrue(out.endsWith("error: 该乐企ID已存在对应接入企业\n" + out.substring(out.lastIndexOf("model: "))), out);
    }
}
