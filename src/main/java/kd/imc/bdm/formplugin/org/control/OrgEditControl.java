/*
 * Static helpers behind an organisation edit form that validate and sync enterprise settings. They
 * talk to a custom name-lookup control, validate enterprise name, tax number and 乐企 channel
 * fields, and copy the validated values onto an enterprise base-info object. Most methods take the
 * calling form plugin and read its model values and page cache. That cache is shared state: the
 * name lookup stores the typed name and found companies there, and the checks compare input
 * against the current name and tax number cached under CURRENT_TAX_NAME and CURRENT_TAX_NO. Other
 * helpers set up 乐企 data for a tax number and copy the structure's organisation name and code back
 * to the form and to bdm_org.
 */
package kd.imc.bdm.formplugin.org.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.formplugin.enterpriseinfo.EnterpriseInfoBindPlugin;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.service.TaxpayerService;

/**
 * Holds no instance state; every method is static and works only through the plugin, model and
 * services passed to or created in it.
 */
public class OrgEditControl  {
    private static final Log log = LogFactory.getLog(OrgEditControl.class);

    //自定义事件KEY
    private static final String CUSTOM_EVENT = "eventkey";

    /**
     * Value of the event key in the payload sent to the name-lookup control when a name query is
     * pushed.
     */
    public static final String EVENT_QUERY_TITLE = "queryTitle";

    //================名称唯一性==============
    public static final String CUSTOM_VIEW_KEY_QUERY_TITLE = "epnamequery";

    /**
     * Takes a field label as %1$s and a limit as %2$s, as formatted in checkTaxName.
     */
    private static final String GBK_LEN_ERR_MSG_TEMPLATE = ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）。",
            "OrgEditControl_14", "imc-bdm-formplugin");

    public static final String INPUT_NAME = "epname";
    //================名称唯一性==============
    public static final String ELE_SCHEDULE = "eleschedule";
    /**
     * Page-cache key under which the lookup results are stored as JSON, keyed by tax number.
     */
    private static final String CACHE_COMPANY = "cache_company";
    public static final String CURRENT_TAX_NAME = "currentTaxName";
    public static final String CURRENT_TAX_NO = "currentTaxNo";
    public static final String LEQI_ACCESS_TAXNO = "accesstaxno";
    public static final String ACCESS_LEQI_ID = "accessleqiid";

    /**
     * 向自定义扩展页面发送名称查询事件消息体
     */
    public static void sendToCustomViewQueryTitle(AbstractFormPlugin formPlugin, String epName) {

        // The payload carries the event key, the found companies, a timestamp and the page id; the
        // timestamp makes each payload differ from the last even when the other entries match.
        Map<String, Object> showDataMap = new HashMap(4);

        showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);

        //设置主体名称
        formPlugin.getPageCache().put(INPUT_NAME, epName);

        OpenInvoiceService openInvoiceService = new OpenInvoiceService();

        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(epName);
        showDataMap.put("companyInfos", companyInfos);

        // Companies are indexed by tax number; if two share a number, the later one in the list
        // replaces the earlier.
        Map<String, CompanyInfo> map = new HashMap(companyInfos.size());
        for (CompanyInfo companyInfo : companyInfos) {
            map.put(companyInfo.getTaxNo(), companyInfo);
        }

        formPlugin.getPageCache().put(CACHE_COMPANY, SerializationUtils.toJsonString(map));

        CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
        showDataMap.put("time", System.currentTimeMillis());

        showDataMap.put("pageId", formPlugin.getView().getPageId());
        control.setData(showDataMap);
    }

    /**
     * 发送消息控制名称查询控件的启用与禁用
     */
    public static void sendToCustomViewDisableView(AbstractFormPlugin formPlugin, boolean enable) {
        // Nothing is sent unless the page cache holds "0" under hasAuth; with any other value or
        // no entry the control is left as it is.
        if ("0".equals(formPlugin.getPageCache().get("hasAuth"))) {
            CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
            Map<String, Object> showDataMap = new HashMap(4);
            showDataMap.put(CUSTOM_EVENT, enable ? "enable_title" : "disable_title");
            showDataMap.put("time", System.currentTimeMillis());
            showDataMap.put("buyername", formPlugin.getPageCache().get(INPUT_NAME));
            showDataMap.put("pageId", formPlugin.getView().getPageId());
            control.setData(showDataMap);
        }
    }


    //==========校验-startnew=========//

    private static final String GBK_LEN_ERR_MSG_TEMPLATE() {
        return ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）。",
                "OrgEditControl_14", "imc-bdm-formplugin");
    }

    /**
     * 增加GBK长度校验
     *
     * @param value  校验值
     * @param maxLen 校验最大长度
     * @param msg    错误提示信息
     */
    public static void checkGbkLen(String value, Integer maxLen, String msg) {
        // Empty or null values pass. The limit counts GBK length, so as the message says a Chinese
        // character counts as two: 60 Chinese characters give 120, which exceeds 100 and throws.
        if (StringUtils.isNotEmpty(value) && GBKUtils.getGBKLength(value) > maxLen) {
            throw new KDBizException(msg);
        }
    }

    /**
     * Order matters: the blank check runs first, then the length limit, then the database
     * uniqueness query, so a too-long name fails without a query.
     */
    public static void checkTaxName(AbstractFormPlugin formPlugin, String epTaxName) {
        if (StringUtils.isBlank(epTaxName)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业名称", "OrgEditControl_1",
                    "imc-bdm-formplugin"));
        }
        checkGbkLen(epTaxName, 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE, ResManager.loadKDString("企业名称", "OrgEditControl_2",
                "imc-bdm-formplugin"), 100));

        Object currentTaxName = formPlugin.getPageCache().get(CURRENT_TAX_NAME);
        // When the name equals the one cached under CURRENT_TAX_NAME the lookup is skipped, so an
        // unchanged name is not reported as taken by its own record; with no cached value the
        // query always runs.
        if (!epTaxName.equals(currentTaxName)) {
            QFilter qFilter = new QFilter("name", "=", epTaxName);
            DynamicObject[] epDy = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", qFilter.toArray());
            if (null != epDy && epDy.length > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s已被其他组织绑定，请输入新的企业", "OrgEditControl_15",
                        "imc-bdm-formplugin"), epTaxName));
            }
        }
    }

    /**
     * Rejects blank numbers and numbers longer than 50 characters, then checks that no bdm_org row
     * already links an enterprise with this number.
     */
    public static void checkTaxNo(AbstractFormPlugin formPlugin, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业税号", "OrgEditControl_4",
                    "imc-bdm-formplugin"));
        }
        if (taxNo.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("税号长度不能超过50位。", "OrgEditControl_38",
                    "imc-bdm-formplugin"));
        }

        Object currentTaxNo = formPlugin.getPageCache().get(CURRENT_TAX_NO);

        // As in checkTaxName, a number equal to the cached CURRENT_TAX_NO skips the query.
        if (!taxNo.equals(currentTaxNo)) {
            QFilter qFilter = new QFilter("epinfo.number", "=", taxNo);
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id", qFilter.toArray());
            if (orgs.length > 0) {
                throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重新输入", "OrgEditControl_6",
                        "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * Validates the 乐企 fields on the form and writes role, ids, secret and URL onto
     * enInfoDynamicObject, setting accessepinfo for roles "1" and "2". For channel "2" it also
     * sends a test request. Any failed rule ends in a KDBizException, so callers should treat a
     * normal return as the fields being consistent.
     */
    public static void checkAllEleIssueChannel(AbstractFormPlugin formPlugin, DynamicObject enInfoDynamicObject) {
        String alleleissuetype = (String) formPlugin.getView().getModel().getValue("issuechannel");
        // This returns without touching enInfoDynamicObject unless the issue channel is in
        // LQPT_CHANNEL or rimLqChannel is true.
        if (!(EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(alleleissuetype) || rimLqChannel(formPlugin))){
            return;
        }
        if("7".equals(formPlugin.getView().getModel().getValue("authtype"))){
            return;
        }
        String accessleqiid = (String) formPlugin.getView().getModel().getValue(ACCESS_LEQI_ID);
        // Channel "3" requires both accessleqiid and leqiid, checked further down.
        boolean isLqlianyong = "3".equals(alleleissuetype) || "7".equals(formPlugin.getView().getModel().getValue("authtype")); //乐企联用
        // True for channel "2" or when rimLqChannel finds a "5" channel or check type "2"; only
        // this flag triggers the role-specific rules.
        boolean isLeQiChannel = "2".equals(alleleissuetype) || rimLqChannel(formPlugin);

        String enterpriserole = (String) formPlugin.getView().getModel().getValue("enterpriserole");
        if (isLeQiChannel) {
            if (StringUtils.isBlank(enterpriserole)) {
                throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，企业角色不能为空。",
                        "OrgEditControl_7", "imc-bdm-formplugin"));
            }
        }
        String leqiid = (String) formPlugin.getView().getModel().getValue("leqiid");
        //当开票渠道为乐企时，乐企id必填
        if (isLeQiChannel && StringUtils.isBlank(leqiid)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，乐企ID必填。",
                    "OrgEditControl_8", "imc-bdm-formplugin"));
        }

        String leqisecret = (String) formPlugin.getView().getModel().getValue("leqisecret");
        //当开票渠道为乐企，并且是接入单位时，乐企密钥必填
        if(isLeQiChannel && "1".equals(enterpriserole)
                && StringUtils.isBlank(leqisecret)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企，企业角色为“接入单位”时，“乐企密钥”必填。",
                    "OrgEditControl_9", "imc-bdm-formplugin"));
        }

        String accesstaxno = (String) formPlugin.getView().getModel().getValue(LEQI_ACCESS_TAXNO);
        //当开票渠道为乐企，并且是使用时   税号必填
        if(isLeQiChannel && "2".equals(enterpriserole)
                && StringUtils.isBlank(accesstaxno)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企，企业角色为使用单位时，对应接入单位税号必填。",
                    "OrgEditControl_10", "imc-bdm-formplugin"));
        }
        if (isLqlianyong) {
            if (StringUtils.isBlank(accessleqiid)) {
                throw new KDBizException(ResManager.loadKDString("开(收)票通道为“乐企联用”时，联用对应接入单位“乐企id”必填。",
                        "OrgEditControl_36", "imc-bdm-formplugin"));
            }
            if (StringUtils.isBlank(leqiid)) {
                throw new KDBizException(ResManager.loadKDString("开(收)票通道为“乐企联用”时，联用对应使用单位“乐企id”必填。",
                        "OrgEditControl_37", "imc-bdm-formplugin"));
            }
        }

        String taxno = (String) formPlugin.getView().getModel().getValue("taxno");
        DynamicObject jrdwinfo = null;
        // Role "1" may not share its leqiid with another role-"1" base-info record of a different
        // number; a match with the same taxno counts as its own record and passes.
        if (isLeQiChannel && "1".equals(enterpriserole)) {
            //若为接入单位，则校验该乐企ID未被其他税号的接入企业使用
            QFilter qFilter = new QFilter("leqiid", "=", leqiid).and("enterpriserole", "=", "1");
            jrdwinfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if(null != jrdwinfo && !jrdwinfo.getString("number").equals(taxno)) {
                throw new KDBizException(ResManager.loadKDString("该乐企ID已存在对应接入企业",
                        "OrgEditControl_11", "imc-bdm-formplugin"));
            }
            //接入单位不需要关联接入企业
            enInfoDynamicObject.set("accessepinfo", 0);

        } else if(isLeQiChannel && "2".equals(enterpriserole)) {
            //若为使用，则使用accesstaxno查询对应的接入单位税号
            QFilter qFilter = new QFilter("number", "=", accesstaxno).and("enterpriserole", "=", "1");
            jrdwinfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if(jrdwinfo == null) {
                throw new KDBizException(ResManager.loadKDString("该对应接入单位税号不存在，请重新输入。",
                        "OrgEditControl_12", "imc-bdm-formplugin"));
            }
            enInfoDynamicObject.set("accessepinfo", jrdwinfo.getPkValue());
            //使用单位不需要密钥
            leqisecret = "";

        } else if(isLeQiChannel){
            throw new KDBizException(ResManager.loadKDString("企业角色错误。",
                    "OrgEditControl_13", "imc-bdm-formplugin"));
        }

        // Reached both for the 乐企 roles and for channels in LQPT_CHANNEL that are not "2", such as
        // "3", where no role branch ran and accessepinfo is left unchanged.
        enInfoDynamicObject.set("enterpriserole", enterpriserole);
        enInfoDynamicObject.set("leqiid", leqiid);
        enInfoDynamicObject.set("leqisecret", leqisecret);
        enInfoDynamicObject.set("accessleqiid", accessleqiid);

        String leqiurl = (String) formPlugin.getView().getModel().getValue("leqiurl");
        enInfoDynamicObject.set("leqiurl", leqiurl);

        // The test request is sent only when both conditions hold; a match found only through
        // rimLqChannel stores the fields without contacting the platform.
        if (!isLeQiChannel || !EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(alleleissuetype)) {
            return;
        }
        TaxpayerService taxpayerService = new TaxpayerService();
        try {
            LqEpConfig lqEpConfig = new LqEpConfig();
            lqEpConfig.setNsrsbh(taxno);
            lqEpConfig.setJrdwptbh(leqiid);
            // The same leqiid is given as both unit numbers, and the accessepinfo set above is
            // passed so the service can tell which access unit applies.
            lqEpConfig.setSydwptbh(leqiid);
            lqEpConfig.setLqSecret(leqisecret);
            lqEpConfig.setBaseUrl(leqiurl);
            lqEpConfig.setIssueChannel(alleleissuetype);
            taxpayerService.requestTest(lqEpConfig, DynamicObjectUtil.getDynamicObjectLongValue(enInfoDynamicObject.get("accessepinfo")));
        } catch (KDException e) {
            String errmsg = e.getMessage();
            String validMsg = ResManager.loadKDString("输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致。",
                    "OrgEditControl_0", "imc-bdm-formplugin");
            // A tax-number mismatch reported by the platform is replaced with a prompt to enter
            // the 乐企 ID of the current tax number; a blank message becomes an empty-response
            // message, and any other text is passed on unchanged.
            if (StringUtils.isNotBlank(errmsg) && errmsg.contains(validMsg)) {
                errmsg = ResManager.loadKDString("请填写属于当前税号的乐企ID信息。",
                        "OrgEditControl_16", "imc-bdm-formplugin");
            }
            if (StringUtils.isBlank(errmsg)) {
                errmsg = ResManager.loadKDString("乐企请求返回为空。",
                        "OrgEditControl_17", "imc-bdm-formplugin");
            }
            throw new KDBizException(errmsg);
        }
    }

    private static boolean rimLqChannel(AbstractFormPlugin formPlugin) {
        String authtype = (String) formPlugin.getView().getModel().getValue("authtype");
        String collectChannel = (String) formPlugin.getView().getModel().getValue("invoice_collect_channel");
        String recordChannel = (String) formPlugin.getView().getModel().getValue("invoice_recorded_channel");
        String checkType = (String) formPlugin.getView().getModel().getValue("check_type");

        // Example: authtype "5" with other channels "1" returns true; all three not "5" returns
        // true only if check_type is "2".
        List<String> channelList = Arrays.asList(authtype, collectChannel, recordChannel); //认证渠道、收票渠道、入账渠道
        if ((channelList != null && channelList.contains("5")) || "2".equals(checkType)) {
            return true;
        }
        return false;
    }

    //==========校验-endnew=========//

    /**
     * 初始化乐企平台相关信息
     */
    public static void initLqptInfo(String taxNo, String enterpriserole) {
        //初始化乐企对应附加信息
        TaxpayerService taxpayerService = new TaxpayerService();
        // Initialisation runs first; the two quota entries for this number are removed afterwards,
        // so later reads under creditQuota_X and totalCreditQuota_X (for tax number X) find
        // nothing cached from before.
        taxpayerService.init(taxNo, enterpriserole);

        //删除额度缓存
        CacheHelper.remove("creditQuota_" + taxNo);
        CacheHelper.remove("totalCreditQuota_" + taxNo);
    }

    /**
     * 自动同步对应组织的社会统一信用代码和组织名称
     */
    public static void updateOrgNameAndNumber(AbstractFormPlugin formPlugin, Object bdmOrgId) {
        // Any exception here is logged and swallowed, so a failed sync never interrupts the
        // caller.
        try {
            //查询BOS组织名称，统一社会信用代码
            DynamicObject bosDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "org.name, org.number",
                    new QFilter("org.id", "=",bdmOrgId).toArray());
            // No structure row for the id means there is nothing to sync.
            if (bosDy == null) { return; }

            String bosOrgName = bosDy.getString("org.name");
            String bosOrgNumber = bosDy.getString("org.number");
            // EnterpriseInfoBindPlugin forms keep these values in orgname and orgcode; other forms
            // use name and number.
            String bdmOrgName = (String)formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgname" : "name");
            String bdmOrgNumber = (String)formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgcode" : "number");

            //名称或者统一社会信用代码不一致则修改UI界面的名称，并且同步界面的组织名称和统一社会信用代码
            if(!bosOrgName.equals(bdmOrgName) || !bosOrgNumber.equals(bdmOrgNumber)) {
                if(formPlugin instanceof EnterpriseInfoBindPlugin) {
                    formPlugin.getView().getModel().setValue("orgname", bosOrgName);
                    formPlugin.getView().getModel().setValue("orgcode", bosOrgNumber);
                } else {
                    formPlugin.getView().getModel().setValue("name", bosOrgName);
                    formPlugin.getView().getModel().setValue("number", bosOrgNumber);
                }

                // The stored bdm_org row is updated as well as the form, so both hold the
                // structure's values even if the form is not saved.
                DynamicObject dy = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "number", "name"), new QFilter("id", "=", bdmOrgId).toArray());
                dy.set("name", bosOrgName);
                dy.set("number", bosOrgNumber);
                ImcSaveServiceHelper.update(dy);
            }
        } catch (Exception e) {
            log.error("查询组织名称错误", e);
        }
    }
}
