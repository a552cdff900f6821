/*
 * Drives the organization edit form. On creation it resolves the organization id from the
 * "orgNumber" or "orgId" show parameter and keeps it in the page cache. It then fills the form
 * from the bdm_org record, its linked enterprise base info, the qualification record, the seller
 * invoice-setting rows and the enterprise's used names. The page cache carries state between
 * events: the organization id, the cached enterprise name and tax number, the edit flag and
 * whether the enterprise must be saved. Toolbar items switch between view and edit mode, apply for
 * or renew a CA certificate, open a rename dialog, and save. Saving may pause at a confirmation
 * dialog whose callback finishes the work; the save writes the qualification, enterprise and
 * organization in one transaction and then reloads the form through initData.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEInvoiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * 组织编辑
 */
public class OrgEditPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Used by the CA, save and ISV-field paths to record service responses and failures.
     */
    private static final Log LOGGER = LogFactory.getLog(OrgEditPlugin.class);

    /**
     * 保存按钮
     */
    private static final String KEY_SAVE = "save";

    /**
     * 编辑按钮
     */
    private static final String KEY_EDIT = "edit";

    /**
     * 内容面板
     */
    private static final String KEY_COTENT_FLEX = "cotentflex";

    /**
     * 当前操作组织id
     */
    private static final String EDIT_ORGID = "OrgEditPluginOrgId";

    /**
     * 企业名称变更按钮
     */
    private static final String KEY_RENAME_ORG = "renameorg";

    /**
     * 企业名称变更页面key
     */
    private static final String KEY_RENAME_ORG_FORMID = "bdm_org_rename";

    /**
     * Custom event raised by the enterprise-name control with a JSON payload holding "name" and
     * "tax"; customEvent copies both into the model and caches the name that saveEnterprise later
     * writes.
     */
    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    /**
     * 申请CA证书
     */
    private static final String KEY_CA_CREATE = "createca";

    /**
     * 更新CA证书
     */
    private static final String KEY_UPDATE_CA = "updateca";

    /**
     * 企业资质
     */
    private static final String KEY_EP_QUALIFICATION = "epqualification";
    /**
     * 默认设备
     */
    private static final String KEY_EP_DEFAULTEQUIPMENT = "defaultequipment";

    /**
     * 卷烟日期
     */
    private static final String KEY_TOBACCO_DATE = "tobaccodate";
    /**
     * 卷烟启用时间
     */
    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";
    /**
     * 卷烟到期时间
     */
    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    /**
     * 新增销方信息
     */
    private static final String KEY_INVOICE_SETTING_ADD = "invoicesettingadd";

    /**
     * 设置默认销方信息
     */
    private static final String KEY_INVOICE_SETTING_DEFAULT = "setinvoicesettingdefault";

    /**
     * 编辑销方信息
     */
    private static final String KEY_INVOICE_SETTING_EDIT = "invoicesettingedit";

    /**
     * 删除销方信息
     */
    private static final String KEY_INVOICE_SETTING_DELETE = "deleteinvoicesetting";

    /**
     * 销方信息编辑页面
     */
    private static final String SIM_INVOICE_SETTING = "sim_invoice_setting_v1";

    /**
     * Callback id of the confirmation shown when a non-blank tax number has a length outside
     * STANDARD_TAX_NO_LENGTHS; confirmCallBack runs the database save only when the user answers
     * Yes.
     */
    private static final String CONFIRM_TAX_NO_LENGTH = "confirmTaxNoLength";

    /**
     * Loads resource OrgEditPlugin_39; openInvoiceSettingView turns the grid's displayed ischeck
     * text into a boolean by comparing it with this value.
     */
    private static final String getYesText() {
        return ResManager.loadKDString("是", "OrgEditPlugin_39", "imc-bdm-formplugin");
    }

    /**
     * 标准长度为【15位、17位、18位、20位】税号
     */
    private static final List<Integer> STANDARD_TAX_NO_LENGTHS = Arrays.asList(15, 17, 18, 20);

    /**
     * 需要保存企业信息
     */
    private static final String NEED_SAVE_ENTERPRISE = "needSaveEnterprise";
    /**
     * 删除组织信息
     */
    private static final String DELETE_ORG_INFO = "deleteOrgInfo";

    /**
     * Page-cache flag present while the form is in edit mode; the Edit item puts it and every
     * completed save removes it.
     */
    private static final String PAGE_CACHE_IS_EDIT = "isEdit";

    /**
     * Name of the client callback that initCustomView schedules after 800 ms; clientCallBack
     * answers it by sending the name control its disabled state.
     */
    private static final String CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW = "disable_custom_view";

    /**
     * 销方设置
     */
    private static final String KEY_SELLER_ADDR_FLEX = "saleraddrflexpanelap";

    private static final String EPNAME = "epname";
    private static final String TAX_NO = "taxno";
    private static final String PUBLIC_PERSON = "publicperson";
    /**
     * Fields that formatData trims before a save, read and written through the model by these
     * keys.
     */
    private static final String[] FORMAT_DATA = {EPNAME, TAX_NO, PUBLIC_PERSON};

    /**
     * 获取编辑的组织
     */
    private DynamicObject getCurrentEditOrg() {
        // A missing or non-numeric value makes the parse throw.
        // The id lookup returns null when the organization no longer exists, and only then is the
        // full record loaded.
        String orgId = getPageCache().get(EDIT_ORGID);
        // 根据id加载要编辑的组织，获取number。
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id",
                new QFilter("id", "=", Long.parseLong(orgId)).toArray());
        if (org == null) {
            return null;
        }
        // Callers read dotted epinfo.* paths and other organization fields from this full record,
        // which the id-only query above did not select.
        return BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bdm_org");
    }

    /**
     * Toolbar items go to itemClick, while button clicks go to click; the upload button is also
     * bound to this plugin as its UploadListener.
     */
    @Override
    public void registerListener(EventObject e) {
        // Items of both toolbars and the rename item are dispatched by key in itemClick.
        this.addItemClickListeners("toolbarap", "advtoolbar", KEY_RENAME_ORG);
        this.addClickListeners("upload", "deletefile");
        this.addClickListeners(KEY_INVOICE_SETTING_ADD, KEY_INVOICE_SETTING_DEFAULT, KEY_INVOICE_SETTING_EDIT,
                KEY_INVOICE_SETTING_DELETE, KEY_SAVE);
        // Routes beforeUpload and afterUpload of the licence attachment to this plugin.
        Button upload = this.getControl("upload");
        upload.addUploadListener(this);

    }

    /**
     * Runs once when the form's data is created: it picks the organization id, caches it, fills
     * the form and seller grid, and sets the leqiid caption.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取页面传入参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A non-blank orgNumber takes precedence over orgId; it is looked up in bdm_org by number
        // and an unknown number aborts creation with "组织不存在".
        String orgNumber = (String) customParams.get("orgNumber");
        long orgId;
        if (StringUtils.isNotBlank(orgNumber)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "",
                    new QFilter("number", QCP.equals, orgNumber).toArray());
            if (org == null) {
                throw new KDBizException(
                        ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin"));
            }
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        } else {
            // Without orgNumber the orgId parameter must be present and numeric; String.valueOf of
            // a missing value gives "null", which makes parseLong throw.
            orgId = Long.parseLong(String.valueOf(customParams.get("orgId")));
        }

        // Cached before initData because getCurrentEditOrg reads the id from the page cache, not
        // from the orgId argument, and later events reload the form from it.
        this.getPageCache().put(EDIT_ORGID, String.valueOf(orgId));
        // 加载企业和组织信息
        initData(orgId, Boolean.FALSE);
        // 填充销方信息
        initAddr();
        // 附件删除按钮
        visibleDelete();
        //刷新
        OrgEditControl.updateOrgNameAndNumber(this, orgId);

        // The caption becomes "使用单位乐企ID" when issue channel is "3" or auth type is "7";
        // propertyChanged later tests each of these codes alone when one field changes.
        Object issueChannel = this.getModel().getValue("issuechannel");
        Object authType = this.getModel().getValue("authtype");
        boolean isLQPTCombine = "3".equals(issueChannel) || "7".equals(authType);

        if (isLQPTCombine) {
            ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                "使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin")));
        } else {
            ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                "乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin")));
        }

    }

    /**
     * Rebuilds the form from stored data. isEditMode decides whether Edit or Save and the
     * card-entry row panel show, and whether the content panel and, through editEnterprise, the
     * tax number are enabled. It runs after creation, on Edit, after every save, and after
     * seller-setting and rename dialogs return.
     */
    private void initData(Long orgId, Boolean isEditMode) {
        DynamicObject orgDynamicObject = getCurrentEditOrg();

        // A missing organization leaves the form unfilled, shows a tip and hides the rename item;
        // none of the loading below runs.
        if (orgDynamicObject == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            // 隐藏按钮
            this.getView().setVisible(false, KEY_RENAME_ORG);

            return;
        }

        this.getView().setVisible(!isEditMode, KEY_EDIT);
        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setVisible(isEditMode, "cardentryfixrowap");
        IDataModel model = this.getModel();
        String taxNo = orgDynamicObject.getString("epinfo.number");

        // Name, tax number and organization start disabled; editEnterprise may re-enable the tax
        // number in edit mode, and the permission check further down can disable it again.
        this.getView().setVisible(true, EPNAME);
        this.getView().setEnable(false, EPNAME);
        this.getView().setEnable(false, "taxno");
        this.getView().setEnable(false, "orgbasedatafield");

        // 自定义视图设置不可见
        this.getView().setVisible(false, "flexcustomview");

        // 默认终端
        String terminalNo = orgDynamicObject.getString("defaultterminal");
        // An empty stored terminal hides the field instead of clearing it, so the model keeps
        // whatever value it already had.
        if (StringUtils.isEmpty(terminalNo)) {
            this.getView().setVisible(false, "defaultterminal");
        } else {
            model.setValue("defaultterminal", terminalNo);
        }

        // Runs before name and tax number are set below, so the custom control and enable states
        // are settled first; this call also decides whether NEED_SAVE_ENTERPRISE is set.
        initOrgAndEnterpriseData(orgDynamicObject, model, isEditMode);
        // 初始化企业资质
        initEpQualification(orgId);

        // 填充组织及企业信息
        String taxName = orgDynamicObject.getString("epinfo.name");
        model.setValue(EPNAME, taxName);
        model.setValue("taxno", taxNo);
        model.setValue("orgbasedatafield", orgId);

        // 国家地区及单位类型
        DynamicObject epInfoObject = orgDynamicObject.getDynamicObject("epinfo");
        // The enterprise is reloaded in full by id, and country, tax office and unit type are read
        // from that copy rather than the nested reference.
        if (epInfoObject != null) {
            Long epInfoId = epInfoObject.getLong("id");
            epInfoObject = BusinessDataServiceHelper.loadSingle(epInfoId, "bdm_enterprise_baseinfo");

            DynamicObject countryArea = epInfoObject.getDynamicObject("country_area");
            // With no stored country the bos_org record having the same number as this
            // organization supplies its country, when one is set; if either is missing the field
            // keeps its current value.
            if (countryArea == null) {
                //为空，增加默认带出国家地区逻辑，根据所属组织id,找到对应的bos_org层次类型的组织，组织的国家地区默认带出
                DynamicObject bosOrgObject = getBosOrgObject(orgDynamicObject.getString("number"));
                if (bosOrgObject != null) {
                    DynamicObject countryObject = bosOrgObject.getDynamicObject("country");
                    if (countryObject != null) {
                        model.setValue("country_area", countryObject);
                    }
                }
            } else {
                model.setValue("country_area", countryArea);
            }
            DynamicObject taxCity = epInfoObject.getDynamicObject("tax_city");
            model.setValue("tax_city", taxCity);

            //所属单位类型,默认带出
            String companyProperty = epInfoObject.getString("company_property");
            // Unit type falls back to bos_org's taxpayertype only when that entity has the field,
            // which checkDynamicObjectHasField tests so a missing property does not throw.
            if (StringUtils.isNotBlank(companyProperty)) {
                model.setValue("company_property", companyProperty);
            } else {
                DynamicObject bosOrgObject = getBosOrgObject(orgDynamicObject.getString("number"));
                if (bosOrgObject != null
                    && DynamicObjectUtil.checkDynamicObjectHasField(bosOrgObject, "taxpayertype")) {
                    model.setValue("company_property", bosOrgObject.getString("taxpayertype"));
                }
            }
        }
        // currentTaxNo is what openInvoiceSettingView passes to the seller dialog; EPNAME is the
        // name saveEnterprise writes, so reloading resets it to the stored name.
        this.getPageCache().put("currentTaxName", taxName);
        this.getPageCache().put("currentTaxNo", taxNo);
        this.getPageCache().put(EPNAME, taxName);

        // 企业id
        Long fid = DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo.id"));
        // fid is the enterprise id handed to the rename dialog; it is read through epinfo.id and
        // cached as text.
        this.getPageCache().put("fid", String.valueOf(fid));

        // CA
        fillCAData(orgDynamicObject);
        //被使用名称
        fillUsedName(orgDynamicObject);

        // ISV extension fields are copied into the form for the organization and, when one is
        // linked, for its enterprise, which is loaded in full first.
        loadIsvField(orgDynamicObject, "bdm_org");
        Object enterprise = orgDynamicObject.get("epinfo");
        if (enterprise != null) {
            DynamicObject dynamicObject = (DynamicObject) enterprise;
            DynamicObject enInfoDynamicObject =
                    BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "bdm_enterprise_baseinfo");
            loadIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");
        }
        initAllEInvoice(orgDynamicObject);

        // 有权限时企业名称和税号不可编辑
        if (InputPermissionUtils.checkAuth(taxNo)) {
            this.getView().setEnable(false, EPNAME);
            this.getView().setEnable(false, "taxno");
        }

        // 根据配置控制eleschedule字段是否可见
        boolean visible = CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType().equals(ImcConfigUtil.getValue(
                CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType(),
                CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigKey()));
        // eleschedule shows only when the configured value equals the config type string itself;
        // any other value, including none, hides it.
        this.getView().setVisible(visible, "eleschedule");
        // Default equipment and terminal are bound last, using the cached organization id and the
        // tax number just placed in the model.
        EquipmentUtil.bindDevNoByOrg(this, KEY_EP_DEFAULTEQUIPMENT
                , Long.valueOf(this.getPageCache().get(EDIT_ORGID)), null);
        //默认终端
        EquipmentUtil.showOrgEditTerminalNo(this, (String) this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT),
                (String) this.getModel().getValue(TAX_NO), "defaultterminal", orgDynamicObject, true);
    }

    /**
     * Looks up bos_org by number with no fields selected, then reloads the full record by primary
     * key; returns null when no bos_org has that number. initData may call it twice for the same
     * number.
     */
    private DynamicObject getBosOrgObject(String number) {
        DynamicObject bosOrgObject = BusinessDataServiceHelper.loadSingle("bos_org", "",
                new QFilter("number", QCP.equals, number).toArray());
        if (bosOrgObject != null) {
            bosOrgObject =
                    BusinessDataServiceHelper.loadSingle(bosOrgObject.getPkValue(), "bos_org");
        }
        return bosOrgObject;
    }

    /**
     * 初始化所有电子、全电账号信息
     *
     * @param orgDynamicObject 组织信息
     */
    private void initAllEInvoice(DynamicObject orgDynamicObject) {
        // Fills the issue channel, role, access account and leqi fields from the enterprise, then
        // the all-e-invoice account drop-down and its selected value.
        IDataModel model = this.getModel();
        DynamicObject epInfo = orgDynamicObject.getDynamicObject("epinfo");
        // With no linked enterprise these fields keep their current model values.
        if (epInfo != null) {
            // 开票渠道
            model.setValue("issuechannel", epInfo.getString("issuechannel"));

            // 企业角色
            model.setValue("enterpriserole", epInfo.getString("enterpriserole"));
            //账套
            DynamicObject accessEpInfo = epInfo.getDynamicObject("accessepinfo");
            if (accessEpInfo != null) {
                model.setValue("accesstaxno", accessEpInfo.getString("number"));
            }
            model.setValue("leqiid", epInfo.getString("leqiid"));
            model.setValue("leqisecret", epInfo.getString("leqisecret"));
            model.setValue("leqiurl", epInfo.getString("leqiurl"));
            model.setValue("accessleqiid", epInfo.getString("accessleqiid"));

        }
        // Each account becomes a drop-down item whose key and caption are the same text; an empty
        // list leaves the drop-down items as they were.
        List<String> accounts = AllEInvoiceHelper.queryIssueAllEAccount(orgDynamicObject);
        if (accounts.size() > 0) {
            HashMap<String, String> map = new HashMap<>();
            for (String account : accounts) {
                map.put(account, account);
            }
            ViewUtil.setDropDownViewData(this, "alleinvoiceaccount", map);
        }
        // The selected account comes from the organization's alleaccount reference, which doSaveDB
        // sets through AllEInvoiceHelper.queryAccount.
        Object account = orgDynamicObject.get("alleaccount");
        if (null != account) {
            //获取账号
            String accountNo = ((DynamicObject) account).getString("alleinvoiceaccount");
            model.setValue("alleinvoiceaccount", accountNo);
        }
    }

    /**
     * 初始化企业资质。
     *
     * @param orgId 组织id
     */
    private void initEpQualification(Long orgId) {
        // When no qualification record is found the tobacco date panel is hidden; auth type and
        // both invoice channels are also set later by fillCAData from the organization's epinfo.
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(orgId);
        if (epInfoByOrg != null) {
            String tobaccoMark = epInfoByOrg.getString("tobaccomark");
            // 认证方式
            this.getView().getModel().setValue("authtype", epInfoByOrg.getDynamicObject("epinfo").getString("authtype"));

            this.getView().getModel().setValue("invoice_collect_channel", epInfoByOrg.getDynamicObject("epinfo").getString("invoice_collect_channel"));
            this.getView().getModel().setValue("invoice_recorded_channel", epInfoByOrg.getDynamicObject("epinfo").getString("invoice_recorded_channel"));

            this.getView().getModel().setValue(KEY_EP_QUALIFICATION, tobaccoMark);
            // Dates are filled and the panel shown only when isTobaccoMark accepts the mark;
            // propertyChanged shows the panel for the codes "1" and "2".
            if (TaxUtils.isTobaccoMark(tobaccoMark)) {
                // 启用时间，到期时间。
                this.getView().getModel().setValue(KEY_TOBACCO_START_DATE, epInfoByOrg.getDate("tobaccoexpirestarttime"));
                this.getView().getModel().setValue(KEY_TOBACCO_END_DATE, epInfoByOrg.getDate("tobaccoexpireendtime"));
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        }
    }

    /**
     * 组织及企业信息。
     *
     * @param orgDynamicObject
     * @param model
     * @param isEditMode
     */
    private void initOrgAndEnterpriseData(DynamicObject orgDynamicObject, IDataModel model, Boolean isEditMode) {
        // Number, name and parent name are copied as stored; they are not written back by the
        // save.
        model.setValue("number", orgDynamicObject.getString("number"));
        model.setValue("name", orgDynamicObject.getString("name"));
        model.setValue("parentname", orgDynamicObject.getString("parentname"));

        // 判断是否有进销存权限
        QFilter authQfilter = new QFilter("authstate", QCP.equals, "1")
                .and("epinfo", QCP.equals,
                        DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        // hasAuth is true when a bdm_invoice_permission row for this enterprise has authstate "1";
        // it is cached as "1" or "0".
        boolean hasAuth = QueryServiceHelper.exists("bdm_invoice_permission", authQfilter.toArray());
        this.getPageCache().put("hasAuth", hasAuth ? "1" : "0");

        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setEnable(isEditMode, KEY_COTENT_FLEX);
        // 没有开通进销存
        if (!hasAuth) {
            // Without that permission the enterprise is edited here: NEED_SAVE_ENTERPRISE is set
            // and the custom name control replaces the plain name field.
            editEnterprise(isEditMode);

            // The custom control is filled once per page; the rename callback removes
            // hasInitCustomView so the new name gets pushed on the next reload.
            if (StringUtils.isEmpty(this.getPageCache().get("hasInitCustomView"))) {
                // 初始化自定义插件
                initCustomView(orgDynamicObject);
            }
            this.getPageCache().put("hasInitCustomView", "hasInitCustomView");
        } else {
            // 如果有进销存权限，就不使用自定义插件。
            this.getView().setVisible(true, EPNAME);
            // With permission this call leaves NEED_SAVE_ENTERPRISE unset and keeps the plain name
            // field in place of the custom control.
            this.getView().setVisible(false, "flexcustomview");
        }
        // 非企业主组织隐藏高级工具栏
        if (!"1".equals(orgDynamicObject.getString("enterprisemainorg"))) {
            this.getView().setVisible(false, "advtoolbar");
        }
    }

    /**
     * 填充发票，CA数据
     *
     * @param obj
     */
    private void fillCAData(DynamicObject obj) {
        // Copies stored enterprise values into the form so saveEnterprise writes them back
        // unchanged unless the user edits them.
        IDataModel model = this.getModel();
        // 法人名称 用于申请CA证书
        model.setValue("publicperson", obj.get("epinfo.publicperson"));

        // 认证方式
        model.setValue("authtype", obj.get("epinfo.authtype"));
        model.setValue("invoice_collect_channel", obj.get("epinfo.invoice_collect_channel"));
        model.setValue("invoice_recorded_channel", obj.get("epinfo.invoice_recorded_channel"));

        // 是否含凭证
        model.setValue("isvoucher", obj.get("epinfo.isvoucher"));
        model.setValue("check_type", obj.get("epinfo.check_type"));

        // 税盘/税控盘用户名
        model.setValue("taxusername", obj.get("epinfo.taxusername"));

        // 税盘/税控盘密码
        model.setValue("taxpassword", obj.get("epinfo.taxpassword"));

        model.setValue("eleschedule", obj.get("epinfo.eleschedule"));

        // filepath holds the stored licence URL, which saveEnterprise writes back as
        // businesslicenseurl; filename only shows its last path segment.
        model.setValue("filepath", obj.get("epinfo.businesslicenseurl"));

        String businesslicenseurl = obj.getString("epinfo.businesslicenseurl");
        if (StringUtils.isNotBlank(businesslicenseurl)) {
            // Example: "a/b/licence.pdf" splits into three parts and filename becomes
            // "licence.pdf"; a URL without "/" gives one part and filename is left as it was.
            String[] split = businesslicenseurl.split("/");
            int length = split.length;
            if (length > 1) {
                this.getModel().setValue("filename", split[split.length - 1]);
            }
        }

        // For castatus "0", and for any value other than "1", validity and certificate status keep
        // whatever the model already holds.
        if ("0".equals(obj.get("epinfo.castatus"))) {
            return;
        }

        // CA有效期 年月日
        if ("1".equals(obj.get("epinfo.castatus"))) {
            // Both dates are formatted as yyyy-MM-dd and joined with "~" into periodofdvalidity,
            // the same shape updateCa and createPdfCa produce.
            Date start = obj.getDate("epinfo.castarttime");
            Date endDate = obj.getDate("epinfo.caendtime");
            String startTime = DateUtils.format(start, "yyyy-MM-dd");
            String endTime = DateUtils.format(endDate, "yyyy-MM-dd");
            // CA有效期
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            // CA证书状态
            model.setValue("cacertificatestatus", "1");
        }
    }

    /**
     * 企业信息编辑设置。
     *
     * @param isEditMode
     */
    private void editEnterprise(Boolean isEditMode) {
        // 税号按编辑模式可编辑，企业名称改用自定义控件。
        this.getPageCache().put(NEED_SAVE_ENTERPRISE, "1");
        // The tax number follows the edit mode, while the name is edited only through the custom
        // control inside flexcustomview.
        this.getView().setEnable(isEditMode, "taxno");
        this.getView().setVisible(Boolean.FALSE, "epname");
        this.getView().setVisible(Boolean.TRUE, "flexcustomview");

    }

    /**
     * 初始化自定义插件。
     *
     * @param org
     */
    private void initCustomView(DynamicObject org) {

        // The cached name is what saveEnterprise writes unless customEvent replaces it with the
        // control's choice.
        this.getPageCache().put(EPNAME, org.getString("epinfo.name"));

        // 初始化自定义控件
        Map<String, Object> showDataMap = new HashMap<>();
        // epnamequery receives the name text, a hidden search icon, an underline style, the page
        // id and the current time in one data map.
        CustomControl control = this.getControl("epnamequery");
        // 企业名称
        showDataMap.put("buyerNameTxt", org.getString("epinfo.name"));

        showDataMap.put("showSearchIcon", "none");
        // 默认下划线
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999; padding-bottom: 5px;");

        showDataMap.put("pageId", this.getView().getPageId());
        showDataMap.put("time", System.currentTimeMillis());

        control.setData(showDataMap);
        // After 800 ms clientCallBack disables the control, so it starts read-only until the Edit
        // item enables it.
        this.getView().addClientCallBack(CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW, 800);
        this.getPageCache().put("setCustomViewInit", "setCustomViewInit");

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Events come from the custom name control: queryTitle carries typed text,
        // updateBuyerTaxNo carries a JSON choice.
        String event = e.getEventName();
        String ars = e.getEventArgs();
        // Typed text goes into the model name and the queryTitle cache entry, then is sent back to
        // the control; the cached EPNAME is not changed on this path.
        if ("queryTitle".equals(event)) {
            this.getModel().setValue(EPNAME, ars);
            this.getPageCache().put("queryTitle", ars);
            // 设置查询
            OrgEditControl.sendToCustomViewQueryTitle(this, ars);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {

            // The payload must parse as JSON. An empty name clears the model name and caches "",
            // leaving the tax number as it was; otherwise both name and tax are set.
            JSONObject argsJson = JSONObject.parseObject(ars);
            String name = argsJson.getString("name");
            if (StringUtils.isEmpty(name)) {
                this.getModel().setValue(EPNAME, null);
                this.getPageCache().put(EPNAME, "");
            } else {
                this.getModel().setValue(EPNAME, argsJson.get("name"));
                this.getModel().setValue("taxno", argsJson.get("tax"));
                // name is non-empty here, so toString cannot meet null; the cache keeps
                // saveEnterprise in step with the control's choice.
                this.getPageCache().put(EPNAME, argsJson.get("name").toString());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Only return data "refresh" reloads. The seller-setting dialog reloads in edit mode so
        // the user keeps editing.
        if (closedCallBackEvent.getActionId().equals(SIM_INVOICE_SETTING)) {
            if ("refresh".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存销方抬头信息成功。",
                        "OrgEditPlugin_4", "imc-bdm-formplugin"));
                this.getView().invokeOperation("refresh");
                this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
            }
        } else if (closedCallBackEvent.getActionId().equals(KEY_RENAME_ORG_FORMID)) {
            // The rename dialog reloads in view mode after clearing hasInitCustomView, so
            // initCustomView pushes the new name to the control.
            if ("refresh".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("企业名称变更成功。",
                        "OrgEditPlugin_45", "imc-bdm-formplugin"));
                this.getPageCache().remove("hasInitCustomView");
                this.getView().invokeOperation("refresh");
                this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.FALSE);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // One handler serves the seller-row delete, the non-standard tax number and the enterprise
        // delete confirmations, each acting only on Yes.
        String callBackId = closedEvent.getCallBackId();

        // KEY_INVOICE_SETTING_DELETE is the callback id used by
        // deleteInvoiceSetting.
        if (KEY_INVOICE_SETTING_DELETE.equals(callBackId) && closedEvent.getResult() == MessageBoxResult.Yes) {
            // The selected seller row's hidden setId names the sim_invoice_setting record to
            // delete.
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            // The row selected when the dialog closes is deleted. With no row selected nothing
            // is deleted.
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                return;
            }
            Object setId = this.getModel().getValue("setId", rows[0]);
            DeleteServiceHelper.delete(
                    EntityMetadataCache.getDataEntityType("sim_invoice_setting"),
                    new Object[] {setId});

            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "OrgEditPlugin_5", "imc-bdm-formplugin"));
            // 删除后刷新页面默认带出
            this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
        }
        // Resumes saveOrgInfo after the tax number length prompt. The organization is reloaded,
        // the database save runs, then the name control and edit flag are reset; initData inside
        // doSaveOrgInfoDB restores the Edit and Save buttons.
        if (CONFIRM_TAX_NO_LENGTH.equals(callBackId)
            && closedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject orgDynamicObject = getCurrentEditOrg();
            doSaveOrgInfoDB(orgDynamicObject);
            OrgEditControl.sendToCustomViewDisableView(this, false);
            this.getPageCache().remove(PAGE_CACHE_IS_EDIT);
        }
        // Seller settings are deleted first, while the grid still lists them, then the enterprise
        // data; deleteAllInvoiceSetting absorbs its own errors, so the enterprise deletion always
        // runs and the form closes.
        if (DELETE_ORG_INFO.equals(callBackId)
                && closedEvent.getResult() == MessageBoxResult.Yes) {
            // 删除企业下的销方信息（一对多）
            this.deleteAllInvoiceSetting();
            // 删除企业信息
            this.deleteEpInfo();
            this.getView().showTipNotification(
                ResManager.loadKDString("企业信息删除成功。", "OrgEditPlugin_6", "imc-bdm-formplugin"),
                CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            this.getView().close();
        }
    }

    /**
     * 删除企业信息
     */
    private void deleteEpInfo() {
        // The cached organization id must parse; an id of 0 skips all deletion.
        long orgId = Long.parseLong(this.getPageCache().get(EDIT_ORGID));
        if (orgId != 0L) {
            // 已关联的企业信息
            DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            // All three tables are cleared by this enterprise id: base info by id, qualification
            // and invoice permission by their epinfo link.
            Long epInfo =
                    DynamicObjectUtil.getDynamicObjectLongValue(orgInfo.getDynamicObject("epinfo"));
            // 删除企业信息
            DeleteServiceHelper.delete("bdm_enterprise_baseinfo", new QFilter("id", "=", epInfo).toArray());

            // 删除企业资质信息
            DeleteServiceHelper.delete("bdm_enterprise_info", new QFilter("epinfo", "=", epInfo).toArray());

            // 删除进销存信息
            DeleteServiceHelper.delete("bdm_invoice_permission", new QFilter("epinfo", "=", epInfo).toArray());

            // The organization is unlinked by setting epinfo to 0 and enterprisemainorg to "0",
            // then saved.
            orgInfo.set("epinfo", 0L);
            orgInfo.set("enterprisemainorg", "0");
            ImcSaveServiceHelper.save(orgInfo);
        }
    }

    /**
     * 删除销方抬头信息
     *
     * @return
     */
    private boolean deleteAllInvoiceSetting() {
        // Deletes every grid row's setId in one call; any exception yields false instead of
        // propagating, and the only caller ignores the result.
        try {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            List<Long> setIds = Lists.newArrayListWithCapacity(dataEntitys.length);
            for (DynamicObject dataEntity : dataEntitys) {
                setIds.add(dataEntity.getLong("setId"));
            }
            DeleteServiceHelper.delete(
                    EntityMetadataCache.getDataEntityType("sim_invoice_setting"),
                    setIds.toArray());
            return true;
        } catch (Exception e) {
            // 不影响删除流程
            return false;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // formatData runs first so the permission check, the leqi check and the save all see
        // trimmed values; a failed leqi check stops before saveOrgInfo.
        if (KEY_SAVE.equals(key)) {
            formatData();
            PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);

            boolean checkPass = checkLqMustValue();
            if (!checkPass) {
                return;
            }
            saveOrgInfo();
        }
        if (KEY_CA_CREATE.equals(key)) {

            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);

            this.createPdfCa();
        }

        // Reloads in edit mode, sets the edit flag and lets the custom name control accept input.
        if (KEY_EDIT.equals(key)) {
            this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);
            this.getView().setVisible(Boolean.FALSE, KEY_EDIT);
            // The seller panel is shown here even when initAddr hid it because the tax number had
            // no seller rows.
            this.getView().setVisible(Boolean.TRUE, KEY_SELLER_ADDR_FLEX);
            this.getPageCache().put(PAGE_CACHE_IS_EDIT, PAGE_CACHE_IS_EDIT);

            // 自定义控件变为可编辑
            OrgEditControl.sendToCustomViewDisableView(this, true);
        }

        if (KEY_UPDATE_CA.equals(key)) {

            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);
            this.updateCa();
        }

        // The rename dialog receives the enterprise id and the cached name; its close with
        // "refresh" reaches closedCallBack.
        if (KEY_RENAME_ORG.equals(key)) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put("id", getPageCache().get("fid"));
            map.put("epname", getPageCache().get(EPNAME));
            ViewUtil.openDialog(this, map, KEY_RENAME_ORG_FORMID, KEY_RENAME_ORG_FORMID);
        }
    }

    private boolean checkLqMustValue() {
        String authtype = (String) this.getModel().getValue("authtype");
        String invCollecttype = (String) this.getModel().getValue("invoice_collect_channel");
        String invRecordedtype = (String) this.getModel().getValue("invoice_recorded_channel");
        // Checks run only when auth type, collect channel or recorded channel equals the
        // NATURAL_SYSTEM_AUTH code. Then the role is required; role "1" needs leqiid and
        // leqisecret, role "2" needs accesstaxno and leqiid, and other roles pass. Each failure
        // shows a tip and returns false.
        List<String> channelList = Arrays.asList(authtype, invCollecttype, invRecordedtype);
        if (channelList.contains(EnterpriseConstant.AuthTypeEnum.NATURAL_SYSTEM_AUTH.getCode())) {
            String enterpriserole = (String) this.getModel().getValue("enterpriserole");
            if (StringUtils.isEmpty(enterpriserole)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("收票税局通道配置中选择的有乐企平台，请检查企业角色是否填写了。", "OrgEditPlugin_11", "imc-bdm-formplugin"));
                return false;
            }
            String accesstaxno = (String) this.getModel().getValue("accesstaxno");
            String leqiid = (String) this.getModel().getValue("leqiid");
            String leqisecret = (String) this.getModel().getValue("leqisecret");
            if ("1".equals(enterpriserole) && (StringUtils.isEmpty(leqiid) || StringUtils.isEmpty(leqisecret))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("收票税局通道配置中选择的有乐企平台，必填乐企ID乐企密钥。",
                                "OrgEditPlugin_14", "imc-bdm-formplugin"));
                return false;
            }
            if ("2".equals(enterpriserole) && (StringUtils.isEmpty(accesstaxno)
                    || StringUtils.isEmpty(leqiid))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("收票税局通道配置中选择的有乐企平台，必填对应接入单位税号乐企ID。",
                                "OrgEditPlugin_13", "imc-bdm-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * CA 信息更新
     */
    private void updateCa() {

        // CA证书状态
        Object cacertificatestatus = this.getModel().getValue("cacertificatestatus");
        // Renewal requires certificate status "1", which fillCAData loads from castatus or
        // createPdfCa sets after a successful apply.
        if (!"1".equals(cacertificatestatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("已申请CA证书，才可以更新CA。", "OrgEditPlugin_7", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }

        IDataModel model = this.getModel();

        // 税号
        Object taxno = model.getValue("taxno");
        // check throws KDBizException on a blank tax number; updateCa has no catch, so the
        // exception leaves itemClick.
        check(taxno, ResManager.loadKDString("税号", "OrgEditPlugin_8", "imc-bdm-formplugin"));

        MsgResponse response = CAService.caUpdate((String) taxno);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(ResManager.loadKDString("CA续期返回：",
                    "OrgEditPlugin_9", "imc-bdm-formplugin") + JSONObject.toJSONString(response));
        }

        // On success validity is recomputed from today to the same date two years later, formatted
        // yyyy-MM-dd; only the periodofdvalidity form field changes here.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            // 启用时间是当前时间，到期时间二年后
            Date now = new Date();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.YEAR, 2);

            String startTime = DateUtils.format(now, "yyyy-MM-dd");
            String endTime = DateUtils.format(instance.getTime(), "yyyy-MM-dd");

            // CA有效期
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("更新CA成功", "OrgEditPlugin_10", "imc-bdm-formplugin"));
        } else {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("更新CA失败：%s", "OrgEditPlugin_36", "imc-bdm-formplugin"),
                            response.getErrorMsg()));
        }
    }

    private void createPdfCa() {
        // Validation failures throw KDBizException and end as a tip; any other exception ends as
        // an error notification with its message.
        try {
            // CA证书状态
            Object cacertificatestatus = this.getModel().getValue("cacertificatestatus");
            if ("1".equals(cacertificatestatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已申请CA证书，请勿重复申请。", "OrgEditPlugin_12", "imc-bdm-formplugin"),
                        CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            IDataModel model = this.getModel();
            // 企业名称
            Object epname = model.getValue("epname");
            String tipMsg1 =
                    ResManager.loadKDString("企业名称", "OrgEditPlugin_40", "imc-bdm-formplugin");
            check(epname, tipMsg1);

            // 法人名称
            Object publicperson = model.getValue("publicperson");
            String tipMsg2 =
                    ResManager.loadKDString("法人名称", "OrgEditPlugin_41", "imc-bdm-formplugin");
            check(publicperson, tipMsg2);
            // The legal person name measured by GBKUtils.getGBKLength must not exceed 16, the same
            // limit saveEnterprise applies.
            checkPublicPersonNameLength(String.valueOf(publicperson));

            // 税号
            Object taxno = model.getValue("taxno");
            String tipMsg3 = ResManager.loadKDString("税号", "OrgEditPlugin_42", "imc-bdm-formplugin");
            check(taxno, tipMsg3);

            // The enterprise record is updated before the CA request, so the legal person stays
            // stored even when the apply fails.
            this.saveCaRelateData(taxno, publicperson, getModel().getValue("filepath"));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("CA申请参数：企业名称：%s,税号：%s,法人名称：%s", epname, taxno, publicperson));
            }
            // CA 申请
            MsgResponse response = CAService.caApply(
                    String.valueOf(epname),
                    String.valueOf(taxno),
                    String.valueOf(publicperson));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("CA申请返回：" + JSONObject.toJSONString(response));
            }

            // Success sets certificate status "1" and a two-year validity in the form; castatus is
            // persisted only when saveEnterprise later runs.
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("申请CA成功。", "OrgEditPlugin_17", "imc-bdm-formplugin"),
                        3000);
                this.getModel().setValue("cacertificatestatus", "1");
                // CA 有效期为二年
                String start = DateUtils.format(new Date(), "yyyy-MM-dd");
                Calendar instance = Calendar.getInstance();
                instance.add(Calendar.YEAR, 2);
                Date end = instance.getTime();
                String endTime = DateUtils.format(end, "yyyy-MM-dd");
                this.getModel().setValue("periodofdvalidity", start + "~" + endTime);
            } else {
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("申请CA失败：%s", "OrgEditPlugin_37",
                                "imc-bdm-formplugin"), response.getErrorMsg()));
            }
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("申请CA失败：%s", "OrgEditPlugin_37",
                    "imc-bdm-formplugin"), e.getMessage()));
        }
    }

    /**
     * 填充企业详情
     *
     * @param taxNo
     * @param publicPerson
     * @param businesslicenseurl
     */
    public void saveCaRelateData(Object taxNo, Object publicPerson, Object businesslicenseurl) {
        // Enterprises are matched by tax number and only the first match is updated; no match
        // throws KDBizException, which createPdfCa turns into a tip.
        DynamicObject[] enfoDynamicObjects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                "publicperson,businesslicenseurl", new QFilter("number", "=", taxNo).toArray());
        if (null == enfoDynamicObjects || enfoDynamicObjects.length == 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("未找到税号“%s”对应的企业信息。", "OrgEditPlugin_19",
                            "imc-bdm-formplugin"),
                    taxNo));
        }
        DynamicObject enfoDynamicObject = enfoDynamicObjects[0];
        enfoDynamicObject.set("publicperson", publicPerson);
        // The licence URL is written only when both the form's filename and the passed URL are
        // non-blank; otherwise the stored URL is kept.
        if (StringUtils.isNotBlank(this.getModel().getValue("filename")) && StringUtils.isNotBlank(businesslicenseurl)) {
            enfoDynamicObject.set("businesslicenseurl", businesslicenseurl);
        }
        SaveServiceHelper.update(enfoDynamicObject);
    }

    /**
     * 检查法人名称
     *
     * @param name
     */
    public void checkPublicPersonNameLength(String name) {
        // Example: a name whose GBK length is 17 is rejected, one of 16 passes.
        int gbkLength = GBKUtils.getGBKLength(name);
        if (gbkLength > 16) {
            throw new KDBizException(
                    ResManager.loadKDString("法人名称长度超长", "OrgEditPlugin_20", "imc-bdm-formplugin"));
        }
    }

    public void check(Object param, String name) {

        // Blank test on the raw value; the message puts the localized field name into "%s不能为空".
        if (StringUtils.isBlank(param)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%s不能为空", "OrgEditPlugin_38", "imc-bdm-formplugin"),
                    name));
        }
    }

    /**
     * 保存操作
     */
    private void saveOrgInfo() {
        DynamicObject orgDynamicObject = getCurrentEditOrg();

        try {
            // Name and tax number checks run only when NEED_SAVE_ENTERPRISE is "1", which
            // editEnterprise sets when the enterprise has no invoice permission.
            if ("1".equals(this.getPageCache().get(NEED_SAVE_ENTERPRISE))) {
                // 保存并关联企业
                String taxName = this.getPageCache().get(EPNAME);
                // The emptiness test uses the model name, while the name check below uses the
                // cached name chosen through the custom control.
                String epname = (String) this.getModel().getValue(EPNAME);
                String taxNo = (String) this.getModel().getValue("taxno");

                // 清空缓存
                String key = taxNo + "fillCombineLeqiInfo";
                // The key is the tax number followed by "fillCombineLeqiInfo"; with a null tax
                // number it becomes "nullfillCombineLeqiInfo".
                CacheHelper.remove(key);

                // Blank name and blank tax number open the delete confirmation and end the save;
                // deletion happens in confirmCallBack.
                boolean isDelete = deleteOrgInfo(epname, taxNo);
                if (isDelete) {
                    return;
                }
                OrgEditControl.checkTaxName(this, taxName);
                OrgEditControl.checkTaxNo(this, taxNo);

                // 纳税人识别号不为空，不为标准长度
                if (StringUtils.isNotBlank(taxNo) && !STANDARD_TAX_NO_LENGTHS.contains(taxNo.length())) {
                    // Example: a 16-character tax number is not among 15, 17, 18 and 20, so the
                    // prompt shows it and 16; Yes resumes in confirmCallBack. A blank tax number
                    // skips the length check.
                    String confirmMsg = String.format(ResManager.loadKDString("当前税号为%1$s，共%2$s位，非标准税号位数（15/17/18/20位），是否确认保存？",
                            "OrgEditPlugin_62", "imc-bdm-formplugin"), taxNo, taxNo.length());
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_TAX_NO_LENGTH, this);
                    this.getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    return;
                }
            }
        } catch (Exception e) {
            // Any check failure becomes a tip and stops the save; doSaveOrgInfoDB below is outside
            // this try, so its KDBizException propagates.
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        // Reached when no check asked for confirmation; the Edit and Save toggling after it
        // repeats what initData(false) already set.
        doSaveOrgInfoDB(orgDynamicObject);

        // 显示编辑按钮,隐藏保存按钮
        this.getView().setVisible(Boolean.TRUE, KEY_EDIT);
        this.getView().setVisible(Boolean.FALSE, KEY_SAVE);

        // 自定义控件变回不可编辑
        OrgEditControl.sendToCustomViewDisableView(this, false);

        this.getPageCache().remove(PAGE_CACHE_IS_EDIT);
    }

    /**
     * Writes all data, notifies, reloads in view mode, then saves permissions for the organization
     * id; a failing doSaveDB skips every later step.
     */
    private void doSaveOrgInfoDB(DynamicObject orgDynamicObject) {
        doSaveDB(orgDynamicObject);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "OrgEditPlugin_28", "imc-bdm-formplugin"), 2000);
        this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.FALSE);
        InputPermissionUtils.savePermission(orgDynamicObject.getLong("id"));
    }

    /**
     * When a default equipment is set and the first device matching its number and the form's tax
     * number has equipmenttype "8", a default terminal is required.
     */
    private void checkEquipmentAndTerminal() {
        String defaultEquipment =
                (String) this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT);
        String defaultTerminal = (String) this.getModel().getValue("defaultterminal");
        // Without a default equipment, or without a matching device, the check passes.
        if (StringUtils.isNotEmpty(defaultEquipment)) {
            DynamicObject[] equipmentSelectArr = EquipmentUtil.getEquipmentListByDevNo(defaultEquipment,
                    (String) this.getModel().getValue("taxno"));
            if (equipmentSelectArr != null && equipmentSelectArr.length > 0) {
                // 默认设备为百望
                if ("8".equals(equipmentSelectArr[0].getString("equipmenttype"))) {
                    if (StringUtils.isEmpty(defaultTerminal)) {
                        throw new KDBizException(ResManager.loadKDString("默认设备为“百望服务器”时，请选择“默认终端”。",
                                "OrgEditPlugin_22",
                                "imc-bdm-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * @param taxName
     * @param taxNo   判断组织信息是否为空，为空提示是否删除
     */
    private boolean deleteOrgInfo(String taxName, String taxNo) {
        // Returns true when the delete confirmation was shown, so the caller stops the save; the
        // Yes and No buttons get custom captions.
        if (StringUtils.isBlank(taxName) && StringUtils.isBlank(taxNo)) {
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener(DELETE_ORG_INFO, this);

            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认删除", "OrgEditPlugin_23", "imc-bdm-formplugin"));
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("取消", "OrgEditPlugin_24", "imc-bdm-formplugin"));

            this.getView().showConfirm(
                    ResManager.loadKDString("企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？",
                            "OrgEditPlugin_25", "imc-bdm-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks,
                    btnNameMaps);
            return true;
        }
        return false;
    }

    /**
     * 保存企业资质
     *
     * @param orgDynamicObject
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        // Reads the form's qualification and tobacco dates, which initEpQualification loaded or
        // the user changed.
        Object epQualification = this.getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = this.getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = this.getModel().getValue(KEY_TOBACCO_END_DATE);

        // Only an empty string is rejected; a null qualification passes this check.
        if ("".equals(epQualification)) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择企业资质", "OrgEditPlugin_26", "imc-bdm-formplugin"));
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");

        // The existing qualification record is reused; otherwise a new bdm_enterprise_info is
        // created and linked to the enterprise primary key.
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if (epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", epBaseInfo.getPkValue());
        }
        // 烟草相关
        if (!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            // For a tobacco mark the start date is required and the end date may stay null; other
            // marks clear both stored dates.
            if (tobaccoStartDate == null) {
                throw new KDBizException(ResManager.loadKDString("请选择卷烟企业启用时间",
                        "OrgEditPlugin_27", "imc-bdm-formplugin"));
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }

        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    private void doSaveDB(DynamicObject orgDynamicObject) {
        // One transaction covers qualification, enterprise and organization. Any exception marks
        // rollback and is rethrown as KDBizException, keeping a business message but replacing
        // other messages with "保存失败". The equipment check runs first so a failure writes nothing.
        try (TXHandle tx = TX.required()) {
            try {

                // 保存前置，如果这一步失败，就不做后续保存操作了
                this.checkEquipmentAndTerminal();

                // 先把直接更新表的数据保存
                saveEpQualification(orgDynamicObject);
                // A fresh copy of the organization receives ISV fields, device, terminal, account
                // and base-data link, so the caller's record is not modified.
                DynamicObject org =
                        BusinessDataServiceHelper.loadSingle(orgDynamicObject.get("id"), "bdm_org");
                fillIsvField(org, "bdm_org");

                org.set("defaultdev", this.getModel().getValue(KEY_EP_DEFAULTEQUIPMENT));
                org.set("defaultterminal", this.getModel().getValue("defaultterminal"));
                String taxNo = (String) this.getModel().getValue("taxno");
                String account = (String) this.getModel().getValue("alleinvoiceaccount");
                // The stored account reference is resolved from the form's tax number and the
                // selected account text.
                org.set("alleaccount", AllEInvoiceHelper.queryAccount(taxNo, account));

                org.set("orgbasedatafield", orgDynamicObject.get("id"));

                // The enterprise is saved before the organization, both inside the same
                // transaction.
                saveEnterprise(orgDynamicObject);
                ImcSaveServiceHelper.save(org);
            } catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(
                        ResManager.loadKDString("保存失败", "OrgEditPlugin_30", "imc-bdm-formplugin"));

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //展示税务所字段
        initShowTaxCityMethod();
    }

    private void initShowTaxCityMethod() {

        //默认国内
        DynamicObject countryAreaObject = (DynamicObject) this.getModel().getValue("country_area");
        // The tax office shows only when the country name contains the localized "中国"; with no
        // country selected its visibility is left unchanged.
        if (countryAreaObject != null) {
            //判断是否为国内
            String name = countryAreaObject.getString("name");
            String countryName = ResManager.loadKDString("中国", "OrgEditPlugin_61", "imc-bdm-formplugin");
            if (StringUtils.isNotBlank(name) && name.contains(countryName)) {
                this.getView().setVisible(Boolean.TRUE, "tax_city");
            } else {
                this.getView().setVisible(Boolean.FALSE, "tax_city");
            }
        }
    }

    private void saveEnterprise(DynamicObject orgDynamicObject) {
        // 保存企业信息。
        String epname = this.getPageCache().get(EPNAME);
        // The name comes from the page cache, filled by initData or customEvent and trimmed by
        // formatData, not from the model field.
        String taxno = (String) this.getModel().getValue("taxno");

        Object enterprise = orgDynamicObject.get("epinfo");
        // The organization must have a linked enterprise here; the cast and the reload by its
        // primary key depend on it.
        DynamicObject dynamicObject = (DynamicObject) enterprise;
        DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(
                dynamicObject.getPkValue(), "bdm_enterprise_baseinfo");
        // ISV fields are copied first, so the fixed fields set below take precedence on any shared
        // key.
        fillIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");
        enInfoDynamicObject.set("name", epname);
        enInfoDynamicObject.set("number", taxno);
        Object publicPerson = this.getModel().getValue(PUBLIC_PERSON);
        // A name that is too long throws inside doSaveDB's transaction, rolling back the
        // qualification saved earlier.
        this.checkPublicPersonNameLength(String.valueOf(publicPerson));
        enInfoDynamicObject.set("publicperson", publicPerson);

        DynamicObjectCollection collect =
                this.getModel().getEntryEntity("usednameentry");
        final DynamicObjectCollection usednameentry =
                enInfoDynamicObject.getDynamicObjectCollection("usednameentry");
        // Used names are replaced wholesale: the stored entries are cleared and rebuilt from the
        // grid, skipping rows with an empty name.
        usednameentry.clear();

        collect.forEach(entry -> {
            String usedName = entry.getString("used_name");
            if (!StringUtils.isEmpty(usedName)) {
                DynamicObject newObj = usednameentry.addNew();
                newObj.set("used_name", entry.get("used_name"));
                newObj.set("used_name_date", entry.get("used_name_date"));
            }
        });

        // The licence URL is the path; deleting the attachment clears it, so the stored URL is blanked.
        enInfoDynamicObject.set("businesslicenseurl", this.getModel().getValue("filepath"));

        // Persists the certificate status held in the form, including one set by a successful
        // createPdfCa.
        enInfoDynamicObject.set("castatus", this.getModel().getValue("cacertificatestatus"));

        enInfoDynamicObject.set("authtype", this.getModel().getValue("authtype"));

        enInfoDynamicObject.set("invoice_collect_channel", this.getModel().getValue("invoice_collect_channel"));

        enInfoDynamicObject.set("invoice_recorded_channel", this.getModel().getValue("invoice_recorded_channel"));

        String isvoucher = (String) this.getModel().getValue("isvoucher");

        enInfoDynamicObject.set("isvoucher", isvoucher);

        enInfoDynamicObject.set("check_type", this.getModel().getValue("check_type"));

        enInfoDynamicObject.set("taxusername", this.getModel().getValue("taxusername"));

        enInfoDynamicObject.set("taxpassword", this.getModel().getValue("taxpassword"));

        enInfoDynamicObject.set("eleschedule", this.getModel().getValue("eleschedule"));

        String issueChannel = (String) this.getModel().getValue("issuechannel");
        // The stored channel is read before it is overwritten so a change can be detected after
        // saving.
        String oriIssueChannel = enInfoDynamicObject.getString("issuechannel");
        enInfoDynamicObject.set("issuechannel", issueChannel);
        // Checks the updated record against the form before it is saved; a thrown exception rolls
        // back the transaction.
        OrgEditControl.checkAllEleIssueChannel(this, enInfoDynamicObject);

        //国家地区
        enInfoDynamicObject.set("country_area", getModel().getValue("country_area"));

        //税务所
        enInfoDynamicObject.set("tax_city", getModel().getValue("tax_city"));

        //所属单位性质
        enInfoDynamicObject.set("company_property", getModel().getValue("company_property"));

        // After saving, if the channel is non-null, differs from the stored one and is in
        // LQPT_CHANNEL_DIRECT, initLqptInfo runs with the tax number and role; an unchanged
        // channel skips it.
        ImcSaveServiceHelper.save(enInfoDynamicObject);
        // 开票通道变更为乐企直连通道时初始化乐企信息
        if (issueChannel != null && !issueChannel.equals(oriIssueChannel) && EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT.contains(issueChannel)) {
            OrgEditControl.initLqptInfo(taxno, (String) this.getModel().getValue("enterpriserole"));
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Only the first attachment is examined; an empty list changes nothing.
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            Object fileSize = map.get("size");
            String fileName = String.valueOf(map.get("name"));
            if (fileName.length() > 100) {
                throw new KDBizException(
                        ResManager.loadKDString("文件名长度过长", "OrgEditPlugin_31", "imc-bdm-formplugin"));
            }
            // Example: a 2048-byte file named "a.pdf" is shown as "a.pdf2.00kb"; the size is
            // divided by 1024 to two decimals, rounding half up. Names over 100 characters are
            // rejected first.
            BigDecimal bigDecimal =
                    new BigDecimal(String.valueOf(fileSize)).divide(new BigDecimal("1024"), 2,
                            RoundingMode.HALF_UP);

            model.setValue("filename", fileName + bigDecimal + "kb");
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // The first returned URL becomes filepath, which saveEnterprise stores as
        // businesslicenseurl, and the delete button is shown.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
            visibleDelete();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is considered.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            // Tobacco dates appear for codes "1" and "2" and hide for any other value.
            if ("1".equals(newValue) || "2".equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else if (KEY_EP_DEFAULTEQUIPMENT.equals(e.getProperty().getName())) {

            // The organization is reloaded to refresh the terminal list for the newly chosen
            // equipment and the current tax number.
            DynamicObject orgDynamicObject = getCurrentEditOrg();
            EquipmentUtil.showOrgEditTerminalNo(this, (String) e.getChangeSet()[0].getNewValue(),
                    (String) this.getModel().getValue(TAX_NO), "defaultterminal", orgDynamicObject, false);
        } else if ("country_area".equals(key)) {
            initShowTaxCityMethod();
        } else if ("issuechannel".equals(key)) {
            // Each field is tested alone here: channel "3" or auth type "7" sets the longer
            // caption, regardless of the other field's value.
            if ("3".equals(String.valueOf(newValue))) {
                ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                    "使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin")));
            } else {
                ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                    "乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin")));
            }
        } else if ("authtype".equals(key)) {
            if ("7".equals(String.valueOf(newValue))) {
                ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                        "使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin")));
            } else {
                ((TextEdit) this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                        "乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin")));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Routes the seller-setting buttons and attachment delete by control key; other keys,
        // including save, do nothing here.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 新增销设置开票方数据
        if (key.equals(KEY_INVOICE_SETTING_ADD)) {
            openInvoiceSettingView(true);
        }
        // 编辑默认销设置开票方数据
        else if (key.equals(KEY_INVOICE_SETTING_EDIT)) {
            openInvoiceSettingView(false);
        }
        // 删除所选中销方信息
        else if (key.equals(KEY_INVOICE_SETTING_DELETE)) {
            deleteInvoiceSetting();
        }
        // 设置默认选中销方信息
        else if (key.equals(KEY_INVOICE_SETTING_DEFAULT)) {
            setInvoiceSettingDefault();
        }
        // 删除附件
        else if ("deletefile".equals(key)) {
            // A blank path does nothing; otherwise the file is deleted from the attachment service
            // and both fields are cleared, so a later save blanks the stored URL.
            IDataModel model = this.getModel();
            String filePath = (String) model.getValue("filepath");
            if (StringUtils.isNotBlank(filePath)) {
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                model.setValue("filepath", null);
                visibleDelete();
            }
        }
    }

    /**
     * 删除按钮显示
     */
    private void visibleDelete() {
        // Visibility follows filename, not filepath, so a name left without a path keeps the
        // button visible.
        Object fileName = this.getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            this.getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            this.getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    /**
     * 删除默认销设置开票方数据
     */
    private void deleteInvoiceSetting() {
        // Counts stored settings for the form's tax number: at least one must remain, so with one
        // or none a tip is shown.
        QFilter addrFilter = new QFilter("taxno", QCP.equals, this.getModel().getValue("taxno"));
        DynamicObject[] settings =
                BusinessDataServiceHelper.load("sim_invoice_setting", "id", addrFilter.toArray());

        // With two or more the confirmation opens under KEY_INVOICE_SETTING_DELETE, and
        // confirmCallBack deletes the selected row on Yes.
        if (settings.length <= 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少保留一条销方信息。", "OrgEditPlugin_32",
                            "imc-bdm-formplugin"),
                    2000);
            return;
        }
        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确认删除?", "OrgEditPlugin_33",
                "imc-bdm-formplugin"), KEY_INVOICE_SETTING_DELETE);
    }

    /**
     * 设置默认销设置开票方数据
     */
    private void setInvoiceSettingDefault() {
        EntryGrid entryGrid = this.getControl("sim_invoice_setting");
        int[] rows = entryGrid.getSelectRows();
        // With no grid row selected there is nothing to set as default.
        if (rows.length == 0) {
            return;
        }
        // The hidden setId of the first selected row names the setting to mark as default.
        Object setId = this.getModel().getValue("setId", rows[0]);

        QFilter addrFilter = new QFilter("taxno", QCP.equals, this.getModel().getValue("taxno"));
        DynamicObject[] load =
                BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", addrFilter.toArray());

        // All settings for the tax number are set to "0" and updated, then the selected one is
        // saved with "1"; the two writes are separate calls.
        for (DynamicObject obj : load) {
            obj.set("ischeck", "0");
        }
        SaveServiceHelper.update(load);

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(setId, "sim_invoice_setting");
        obj.set("ischeck", "1");
        ImcSaveServiceHelper.save(obj);

        // Refreshes and reloads in edit mode so the user stays in editing after choosing a
        // default.
        this.getView().invokeOperation("refresh");

        this.initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), Boolean.TRUE);

        this.getView().showSuccessNotification(
                ResManager.loadKDString("设置默认成功。", "OrgEditPlugin_34", "imc-bdm-formplugin"));
    }

    /**
     * 填充发票信息。
     */
    private void initAddr() {

        // Settings are sorted by ischeck descending, so "1" rows come before "0" rows; an empty
        // result hides the seller panel.
        QFilter addrFilter = new QFilter("taxno", QCP.equals, this.getModel().getValue("taxno"));
        String fields =
                "id,taxno,invoiceaddr,openuserbank,ischeck,shop_referred,shop_no,filter,filter_tag";
        DynamicObjectCollection sellerAddrList = QueryServiceHelper
                .query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");

        // With no rows the grid is left untouched and no default is written.
        if (sellerAddrList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SELLER_ADDR_FLEX);
            return;
        }

        boolean isDefaultExists = false;

        int length = sellerAddrList.size();
        // One grid row per record at index i; setId keeps the record id that edit, delete and
        // set-default read back.
        for (int i = 0; i < length; i++) {
            this.getModel().createNewEntryRow("sim_invoice_setting");
            this.getModel().setValue("invoiceaddr",
                    sellerAddrList.get(i).get("invoiceaddr"), i);
            this.getModel().setValue("openuserbank",
                    sellerAddrList.get(i).get("openuserbank"), i);
            this.getModel().setValue("shop_referred",
                    sellerAddrList.get(i).get("shop_referred"), i);
            this.getModel().setValue("shop_no",
                    sellerAddrList.get(i).get("shop_no"), i);
            this.getModel().setValue("filter_tag",
                    sellerAddrList.get(i).get("filter_tag"), i);
            this.getModel().setValue("setId",
                    sellerAddrList.get(i).get("id"), i);
            // The grid holds the localized yes/no text, not "1"/"0". openInvoiceSettingView
            // compares against getYesText, so both resources must resolve to the same text.
            this.getModel().setValue("ischeck",
                    "1".equals(sellerAddrList.get(i).get("ischeck"))
                            ? ResManager.loadKDString("是", "OrgEditPlugin_0", "imc-bdm-formplugin")
                            : ResManager.loadKDString("否", "OrgEditPlugin_35",
                            "imc-bdm-formplugin"),
                    i);

            // 存在默认项
            if ("1".equals(sellerAddrList.get(i).get("ischeck") + "")) {
                // Concatenating with "" turns a null ischeck into "null", so such rows are not
                // counted as default.
                isDefaultExists = true;
            }
        }
        // 没有默认项，默认选中第一行
        if (!isDefaultExists && length > 0) {
            // 页面
            this.getModel().setValue("ischeck",
                    ResManager.loadKDString("是", "OrgEditPlugin_0", "imc-bdm-formplugin"), 0);

            // DB
            DynamicObject main = BusinessDataServiceHelper
                    .loadSingle(sellerAddrList.get(0).get("id"), "sim_invoice_setting");
            // With no default the first row is marked in the grid and persisted as "1" so one
            // default always exists afterwards.
            main.set("ischeck", "1");
            SaveServiceHelper.update(new DynamicObject[] {main});
        }
        // Pushes the grid rows and values built above to the client.
        this.getView().updateView();
    }

    /**
     * 被使用名称
     *
     * @param orgDynamicObject
     */
    private void fillUsedName(DynamicObject orgDynamicObject) {
        // Reads used names through the enterprise's entry rows, flattened into one result row
        // each.
        QFilter filter = new QFilter("id", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_enterprise_baseinfo",
                "usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", filter.toArray());

        // The grid is cleared first so repeated initData calls do not duplicate rows; rows with an
        // empty name are skipped.
        this.getModel().deleteEntryData("usednameentry");
        collect.forEach(e -> {
            String usedName = e.getString("used_name");
            if (StringUtils.isNotEmpty(usedName)) {
                int attachIndex = this.getModel().createNewEntryRow("usednameentry");
                this.getModel().setValue("used_name", e.get("used_name"), attachIndex);
                this.getModel().setValue("used_name_date", e.get("used_name_date"), attachIndex);
            }
        });
    }

    private void fillIsvField(DynamicObject dataEntity, String entityKey) {

        // Copies each ISV field of the entity that has a control on this form from the model into
        // the entity; a failure is logged and the field skipped.
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);

        for (String field : fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if (control != null) {
                    dataEntity.set(field, getModel().getValue(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    private void loadIsvField(DynamicObject dataEntity, String entityKey) {

        // Reverse of fillIsvField: each ISV field that has a control receives the entity's value;
        // failures are logged and skipped.
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);

        for (String field : fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if (control != null) {
                    this.getModel().setValue(field, dataEntity.get(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * 打开销方信息
     */
    private void openInvoiceSettingView(boolean isAdd) {
        // Adding sends only the tax number; editing with a selected row also sends its id, values
        // and ischeck as a boolean. Editing with no row selected opens the dialog as an add.
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        if (!isAdd) {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length != 0) {
                Object setId = this.getModel().getValue("setId", rows[0]);
                customParams.put("id", setId);
                customParams.put("invoiceaddr", this.getModel().getValue("invoiceaddr", rows[0]));
                customParams.put("openuserbank", this.getModel().getValue("openuserbank", rows[0]));
                customParams.put("shop_referred", this.getModel().getValue("shop_referred", rows[0]));
                customParams.put("shop_no", this.getModel().getValue("shop_no", rows[0]));
                customParams.put("filter_tag", this.getModel().getValue("filter_tag", rows[0]));
                customParams.put("ischeck", getYesText().equals(this.getModel().getValue("ischeck", rows[0])));
            }
        }

        // Uses the tax number cached by initData, the stored value, not the one currently in the
        // form.
        customParams.put("taxno", this.getPageCache().get("currentTaxNo"));
        ViewUtil.openDialog(this, customParams, SIM_INVOICE_SETTING, SIM_INVOICE_SETTING);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Answers the timer set in initCustomView by leaving the name control disabled.
        if (CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW.equals(e.getName())) {
            OrgEditControl.sendToCustomViewDisableView(this, false);
        }
    }

    // 保存前去除首尾空格
    private void formatData() {
        // Trims name, tax number and legal person in the model; null values are skipped.
        for (String formatDatum : FORMAT_DATA) {
            Object value = this.getModel().getValue(formatDatum);
            if (value != null) {
                this.getModel().setValue(formatDatum, value.toString().trim());
            }
        }
        // The saved name is the cached one, so it is trimmed too.
        if (this.getPageCache().get(EPNAME) != null) {
            // saveEnterprise writes the cached name, so it is trimmed here as well.
            this.getPageCache().put(EPNAME, this.getPageCache().get(EPNAME).trim());
        }
    }

}
