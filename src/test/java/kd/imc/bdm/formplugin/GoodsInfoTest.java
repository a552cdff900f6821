package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Goods info (bdm_goods_info): the save checks, the edit form, the fetch dialog, list and task.
 */
class GoodsInfoTest {

    private static final String PKG = "kd.imc.bdm.formplugin.goodsinfoctrlstrategy.";

    @Test
    void saveChecksHeaderAndEntriesAndPreparesPrices() {
        String out = Scenarios.run("""
                {"data": {"bdm_goods_info": [{"id": 10, "org": 100, "priority": "1", "bdm_goods_info_item":
                          [{"id": 11, "sourcetype": "0", "material_no": 7, "material_name": "钢笔", "material_modelnum": "M1"}]}]},
                 "plugin": "%sop.GoodsInfoOpPlugin", "entity": "bdm_goods_info", "op": "save", "rows": [
                  {"org": 100, "privilegeflag": "1", "privilegetype": "", "taxrate": "0.13"},
                  {"org": 100, "privilegeflag": "1", "privilegetype": "免税", "taxrate": "0.13"},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "0", "material_no": {"id": 7}, "material_name": "钢笔", "material_modelnum": "M1"}]},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_rate": "-1"}]},
                  {"org": 100, "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_code": "P1"},
                                                       {"sourcetype": "2", "material_name": "本", "modelnum_code": "P1"}]},
                  {"org": 100, "privilegeflag": "1", "privilegetype": "3%%简易征收", "taxrate": "0.03", "price": 100,
                   "bdm_goods_info_item": [{"sourcetype": "2", "material_name": "纸", "modelnum_code": "P1", "modelnum_rate": "2"}]}]}
                """.formatted(PKG));
        assertTrue(out.contains("row 0: 请按要求填写“优惠政策内容”，享受优惠政策时优惠政策内容不能为空。"), out);
        assertTrue(out.contains("row 1: 优惠政策“免税”的税率应为0%。"), out);
        assertTrue(out.contains("row 2: \"物料:钢笔,规格型号:M1\"优先级已存在，请修改后重新提交。"), out);
        assertTrue(out.contains("row 3: “单位转换率”只能填写正数数字。"), out);
        assertTrue(out.contains("row 4: 商品编码:P1已重复"), out);
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=, name=null, specifications=, unit=, price=100, prices=103.00000000"), out);
    }

    @Test
    void editFormKeepsTaxFieldsConsistentAndFillsEntryRows() {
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
        assertTrue(out.contains("f7 taxcode offers er_taxclasscode [1, 3, 4]\nvalue taxcode = #1\nenabled false: privilegetype\nvalue taxrate = 0.13"), out);
        assertTrue(out.contains("tip: 请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！"), out);
        assertTrue(out.contains("value privilegetype = 3%简易征收\nitems [0.03=3%, 0.13=13%] of taxrate\nvalue taxrate = 0.03\nenabled false: taxrate"), out);
        assertTrue(out.contains("value privilegetype = 免税\nitems [0.00=0%] of taxrate\nvalue taxrate = 0\n"), out);
        assertTrue(out.contains("value privilegeflag = 0\nvalue taxrate = 0.10\n"), out);
        assertTrue(out.contains("value taxrate = 0\nvalue privilegetype = 普通零税率"), out);
        assertTrue(out.contains("error: 请先选择物料。\nf7 baseunit cancelled"), out);
        assertTrue(out.contains("error: 计量单位仅提供物料使用\nf7 baseunit cancelled"), out);
        assertTrue(out.contains("value sourcetype[0] = 0\nvalue material_name[0] = 钢笔"), out);
        assertTrue(out.contains("value name = 钢笔\nvalue specifications = M1\nvalue unit = 个"), out);
        assertTrue(out.contains("f7 issueunit offers bd_measureunits [1, 2]\nvalue issueunit[0] = #2\nvalue modelnum_rate[0] = 0.083333333333"
                + "\nvalue issueunit[0] = null\nvalue modelnum_rate[0] = 1"), out);
        assertTrue(out.contains("saved new bdm_goods_info 100001 {number=, name=钢笔,") && out.contains("filter_tag={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"buyername\""), out);
    }
}
