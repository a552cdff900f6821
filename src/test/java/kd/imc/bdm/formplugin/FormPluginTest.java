/*
 * Runs each small form or list plug-in in a scenario of its own through Scenarios.run and checks
 * the text log. form builds the scenario from a plug-in class path relative to
 * kd.imc.bdm.formplugin, a form key, and extra members: data rows per entity, the current user,
 * params, pk and steps. Steps set fields, click controls, run menu items or operations, select
 * list rows, and close child dialogs with return data or with a nested plug-in run. Because the
 * log keeps the order of events, newline-joined assertions pin the sequence of each plug-in's
 * reactions.
 */
package kd.imc.bdm.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The small form and list plug-ins, opened and played through the runner.
 */
class FormPluginTest {

    /**
     * rest is spliced in as raw JSON members, so quotes inside it must already be escaped.
     */
    private static String form(String plugin, String form, String rest) {
        return Scenarios.run("{\"plugin\": \"kd.imc.bdm.formplugin." + plugin + "\", \"form\": \"" + form + "\", " + rest + "}");
    }

    @Test
    void groupRuleShowsOnlyForSendTypeOne() {
        String out = form("custommail.MailSuccessBatchSendPlugin", "bdm_mail_batch_send",
                "\"steps\": [{\"set\": {\"mailsendtype\": \"1\"}}, {\"set\": {\"mailsendtype\": \"2\"}}]");
        // mailsendgrouprule is visible for send type 1 and hidden again for 2.
        assertTrue(out.contains("value mailsendtype = 1\nvisible true: mailsendgrouprule\nvalue mailsendtype = 2\nvisible false: mailsendgrouprule"), out);
    }

    @Test
    void redConfirmPushDefaultsAndCustomTime() {
        String out = form("custommail.RedConfirmMailPushSettingPlugin", "bdm_red_mail_push",
                "\"user\": {\"id\": 1, \"org\": 100}, \"steps\": [{\"set\": {\"pushtimes\": \",1,3,\"}}, {\"set\": {\"pushtimes\": \",13,\"}}]");
        // The anchored match shows that the first log lines on opening set number to RCMS_ plus 20
        // digits and createorg to the user's org 100.
        assertTrue(out.matches("(?s)value number = RCMS_\\d{20}\nvalue createorg = #100\n.*"), out);
        // pushtimes is comma-wrapped. The value ",1,3," shows pushtimecustom, and ",13," hides it
        // again.
        assertTrue(out.contains("value pushtimes = ,1,3,\nvisible true: pushtimecustom\nvalue pushtimes = ,13,\nvisible false: pushtimecustom"), out);
    }

    @Test
    void batchNewAndEditOfSmsPushSettings() {
        // batchedit with no selection only gives a tip. batchnew opens the push-type dialog with
        // operate=new, and its return of orgs [1, 2, 2] updates org 1's existing row 50 and
        // creates a single row for org 2, so the repeated 2 adds nothing. Selecting row 51 and
        // editing sets it to checkphone 2. The list is refreshed last.
        String out = form("issuesetting.MsgAuthSettingListPlugin", "bdm_msg_auth_setting",
                "\"data\": {\"bdm_org\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}],"
                        + " \"bdm_msg_auth_setting\": [{\"id\": 50, \"orgid\": 1, \"checkphone\": \"0\"}, {\"id\": 51, \"orgid\": 3, \"checkphone\": \"0\"}]},"
                        + " \"steps\": [{\"item\": \"batchedit\"}, {\"item\": \"batchnew\"},"
                        + " {\"close\": {\"returnData\": {\"operate\": \"new\", \"checkphone\": \"1\", \"org\": [1, 2, 2]}}},"
                        + " {\"select\": [51]}, {\"item\": \"batchedit\"}, {\"close\": {\"returnData\": {\"operate\": \"edit\", \"checkphone\": \"2\"}}}]");
        assertTrue(out.contains("tip: 请先选择需要修改的记录。"), out);
        assertTrue(out.contains("form shown: bdm_msg_pushtype Modal params {operate=new}"), out);
        assertTrue(out.contains("saved new bdm_msg_auth_setting 100001 {orgid=2, checkphone=1"), out);
        assertFalse(out.contains("saved new bdm_msg_auth_setting 100002"), out);
        assertTrue(out.contains("saved bdm_msg_auth_setting 50 {orgid=1, checkphone=1"), out);
        assertTrue(out.contains("saved bdm_msg_auth_setting 51 {orgid=3, checkphone=2"), out);
        assertTrue(out.endsWith("list rows of bdm_msg_auth_setting: [50, 51, 100001]"), out);
    }

    @Test
    void pushTypeDialogOpenedFromTheListGetsItsOperate() {
        // Here the closing dialog is played through MsgPushTypePlugin with its own steps rather
        // than given fixed return data, so the list receives what the dialog's btnok really
        // returns.
        String out = form("issuesetting.MsgAuthSettingListPlugin", "bdm_msg_auth_setting", "\"data\": {\"bdm_org\": [{\"id\": 1}, {\"id\": 2}]},"
                + " \"steps\": [{\"item\": \"batchnew\"}, {\"close\": {\"plugin\": \"kd.imc.bdm.formplugin.issuesetting.MsgPushTypePlugin\","
                + " \"steps\": [{\"set\": {\"checkphone\": \"1\", \"mulbasedatafield\": [1, 2]}}, {\"click\": \"btnok\"}]}}]");
        assertTrue(out.contains("saved new bdm_msg_auth_setting 100002 {orgid=2, checkphone=1"), out);
    }

    @Test
    void pushTypeDialogReturnsOrgsAndSetting() {
        // btnok checks the orgs first and the push setting second, and returns and closes only
        // when both are filled.
        String out = form("issuesetting.MsgPushTypePlugin", "bdm_msg_pushtype",
                "\"data\": {\"bdm_org\": [{\"id\": 1}, {\"id\": 2}]}, \"params\": {\"operate\": \"new\"},"
                        + " \"steps\": [{\"click\": \"btnok\"}, {\"set\": {\"mulbasedatafield\": [1, 2]}}, {\"click\": \"btnok\"},"
                        + " {\"set\": {\"checkphone\": \"1\"}}, {\"click\": \"btnok\"}]");
        assertTrue(out.contains("tip: “组织”不能为空。"), out);
        assertTrue(out.contains("tip: “推送设置”不能为空。"), out);
        assertTrue(out.contains("returned to parent: {org=[1, 2], operate=new, checkphone=1}\nview closed"), out);
        // Opened with operate=edit, the dialog hides the org field, so no org data is needed.
        String edit = form("issuesetting.MsgPushTypePlugin", "bdm_msg_pushtype", "\"params\": {\"operate\": \"edit\"}");
        assertTrue(edit.contains("visible false: mulbasedatafield"), edit);
    }

    @Test
    void taxNumberAndNameFollowTheOrg() {
        // Org 1 has a bdm_org row pointing at enterprise 10, so its tax number and name are
        // filled. Org 3 exists only in bos_org, so both fields are set to empty strings.
        String out = form("issuesetting.AddStCodePlugin", "bdm_stcode",
                "\"data\": {\"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"91440300MA5EXAMPLE\", \"name\": \"示例科技\"}],"
                        + " \"bos_org\": [{\"id\": 1}, {\"id\": 3}], \"bdm_org\": [{\"id\": 1, \"epinfo\": 10}]},"
                        + " \"steps\": [{\"set\": {\"orgid\": 1}}, {\"set\": {\"orgid\": 3}}]");
        assertTrue(out.contains("value orgid = #1\nvalue eptaxno = 91440300MA5EXAMPLE\nvalue epname = 示例科技"), out);
        assertTrue(out.contains("value orgid = #3\nvalue eptaxno = \nvalue epname = "), out);
    }

    @Test
    void anOrgWithoutEnterpriseInfoClearsTheTaxNumber() {
        // Org 4 has a bdm_org row without epinfo, and it clears the fields just as a missing row
        // does.
        String out = form("issuesetting.AddStCodePlugin", "bdm_stcode",
                "\"data\": {\"bdm_enterprise_baseinfo\": [{\"id\": 10, \"number\": \"91440300MA5EXAMPLE\", \"name\": \"示例科技\"}],"
                        + " \"bos_org\": [{\"id\": 1}, {\"id\": 4}], \"bdm_org\": [{\"id\": 1, \"epinfo\": 10}, {\"id\": 4}]},"
                        + " \"steps\": [{\"set\": {\"orgid\": 1}}, {\"set\": {\"orgid\": 4}}]");
        assertTrue(out.contains("value orgid = #4\nvalue eptaxno = \nvalue epname = "), out);
    }

    @Test
    void extraInfoValueDateAndTypeStayConsistent() {
        // With type 2, the chosen date is copied into extrainfovalue as yyyy-MM-dd. Switching to
        // type 1 sets both the date and the value to null.
        String out = form("issuesetting.ExtraInfoEditPlugin", "bdm_extra_info",
                "\"steps\": [{\"set\": {\"extrainfotype\": \"2\"}}, {\"set\": {\"extrainfotime\": \"2026-03-01\"}},"
                        + " {\"set\": {\"extrainfotype\": \"1\"}}]");
        assertTrue(out.contains("value extrainfovalue = 2026-03-01"), out);
        assertTrue(out.contains("value extrainfotype = 1\nvalue extrainfotime = null\nvalue extrainfovalue = null"), out);
    }

    @Test
    void wechatQrCodeShowsItsImageAndExpiry() {
        // The url param goes straight to imageap. The expiry label depends on the current time, so
        // it is matched only by its pattern.
        String out = form("alleinvoice.AllEBindWechatQrCodePlugin", "bdm_bind_wechat_qrcode", "\"params\": {\"url\": \"http://127.0.0.1/qr.png\"}");
        assertTrue(out.contains("image url \"http://127.0.0.1/qr.png\": imageap"), out);
        assertTrue(out.matches("(?s).*label text \"二维码有效期至：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\": labelap.*"), out);
    }

    @Test
    void goodsInfoQuotePicksOneOfTheOrgsGoods() {
        // The user is in org 100. The list shows row 1 (own org) and row 3 (org 200 with
        // ctrlstrategy 5), but not row 2. Confirming with no selection gives an error, and
        // confirming with row 3 returns it and closes.
        String out = form("goodsinfo.GoodsInfoQuotePlugin", "bdm_goods_info",
                "\"user\": {\"id\": 1, \"org\": 100}, \"data\": {\"bdm_goods_info\": [{\"id\": 1, \"useorg\": 100},"
                        + " {\"id\": 2, \"useorg\": 200}, {\"id\": 3, \"useorg\": 200, \"ctrlstrategy\": \"5\"}]},"
                        + " \"steps\": [{\"item\": \"confirm\"}, {\"select\": [3]}, {\"item\": \"confirm\"}]");
        assertTrue(out.contains("list rows of bdm_goods_info: [1, 3]"), out);
        assertTrue(out.contains("error: 请选择常用开票项。"), out);
        assertTrue(out.contains("returned to parent: #3\nview closed"), out);
    }

    @Test
    void estateLeaseLayoutCrossCityCheckAndFilter() {
        // buildInfo renames the address caption and makes buildingname required. Saving with a
        // verify number while the cross-city flag is not set is cancelled with a tip. After the
        // flag is set, the save stores the filter grid as filter_tag, with its keys written in
        // alphabetical order rather than input order.
        String out = form("estatelease.EstateLeaseFormPlugin", "bdm_estate_lease",
                "\"steps\": [{\"set\": {\"estatetype\": \"buildInfo\", \"crosscitytaxverifyno\": \"KX001\"}}, {\"op\": \"save\"},"
                        + " {\"filter\": {\"filtercontrol\": {\"filterRow\": [{\"fieldName\": \"textfield1\", \"compareType\": \"67\", \"value\": \"A\"}]}}},"
                        + " {\"set\": {\"crosscitysign\": \"1\"}}, {\"op\": \"save\"}]");
        assertTrue(out.contains("caption \"建筑服务发生地\": simpleaddress") && out.contains("must input true: buildingname"), out);
        assertTrue(out.contains("tip: 当“跨地（市）标志”为否时，不需要填写“跨区域涉税事项报验管理编号”。\noperation save cancelled"), out);
        assertTrue(out.contains("saved new bdm_estate_lease 100001") && out.contains("filter_tag={\"filterRow\":[{\"compareType\":\"67\",\"fieldName\":\"textfield1\",\"value\":\"A\"}]}"), out);
        // Reopening a record whose filter_tag holds grid JSON loads that JSON back into the filter
        // control.
        String reopened = form("estatelease.EstateLeaseFormPlugin", "bdm_estate_lease",
                "\"data\": {\"bdm_estate_lease\": [{\"id\": 7, \"filter_tag\": \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"buyername\\\"}]}\"}]}, \"pk\": 7");
        assertTrue(reopened.contains("filter grid set {\"filterRow\":[{\"fieldName\":\"buyername\"}]}: filtercontrol"), reopened);
    }

    @Test
    void splitRuleDefaultsTipsAndChosenFields() {
        // On opening, itemsplitkey defaults to goodscode,goodsname. taxamttips opens a modal tips
        // form with a type param. fieldsetting opens the field picker with the current keys,
        // isSplit=true and isBill=false. The picker's returned keys and names are written back,
        // and setting detailsplitrule to 1 sets detailquantitysplitrule to 2.
        String out = form("split.strategy.InvoiceSplitRuleSettingPlugin", "bdm_split_rule",
                "\"steps\": [{\"click\": \"taxamttips\"}, {\"click\": \"fieldsetting\"},"
                        + " {\"close\": {\"returnData\": {\"selectKeys\": \"goodsname,spec\", \"selectNames\": \"商品名称_规格型号\"}}},"
                        + " {\"set\": {\"detailsplitrule\": \"1\"}}]");
        assertTrue(out.contains("value itemsplitkey = goodscode,goodsname"), out);
        assertTrue(out.contains("form shown: bdm_split_list_tips \"税额尾差处理说明\" Modal params {type=taxamttips}"), out);
        assertTrue(out.contains("form shown: bdm_merge_field_config \"拆分字段配置\" Modal params {isBill=false, selectFields=goodscode,goodsname, isSplit=true}"), out);
        assertTrue(out.contains("value itemsplitkey = goodsname,spec\nvalue itemsplitname = 商品名称_规格型号"), out);
        assertTrue(out.contains("value detailquantitysplitrule = 2"), out);
    }
}
