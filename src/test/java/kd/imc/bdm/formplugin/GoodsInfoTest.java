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
}
