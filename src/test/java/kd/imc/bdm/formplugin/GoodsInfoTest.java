/*
 * Drives the goods-info save operation, edit form, fetch dialog, list and background fetch task
 * through Scenarios.run. Each test passes a JSON scenario of seed data, a plug-in class and steps,
 * then asserts on the text log the run returns. The log is line-oriented, so many assertions match
 * multi-line fragments to pin the order of reactions as well as their presence. Scenarios are
 * independent, except that the busy-org test holds a distributed lock around one run and must
 * release it before the next. Plug-in names are built from PKG plus a relative class name through
 * formatted, so literal percent signs inside the text blocks are doubled.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;

/**
 * Goods info (bdm_goods_info): the save checks, the edit form, the fetch dialog, list and task.
 */
class GoodsInfoTest {

    /**
     * Ends with a dot: a scenario writes "%s" followed by a relative name such as
     * op.GoodsInfoOpPlugin, and formatted joins the two into a fully qualified class name.
     */
    private static final String PKG = "kd.imc.bdm.formplugin.goodsinfoctrlstrategy.";

    /**
     * Six new rows go through one save: rows 0 to 4 each break one rule and row 5 passes. Row 2
     * repeats stored record 10 (same org 100, material 7, model M1), so its priority clash is
     * found against stored data, while row 4 clashes only between its own two entries sharing code
     * P1.
     */
    @Test
    void saveChecksHeaderAndEntriesAndPreparesPrices() {
        // "3%%" becomes "3%" after formatted; a single % followed by a character would be read as
        // a format specifier and make formatted throw.
        String out = Scenarios.run("""
                {"data": {"bdm_goods_info": [{"id": 10, "org": 100, "priority": "1", "bdm_goods_info_item":
                          [{"id": 11, "sourcetype": "0", "material_no": 7, "material_name": "钢笔", "material_modelnum": "M1"}]}],
                          "bd_material": [{"id": 7, "name": "钢笔"}]},
                 "plugin": "%sop.GoodsInfoOpPlugin", "entity": "bdm_goods_info", "op": "save", "rows": [
                  {"org": 100, "privilegeflag": "1", "privilegetype": "", "taxrate": "0.13"},
                  {"org": 100, "privilegeflag": "1", "privilegetype": "免税", "taxrate": "0.13"},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "0", "material_no": 7, "material_name": "钢笔", "material_modelnum": "M1"}]},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_rate": "-1"}]},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_code": "P1"},
                                                       {"sourcetype": "2", "material_name": "本", "modelnum_code": "P1"}]},
                  {"org": 100, "privilegeflag": "1", "privilegetype": "3%%简易征收", "taxrate": "0.03", "price": 100,
                   "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_code": "P1", "modelnum_rate": "2"}]}]}
                """.formatted(PKG));
        // Row 0 turns the privilege flag on but leaves the privilege type empty.
        assertTrue(out.contains("row 0: 请按要求填写“优惠政策内容”，享受优惠政策时优惠政策内容不能为空。"), out);
        // An exemption type requires a zero rate, so 0.13 is refused.
        assertTrue(out.contains("row 1: 优惠政策“免税”的税率应为0%。"), out);
        assertTrue(out.contains("row 2: \"物料:钢笔,规格型号:M1\"优先级已存在，请修改后重新提交。"), out);
        // A conversion rate of -1 is refused; only positive numbers pass.
        assertTrue(out.contains("row 3: “单位转换率”只能填写正数数字。"), out);
        assertTrue(out.contains("row 4: 商品编码:P1已重复"), out);
        // Row 5 is the only one saved and takes the first generated id 100001; prices is the price
        // grossed up by the 3% rate: 100 × (1 + 0.03) = 103, kept to eight decimals.
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=, name=null, specifications=, unit=, price=100, prices=103.00000000"), out);
    }

    /**
     * Every step acts on the same open form, and the log records each value the plug-in changes in
     * reply, so the assertions check chains of reactions in order.
     */
    @Test
    void editFormKeepsTaxFieldsConsistentAndFillsEntryRows() {
        // The closing save step also runs GoodsInfoOpPlugin, listed under ops, so the form's data
        // passes the same checks as the first test.
        String out = Scenarios.run("""
                {"data": {"er_taxclasscode": [{"id": 1, "taxrate": 0.130, "sumitem": "0"}, {"id": 2, "sumitem": "1"},
                                              {"id": 3, "number": "1070101010100000000", "taxrate": 0.13, "sumitem": "0"},
                                              {"id": 4, "taxrate": 0.10, "sumitem": "0"}],
                          "bd_measureunits": [{"id": 1, "name": "个"}, {"id": 2, "name": "箱"}, {"id": 3, "name": "吨"}],
                          "bd_material": [{"id": 7, "name": "钢笔", "modelnum": "M1", "baseunit": 1}],
                          "bd_multimeasureunit": [{"id": 20, "materialid": 7, "measureunitid": 2, "numerator": 12, "denominator": 1}]},
                 "plugin": "%sGoodsInfoEditPlugin", "form": "bdm_goods_info", "ops": ["%sop.GoodsInfoOpPlugin"],
                 "steps": [{"f7": {"field": "taxcode"}}, {"set": {"taxcode": 1}}, {"set": {"taxcode": 3}},
                   {"set": {"privilegeflag": "1"}}, {"set": {"privilegetype": "3%%简易征收"}}, {"set": {"privilegetype": "免税"}},
                   {"set": {"taxcode": 4}}, {"set": {"privilegeflag": "1"}}, {"set": {"privilegeflag": "0"}}, {"set": {"taxrate": "0"}},
                   {"add": "bdm_goods_info_item"}, {"f7": {"field": "baseunit", "entry": "bdm_goods_info_item", "row": 0}},
                   {"set": {"entry": "bdm_goods_info_item", "row": 0, "field": "sourcetype", "value": "2"}},
                   {"f7": {"field": "baseunit", "entry": "bdm_goods_info_item", "row": 0}},
                   {"set": {"entry": "bdm_goods_info_item", "row": 0, "field": "material_no", "value": 7}},
                   {"f7": {"field": "issueunit", "entry": "bdm_goods_info_item", "row": 0, "selected": [2]}},
                   {"set": {"entry": "bdm_goods_info_item", "row": 0, "field": "issueunit", "value": null}},
                   {"filter": {"filtercontrol": {"filterRow": [{"fieldName": "buyername", "compareType": "67", "value": ["A"]}]}}},
                   {"op": "save"}]}
                """.formatted(PKG, PKG));
        // The tax-code F7 leaves out id 2, whose sumitem is "1"; picking code 1 fills the rate
        // 0.13 and disables the privilege type while the flag is off.
        assertTrue(out.contains("f7 taxcode offers er_taxclasscode [1, 3, 4]\nvalue taxcode = #1\nenabled false: privilegetype\nvalue taxrate = 0.13"), out);
        // Picking tax code 3 draws the tip that asks for a ton or litre unit.
        assertTrue(out.contains("tip: 请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！"), out);
        // Under the 3% simple-levy type only 0.03 and 0.13 are offered, the rate becomes 0.03 and
        // the rate field is locked.
        assertTrue(out.contains("value privilegetype = 3%简易征收\nitems [0.03=3%, 0.13=13%] of taxrate\nvalue taxrate = 0.03\nenabled false: taxrate"), out);
        // The exemption type narrows the rate items to 0% alone and sets the rate to 0.
        assertTrue(out.contains("value privilegetype = 免税\nitems [0.00=0%] of taxrate\nvalue taxrate = 0\n"), out);
        // With the flag back at 0 the rate follows the current tax code 4, which is 0.10.
        assertTrue(out.contains("value privilegeflag = 0\nvalue taxrate = 0.10\n"), out);
        // Typing a zero rate with the flag off picks the ordinary zero-rate privilege type on its
        // own.
        assertTrue(out.contains("value taxrate = 0\nvalue privilegetype = 普通零税率"), out);
        // The base-unit F7 is cancelled while the row has no material.
        assertTrue(out.contains("error: 请先选择物料。\nf7 baseunit cancelled"), out);
        // With sourcetype "2" the unit F7 is cancelled as well, with the message that units serve
        // materials only.
        assertTrue(out.contains("error: 计量单位仅提供物料使用\nf7 baseunit cancelled"), out);
        // Setting material_no switches sourcetype back to "0" and copies the material's name into
        // the row.
        assertTrue(out.contains("value sourcetype[0] = 0\nvalue material_name[0] = 钢笔"), out);
        // The header takes name, model and base unit from material 7; base unit 1 is written out
        // by its name.
        assertTrue(out.contains("value name = 钢笔\nvalue specifications = M1\nvalue unit = 个"), out);
        // The F7 offers only units 1 and 2, the material's base unit and its one multi-unit. Unit
        // 2 converts as numerator 12 over denominator 1, so the row rate is 1 / 12 =
        // 0.083333333333 (twelve decimals). Clearing the issue unit puts the rate back to 1.
        assertTrue(out.contains("f7 issueunit offers bd_measureunits [1, 2]\nvalue issueunit[0] = #2\nvalue modelnum_rate[0] = 0.083333333333"
                + "\nvalue issueunit[0] = null\nvalue modelnum_rate[0] = 1"), out);
        // The saved filter_tag lists compareType before fieldName although the step gave them the
        // other way round, so the filter JSON is re-serialised with its keys in a fixed order
        // rather than stored as typed.
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=, name=钢笔,") && out.contains("filter_tag={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"buyername\""), out);
    }

    /**
     * Opening stored record 5 pushes its filter_tag JSON into the filter grid and, with no
     * privilege flag, offers the full list of rates.
     */
    @Test
    void editFormShowsTheStoredTagFilterAndRateChoices() {
        String out = Scenarios.run("""
                {"data": {"er_taxclasscode": [{"id": 1, "taxrate": 0.09}], "bdm_goods_info": [{"id": 5, "taxcode": 1,
                  "filter_tag": "{\\"filterRow\\":[{\\"compareType\\":\\"67\\",\\"fieldName\\":\\"buyername\\",\\"value\\":\\"A\\"}]}"}]},
                 "plugin": "%sGoodsInfoEditPlugin", "form": "bdm_goods_info", "pk": 5}
                """.formatted(PKG));
        assertTrue(out.contains("filter grid set {\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"buyername\",\"value\":\"A\"}]}: filtercontrol"), out);
        assertTrue(out.contains("items [0.00=0%, 0.01=1%, 0.03=3%, 0.05=5%, 0.06=6%, 0.09=9%, 0.13=13%] of taxrate"), out);
    }

    /**
     * Seed fragment spliced with %s into the data object of two scenarios: org 100 maps to
     * enterprise 1 and org 200 to enterprise 2, whose numbers become the tax numbers of a fetch
     * request.
     */
    private static final String ENTERPRISES = """
            "bdm_enterprise_baseinfo": [{"id": 1, "number": "91110000TAXNO00001"}, {"id": 2, "number": "91110000TAXNO00002"}],
            "bdm_org": [{"id": 100, "epinfo": 1}, {"id": 200, "epinfo": 2}]""";

    /**
     * The user may see only org 100, so the enterprise F7 offers enterprise 1 alone.
     */
    @Test
    void fetchDialogReturnsConditionsForPermittedEnterprises() {
        String out = Scenarios.run("""
                {"user": {"id": 1, "org": 100, "orgs": [100]}, "data": {%s},
                 "plugin": "%sop.GetGoodsInfoRulePlugin", "form": "bdm_get_goods_info",
                 "steps": [{"click": "btnok"}, {"f7": {"field": "enterprise", "selected": [1]}},
                           {"set": {"startdate": "2026-01-01", "enddate": "2026-07-01"}}, {"click": "btnok"},
                           {"set": {"enddate": "2026-01-03", "taxno": "S1"}}, {"click": "btnok"}]}
                """.formatted(ENTERPRISES, PKG));
        // OK with no enterprise chosen gives a tip and leaves the dialog open.
        assertTrue(out.contains("tip: 请选择企业\nf7 enterprise offers bdm_enterprise_baseinfo [1]"), out);
        // The first range spans 181 days, one more than the limit allows.
        assertTrue(out.contains("tip: 时间范围不能超过180天"), out);
        // The accepted two-day range is widened to whole days, from 00:00:00 to 23:59:59. taxNos
        // come from the chosen enterprise's number, while the typed seller number goes to
        // taxNoString, and the dialog then closes.
        assertTrue(out.contains("endDate=2026-01-03 23:59:59, taxNos=[91110000TAXNO00001]") && out.contains("taxNoString=S1")
                && out.contains("startDate=2026-01-01 00:00:00") && out.contains("view closed"), out);
    }

    /**
     * Two received invoices for buyer enterprise 1 are seeded: one from seller S2 and one from S1
     * whose line has a negative amount.
     */
    @Test
    void listFetchesGoodsInfoFromReceivedInvoicesInTheBackground() {
        String out = Scenarios.run("""
                {"data": {%s, "bdm_goods_info": [{"id": 10, "share": "1"}],
                  "er_taxclasscode": [{"id": 1, "mergecode": "106020107", "taxrate": 0.13}],
                  "rim_inv_ordinary": [{"id": 41, "invoice_no": "R2", "buyer_tax_no": "91110000TAXNO00001", "saler_tax_no": "S2",
                    "invoice_date": "2026-01-02 09:00:00", "items": [{"goods_name": "笔袋", "goods_code": "106020107", "tax_rate": 0.13, "detail_amount": 3}]}],
                  "rim_inv_electric": [{"id": 42, "invoice_no": "R3", "buyer_tax_no": "91110000TAXNO00001", "saler_tax_no": "S1",
                    "invoice_date": "2026-01-01 00:00:00", "items": [{"goods_name": "*文具*退货", "goods_code": "106020107", "tax_rate": 0.130, "detail_amount": -3}]}]},
                 "plugin": "%sGoodsInfoListPlugin", "form": "bdm_goods_info",
                 "steps": [{"close": {}}, {"item": "tbl_getdata"}, {"close": {"plugin": "%sop.GetGoodsInfoRulePlugin", "steps": [
                   {"set": {"enterprise": [1], "startdate": "2026-01-01", "enddate": "2026-01-02", "taxno": "S1", "method": "2"}}, {"click": "btnok"}]}}]}
                """.formatted(ENTERPRISES, PKG, PKG));
        // On open the list hides new, edit, delete and close, and shows the tax-class history
        // modal; the first close step dismisses that modal.
        assertTrue(out.startsWith("visible false: btnnew,btnedit,btndel\nvisible false: close\nform shown: updatetaxclasscode \"开票项历史数据更新\" Modal"), out);
        // Two invoice days are planned, so reaching day 1 reports 50%.
        assertTrue(out.contains("job dispatched: 获取开票项 (" + PKG + "task.GetGoodsInfoTask)\nprogress 0%: 开始获取开票项\nprogress 50%: 共处理2天发票，正在处理第1天发票"), out);
        // The S1 line is kept: the starred prefix is cut from its name, the number starts with KPX
        // and createsource is 2.
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=KPX") && out.contains("name=退货,") && out.contains("createsource=2,"), out);
        // The S2 line falls outside the S1 seller filter given in the dialog and adds nothing.
        assertFalse(out.contains("笔袋"), out);
        // The task result comes back to the list as custom data, and the list then shows stored
        // row 10 and the new row.
        assertTrue(out.contains("custom data: {success=true, errMsg=}\njob done\njob form closed\nmessage: 任务执行成功\nlist rows of bdm_goods_info: [10, 100001]"), out);
    }

    /**
     * Holds the org-100 fetch lock while the list tries to start a fetch, then runs the task
     * itself with the lock released.
     */
    @Test
    void fetchTaskReportsABusyOrgAndTheLinesItCouldNotAdd() {
        String scenario = """
                {"user": {"id": 1, "org": 100}, "data": {"er_taxclasscode": [{"id": 1, "mergecode": "106020107", "taxrate": 0.13}],
                  "sim_vatinvoice": [{"id": 30, "invoiceno": "00000001", "salertaxno": "T1", "issuetime": "2026-01-02 10:00:00", "items": [
                    {"seq": 0, "goodsname": "*文具*铅笔", "goodscode": "106020107", "taxrate": "0.13", "unitprice": 1},
                    {"seq": 1, "goodsname": "橡皮", "goodscode": "", "taxrate": "0.13"},
                    {"seq": 2, "goodsname": "尺子", "goodscode": "106020107", "taxrate": "0.13", "taxpremark": "1", "zzstsgl": "免税"}]}]},
                 "task": "%stask.GetGoodsInfoTask", "params": {"request": {"method": "1", "taxNos": ["T1"],
                   "startDate": "2026-01-02 00:00:00", "endDate": "2026-01-02 23:59:59"}}}
                """.formatted(PKG);
        // The lock name ends with org 100, the user's org in the list scenario, so holding it
        // makes that org look busy.
        DLock lock = DLock.create("GoodsInfoTaskLock100");
        // A timeout of 0 takes the lock at once or not at all.
        lock.tryLock(0);
        String busy = Scenarios.run("""
                {"plugin": "%sGoodsInfoListPlugin", "form": "bdm_goods_info", "steps": [{"item": "tbl_getdata"},
                  {"close": {"returnData": {"taxNos": ["T1"], "startDate": "2026-01-02 00:00:00", "endDate": "2026-01-02 23:59:59"}}}]}
                """.formatted(PKG));
        // Released right after the refused attempt, so it is not held during the task run below.
        lock.close();
        // The refusal names org 100, and no row reaches the list.
        assertTrue(busy.contains("message: 组织“100”正在“获取开票项”，请“获取”完成后再进行操作。\nlist rows of bdm_goods_info: []"), busy);
        String out = Scenarios.run(scenario);
        // The line with an empty goodscode is skipped without an error, and the starred prefix is
        // cut from the pencil line's name.
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=KPX") && out.contains("name=铅笔,") && !out.contains("橡皮"), out);
        // The exempt line at rate 0.13 fails the save check. Its error names the invoice number
        // and row 3, that is seq 2 plus one, and the run still reports success.
        assertTrue(out.contains("custom data: {success=true, errMsg=发票号码[00000001]第[3]行明细添加开票项失败，失败原因：优惠政策“免税”的税率应为0%。}"), out);
    }
}
