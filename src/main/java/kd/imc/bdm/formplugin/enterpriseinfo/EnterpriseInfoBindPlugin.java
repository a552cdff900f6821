/*
 * Binds a tax enterprise to an organization through a form. It prefills organization data from the
 * show parameters and validates the entered name, tax number, address/phone, bank account and
 * channel fields. It then stores a new enterprise base-info record linked to the organization.
 * Saving starts from the save toolbar item, after a confirm dialog when the tax-number length is
 * non-standard, and saveEnterpriseInfo runs inside one required transaction that is rolled back on
 * any throwable. A custom HTML control drives an enterprise-name search, and upload events record
 * a licence file name and path that the delete button can clear.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EnterpriseConstant;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * Acts as the upload listener for its own upload button, so beforeUpload and afterUpload below
 * receive that button's events once registerListener has attached it.
 */
public class EnterpriseInfoBindPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Key of the custom HTML control; it is both the target of bound display data and the name of
     * the client callback that triggers the company query.
     */
    private final static String customControlKey = "epnamequery";

    private static final Log LOGGER = LogFactory.getLog(EnterpriseInfoBindPlugin.class);
    /**
     * Page-cache key holding the last name typed into the search control, used as a fallback when
     * enterprisename is blank at save time.
     */
    private static final String INPUT_NAME = "input_name";
    private static final String KEY_EP_QUALIFICATION = "epqualification";
    private static final String KEY_TOBACCO_DATE = "tobaccodate";
    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";
    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    /**
     * Callback id tying the non-standard length confirm dialog to the branch in confirmCallBack
     * that resumes the save.
     */
    private static final String CONFIRM_TAX_NO_LENGTH = "confirmTaxNoLength";

    /**
     * 标准的税号位数列表：15/17/18/20位
     */
    private static final List<Integer> STANDARD_TAX_NO_LENGTHS = Arrays.asList(15, 17, 18, 20);

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(Boolean.FALSE, "epname");
        initCustomControl();
        // The caller passes organization data as custom show parameters, and each value is copied
        // into the model as it is. A parameter that was not passed therefore sets its field to
        // null.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object parentName = customParams.get("parentName");
        Object number = customParams.get("number");
        Object name = customParams.get("name");
        Object orgId = customParams.get("orgId");
        IDataModel model = getModel();
        model.setValue("orgbasedatafield", orgId);
        model.setValue("orgcode", number);
        model.setValue("orgname", name);
        model.setValue("parentorg", parentName);
        model.setValue("orgid", orgId);
        //默认不显示卷烟过期日期
        getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);

        // The organization number from the parameters is the lookup key for country and taxpayer
        // type.
        initCountryAreaMethod(number);

        visibleDelete();

        OrgEditControl.updateOrgNameAndNumber(this, orgId);
    }

    private void initCountryAreaMethod(Object number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Reading the bos_org metadata first lets the query request taxpayertype only when that
        // property exists, so the select list never names a property the entity lacks.
        MainEntityType bosOrgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
        String selectField = "country";
        //判断组织实体是否存在此字段
        if(bosOrgEntityType.getProperty("taxpayertype") != null) {
            selectField += ", taxpayertype";
        }
        // Loads at most one organization by number; when none matches, neither country_area nor
        // company_property is touched.
        DynamicObject bosOrgObject = BusinessDataServiceHelper.loadSingle("bos_org", selectField, qFilter.toArray());
        if (bosOrgObject != null) {
            //国家地区
            DynamicObject countryObject = bosOrgObject.getDynamicObject("country");
            if (countryObject != null) {
                getModel().setValue("country_area", countryObject);
            }
            //企业性质
            if(DynamicObjectUtil.checkDynamicObjectHasField(bosOrgObject, "taxpayertype")){
                getModel().setValue("company_property", bosOrgObject.getString("taxpayertype"));
            }
        }
    }

    private void visibleDelete() {
        // Shows the delete button exactly when a file name is present; blank covers both null and
        // empty text.
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Only the first attachment is considered; an empty list leaves the model unchanged.
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            setFileName(model, map);

        }
    }

    /**
     * 赋值文件名称并显示删除按钮
     * @param model
     * @param map
     */
    public void setFileName(IDataModel model, Map<String, Object> map) {
        // The stored label is the raw name followed by the size divided by 1024, rounded half-up
        // to two decimals, plus "kb"; for example "lic.pdf" with size 2048 becomes
        // "lic.pdf2.00kb". Names over 100 characters are rejected before anything is written.
        Object fileSize = map.get("size");
        String fileName = String.valueOf(map.get("name"));
        if (fileName.length() > 100) {
            throw new KDBizException(ResManager.loadKDString("文件名长度过长","EnterpriseInfoBindPlugin_1","imc-bdm-formplugin"));
        }
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(fileSize)).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
        model.setValue("filename", fileName + bigDecimal + "kb");
        visibleDelete();
    }


    /**
     * 上传文件后
     *
     * @param evt
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first returned URL is kept as filepath; saveEnterpriseInfo later copies it to
        // businesslicenseurl.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
        }
    }

    private void initCustomControl() {
        // Hides the control's search icon and gives its input a bottom-border-only style; the map
        // is sent to the HTML control under customControlKey.
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 5px;");
        ViewUtil.bindDataToHtml(this, showDataMap, customControlKey);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        // "queryTitle" carries the typed name, which is written to enterprisename and cached under
        // INPUT_NAME. A client callback named customControlKey is then queued, which brings
        // control back to clientCallBack to run the company search. "updateBuyerTaxNo" carries a
        // JSON choice that confirmEnterprise applies, and any other event name is ignored.
        switch (eventName) {
            case "queryTitle":
                this.getModel().setValue("enterprisename", args);
                this.getView().addClientCallBack(customControlKey);
                this.getPageCache().put(INPUT_NAME, args);
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;

            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from the three toolbars reach itemClick; plain clicks on upload and
        // deletefile reach click.
        this.addItemClickListeners("advcontoolbarap1", "toolbarap","advtoolbar", "deletefile");
        this.addClickListeners("upload", "deletefile");
        Button upload = this.getControl("upload");
        // Registering this plugin as upload listener is what routes beforeUpload and afterUpload
        // here.
        upload.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Deletion happens only when a file path is stored. The file is removed from the
        // attachment service first, then filename and filepath are cleared and the button is
        // hidden again.
        if ("deletefile".equals(key)) {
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

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_save".equals(key)) {
            // Every used-name row must have a name; the first empty row, counted from 1 in the
            // message, stops the save with a three-second tip.
            DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");

            for (int i = 0; i < collect.size(); i++) {
                DynamicObject obj = collect.get(i);
                if(StringUtils.isEmpty(obj.getString("used_name"))){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请填写“曾用名”第%1$s行名称。","EnterpriseInfoBindPlugin_16","imc-bdm-formplugin", new Object[0])
                            , (i + 1)), 3000);
                    return;
                }
            }

            // getSafeTaxNo validates the number (blank, over 50 characters, already bound to an
            // organization) and throws on failure. These errors therefore surface from the click
            // itself, before the transaction in doSave starts.
            String taxNo = getSafeTaxNo(getModel());
            String enterpriseRole = (String) this.getView().getModel().getValue("enterpriserole");
            // checkLqMustValue shows its own tip, so a false result just ends the click.
            boolean checkPass = checkLqMustValue();
            if(!checkPass) {
                return;
            }

            // 校验税号长度是否符合标准位数
            if (StringUtils.isNotBlank(taxNo) && !STANDARD_TAX_NO_LENGTHS.contains(taxNo.length())) {
                String confirmMsg = String.format(
                    ResManager.loadKDString("当前税号为%1$s，共%2$s位，非标准税号位数(15/17/18/20位)，是否确认保存？", "EnterpriseInfoBindPlugin_30",
                        "imc-bdm-formplugin"), taxNo, taxNo.length());
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_TAX_NO_LENGTH, this);
                this.getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
                return;
            }
            doSave(taxNo, enterpriseRole);
        }
    }

    /**
     * 执行保存逻辑
     */
    private void doSave(String taxNo, String enterpriseRole) {
        // issuechannel is read before the transaction, so the initialization after the save uses
        // the same value that was saved.
        String issueChannel = (String) getModel().getValue("issuechannel");
        // TX.required wraps saveEnterpriseInfo so its writes commit or roll back together. Closing
        // the view is inside the try, so the form stays open when saving fails.
        try (TXHandle tx = TX.required()) {
            try {
                saveEnterpriseInfo();
                this.getView().close();
            } catch (Throwable e) {
                tx.markRollback();
                LOGGER.error("保存企业信息失败", e);
                this.getView().showErrorNotification(e instanceof KDBizException ? e.getMessage()
                    : ResManager.loadKDString("保存失败", "EnterpriseInfoBindPlugin_3", "imc-bdm-formplugin"));
                return;
            }
        }
        // 开票通道为乐企直连通道时，初始化乐企信息
        if (EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT.contains(issueChannel)) {
            OrgEditControl.initLqptInfo(taxNo, enterpriseRole);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        String callBackId = closedEvent.getCallBackId();
        // Re-reads and re-validates the tax number because nothing from itemClick is carried
        // across the dialog; a No answer does nothing.
        if (CONFIRM_TAX_NO_LENGTH.equals(callBackId)) {
            if (closedEvent.getResult() == MessageBoxResult.Yes) {
                String taxNo = getSafeTaxNo(getModel());
                String enterpriseRole = (String)this.getView().getModel().getValue("enterpriserole");
                doSave(taxNo, enterpriseRole);
            }
        }
    }

    private boolean checkLqMustValue() {
        String authtype = (String) this.getModel().getValue("authtype");
        String invCollecttype = (String) this.getModel().getValue("invoice_collect_channel");
        String invRecordedtype = (String) this.getModel().getValue("invoice_recorded_channel");
        List<String> channelList = Arrays.asList(authtype, invCollecttype, invRecordedtype);
        // The extra checks apply when any of the three channel fields equals the
        // natural-system-auth code. Role "1" needs both the ID and the secret, role "2" needs the
        // access tax number and the ID, and any other non-empty role passes without further
        // checks.
        if(channelList.contains(EnterpriseConstant.AuthTypeEnum.NATURAL_SYSTEM_AUTH.getCode())) {
            String enterpriserole = (String) this.getModel().getValue("enterpriserole");
            if(StringUtils.isEmpty(enterpriserole)) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("收票税局通道配置中选择的有乐企平台，请检查企业角色是否填写了。", "OrgEditPlugin_11", "imc-bdm-formplugin"));
                return false;
            }
            String accesstaxno = (String) this.getModel().getValue("accesstaxno");
            String leqiid = (String) this.getModel().getValue("leqiid");
            String leqisecret = (String) this.getModel().getValue("leqisecret");
            if("1".equals(enterpriserole)) {
                if(StringUtils.isEmpty(leqiid) || StringUtils.isEmpty(leqisecret)) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("收票税局通道配置中选择的有乐企平台，必填乐企ID乐企密钥。", "OrgEditPlugin_14", "imc-bdm-formplugin"));
                    return false;
                }
            }else if("2".equals(enterpriserole)) {
                if(StringUtils.isEmpty(accesstaxno) || StringUtils.isEmpty(leqiid)) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("收票税局通道配置中选择的有乐企平台，必填对应接入单位税号乐企ID。", "OrgEditPlugin_13", "imc-bdm-formplugin"));
                    return false;
                }

            }
        }

        return true;
    }

    private void saveEpQualification(DynamicObject orgDynamicObject) {

        Object epQualification = getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = getModel().getValue(KEY_TOBACCO_END_DATE);

        // Only the empty string is treated as "not chosen" here.
        if ("".equals(epQualification)) {
            throw new KDBizException(ResManager.loadKDString("请选择“企业资质”。","EnterpriseInfoBindPlugin_4","imc-bdm-formplugin"));
        }
        // The enterprise info record is looked up from the organization. If none exists, a new
        // bdm_enterprise_info is created and linked to the primary key of the base-info record
        // that saveEnterpriseInfo has just attached as epinfo.
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if(epInfo == null) {
             epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
             epInfo.set("epinfo", epBaseInfo.getPkValue());
        }
        // For a non-tobacco qualification both dates are cleared, so dates from an earlier tobacco
        // setting do not remain. For a tobacco one the start date is mandatory, while the end date
        // is stored as given, possibly null.
        if (!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            if (tobaccoStartDate == null) {
                throw new KDBizException(ResManager.loadKDString("请选择“卷烟企业启用时间”。","EnterpriseInfoBindPlugin_5","imc-bdm-formplugin"));

            }
            // 企业资质为卷烟企业时，保存起止日期。
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        // The qualification is stored as tobaccomark in both branches.
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    private void saveEnterpriseInfo() {
        IDataModel model = getModel();

        // The four getSafe calls throw KDBizException on invalid input before anything is loaded
        // or written.
        String enterpriseName = getSafeEnterpriseName(model);
        String taxNo = getSafeTaxNo(model);
        Object safeAddrTel = getSafeAddrTel(model);
        Object safeBankAccount = getSafeBankAccount(model);
        Object authtype = getModel().getValue("authtype");
        Object invCollectChannel = getModel().getValue("invoice_collect_channel");
        Object invRecordedChannel = getModel().getValue("invoice_recorded_channel");
        // Loads the organization by the id copied from the show parameters; extension fields
        // present on the form are copied onto it before it is updated further down.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(model.getValue("orgid"), "bdm_org");
        fillIsvField(org, "bdm_org");
        // A new base-info record is created on every save. Its number is the upper-cased tax
        // number, the same form that check() compares against for uniqueness.
        DynamicObject eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        fillIsvField(eObject, "bdm_enterprise_baseinfo");
        eObject.set("name", enterpriseName);
        eObject.set("number", taxNo);
        eObject.set("org", org);
        // Create and modify times share one timestamp.
        Date now = new Date();
        eObject.set("createtime", now);
        eObject.set("modifytime", now);
        eObject.set("invoiceaddr", safeAddrTel);
        eObject.set("openuserbank", safeBankAccount);
        eObject.set("authtype", authtype);
        eObject.set("invoice_collect_channel", invCollectChannel);
        eObject.set("invoice_recorded_channel", invRecordedChannel);
        eObject.set("isvoucher", this.getModel().getValue("isvoucher"));
        eObject.set("taxusername", this.getModel().getValue("taxusername"));
        eObject.set("taxpassword", this.getModel().getValue("taxpassword"));
        eObject.set("check_type", this.getModel().getValue("check_type"));
        //增加国家地区和税局
        eObject.set("country_area", this.getModel().getValue("country_area"));
        eObject.set("tax_city", this.getModel().getValue("tax_city"));
        //设置企业性质
        eObject.set("company_property", this.getModel().getValue("company_property"));
        // Used-name rows are copied one-to-one into the new record's entry collection, name and
        // date only.
        DynamicObjectCollection usednameentry = eObject.getDynamicObjectCollection("usednameentry");
        //组装曾用名数据
        DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject obj = collect.get(i);
            DynamicObject usedNameObject = usednameentry.addNew();
            usedNameObject.set("used_name",  obj.getString("used_name"));
            usedNameObject.set("used_name_date",  obj.get("used_name_date"));
        }

        Object businessLicenseUrl = model.getValue("filepath");
        // businesslicenseurl is left unset when no file was uploaded or the file was deleted.
        if (null != businessLicenseUrl) {
            eObject.set("businesslicenseurl", businessLicenseUrl);
        }

        String publicPerson = (String) model.getValue("publicperson");
        // The CA signing legal-person name is optional, but when given it may have at most 10
        // characters.
        if (!StringUtils.isEmpty(publicPerson)) {
            if (publicPerson.length() > 10) {
                throw new KDBizException(ResManager.loadKDString("CA签章法人名称超长","EnterpriseInfoBindPlugin_6","imc-bdm-formplugin"));
            }
            eObject.set("publicperson", publicPerson);
        }

        // 获取开票通道
        String issueChannel = (String) this.getModel().getValue("issuechannel");
        eObject.set("issuechannel", issueChannel);
        OrgEditControl.checkAllEleIssueChannel(this,eObject);
        // The saved object's primary key is written back to epid, and the saved object itself
        // becomes the organization's epinfo, which saveEpQualification then reads.
        Object[] savedObjects = SaveServiceHelper.save(new DynamicObject[] {eObject});
        this.getModel().setValue("epid", ((DynamicObject) savedObjects[0]).getPkValue());
        org.set("epinfo", savedObjects[0]);
        // Marks the organization as an enterprise main org with "1".
        org.set("enterprisemainorg", "1");
        saveEpQualification(org);
        // The organization is updated only after the qualification record is saved; both happen
        // inside the caller's transaction.
        SaveServiceHelper.update(org);

        // Invoice settings are keyed by the upper-cased tax number.
        saveAddrAndAccount(taxNo, safeAddrTel, safeBankAccount);

        //更新用户\角色权限信息
        InputPermissionUtils.savePermission(org.getLong("id"));
    }

    private void fillIsvField(DynamicObject orgDynamicObject, String entityKey) {
        // For each extension field, a value is copied from the model only when the view has a
        // control with the same key. An error on one field is logged at info level and that field
        // is skipped, so the remaining fields are still copied.
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for(String field: fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if(control != null) {
                    orgDynamicObject.set(field, this.getModel().getValue(field));
                }
            }catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * Bank account text is required, and its length as measured by GBKUtils.getGBKLength, not
     * String.length, must not exceed 100.
     */
    private Object getSafeBankAccount(IDataModel model) {
        Object bankaccount = model.getValue("bankaccount");
        if (StringUtils.isBlank(bankaccount)) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号不能为空。","EnterpriseInfoBindPlugin_7","imc-bdm-formplugin"));
        }
        Integer gbkLength = GBKUtils.getGBKLength(bankaccount.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号长度过长","EnterpriseInfoBindPlugin_8","imc-bdm-formplugin"));
        }
        return bankaccount;
    }

    /**
     * Address and phone follow the same rules: required, and at most 100 by GBKUtils.getGBKLength.
     */
    private Object getSafeAddrTel(IDataModel model) {
        Object addrtel = model.getValue("addrtel");
        if (StringUtils.isBlank(addrtel)) {
            throw new KDBizException(ResManager.loadKDString("地址电话不能为空。","EnterpriseInfoBindPlugin_9","imc-bdm-formplugin"));
        }
        Integer gbkLength = GBKUtils.getGBKLength(addrtel.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("地址电话长度过长","EnterpriseInfoBindPlugin_10","imc-bdm-formplugin"));
        }
        return addrtel;
    }

    /**
     * Validation runs on the value as entered (the bound-number look-up on its upper-cased form),
     * and the returned value is upper-cased. That
     * upper-cased form is what gets stored as the base-info number and the invoice-setting tax
     * number.
     */
    private String getSafeTaxNo(IDataModel model) {
        String taxNo = (String) model.getValue("taxno");
        check(taxNo);
        return taxNo.toUpperCase();
    }

    /**
     * The field value wins; only when it is blank is the cached text from the search control used.
     * Blank after both, or longer than 50 characters, rejects the save.
     */
    private String getSafeEnterpriseName(IDataModel model) {
        String enterpriseName = (String) model.getValue("enterprisename");
        if(StringUtils.isBlank(enterpriseName)) {
            enterpriseName = this.getPageCache().get(INPUT_NAME);
        }
        if (StringUtils.isBlank(enterpriseName)) {
            throw new KDBizException(ResManager.loadKDString("请填入“企业名称”。","EnterpriseInfoBindPlugin_11","imc-bdm-formplugin"));
        }
        if (enterpriseName.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("企业名称长度过长","EnterpriseInfoBindPlugin_12","imc-bdm-formplugin"));
        }
        return enterpriseName;
    }

    /**
     *  将所有的开户行和地址填充为未选中
     *
     * @param taxNo
     */
    private void saveAddrAndAccount(String taxNo ,Object addrtel, Object bankaccount) {
        // Every existing invoice setting for this tax number is set to ischeck "0" first, so the
        // record added afterwards with ischeck "1" is the only checked one.
        QFilter filter = new QFilter("taxno","=",taxNo);
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", filter.toArray());
        if (invoiceSettings.length != 0) {
            for (DynamicObject invoiceSetting : invoiceSettings) {
                invoiceSetting.set("ischeck", "0");
            }
            SaveServiceHelper.save(invoiceSettings);
        }

        // saveEnterpriseInfo passes values that getSafeAddrTel and getSafeBankAccount have already
        // required to be non-blank, so from there this branch is always taken.
        if(StringUtils.isNotBlank(addrtel) || StringUtils.isNotBlank(bankaccount)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("invoiceaddr", addrtel);
            obj.set("openuserbank", bankaccount);
            obj.set("taxno", taxNo);
            obj.set("ischeck", "1");
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }
    

    private void check(String taxNo) {
        // Checks run in order: blank, longer than 50 characters, then a query for any bdm_org
        // whose epinfo number equals the upper-cased value. A match means the number is already
        // bound and the save is refused; for example "abc" and "ABC" collide because both are
        // looked up as "ABC".
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入“企业税号”。","EnterpriseInfoBindPlugin_13","imc-bdm-formplugin"));
        }
        if (taxNo.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("税号长度不能超过50位。","EnterpriseInfoBindPlugin_31","imc-bdm-formplugin"));
        }

        QFilter filter = new QFilter("epinfo.number","=",taxNo.toUpperCase());
        DynamicObject[] boundOrgs = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
        if (null != boundOrgs && boundOrgs.length > 0) {
            throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重新输入。","EnterpriseInfoBindPlugin_15","imc-bdm-formplugin"));
        }
    }

    public void confirmEnterprise(String args) {
        // The event argument is a JSON object whose "tax" and "name" entries overwrite taxno and
        // enterprisename.
        JSONObject jsonObject = JSONObject.parseObject(args);
        this.getView().getModel().setValue("taxno", jsonObject.get("tax"));
        this.getView().getModel().setValue("enterprisename", jsonObject.get("name"));
    }

    /**
     * 客户端事件
     *
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Fired by the client callback queued in customEvent; it reads the name just set on the
        // model, so the search uses the latest typed text.
        if (customControlKey.equals(e.getName())) {
            String enterprisename = (String) this.getModel().getValue("enterprisename");
            queryBuyerTitle(enterprisename, customControlKey);
        }
    }

    /**
     * Caches the searched name, fetches matching companies and binds them to the control with
     * eventkey "queryTitle", the event name the control sends back to customEvent with its next
     * input.
     */
    public void queryBuyerTitle(String buyerName, String key) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "queryTitle");
        this.getPageCache().put("cacheBuyerName", buyerName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
        showDataMap.put("companyInfos", companyInfos);
        ViewUtil.bindDataToHtml(this, showDataMap, key);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Whatever a child page returns, including null, is serialized to JSON and stored in
        // nextpagedata.
        Object returnData = e.getReturnData();
        this.getModel().setValue("nextpagedata", SerializationUtils.toJsonString(returnData));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            // Qualification codes "1" and "2" show the tobacco date field; any other value hides
            // it.
            if ("1".equals(newValue) || "2".equals(newValue)) {
                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        }
        if("issuechannel".equals(key)) {
            // Issue channel "3", and likewise auth type "7" below, switches the ID field caption
            // to the user-unit wording; other values restore the plain caption. The two checks are
            // independent, so the most recent change to either field decides the caption.
            if("3".equals(String.valueOf(newValue))) {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin")));
            }else {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin")));
            }
        }else if("country_area".equals(key)) {
            initShowTaxCityMethod();
        }
        if("authtype".equals(key)) {
            if("7".equals(String.valueOf(newValue))) {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin")));
            }else {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin")));
            }
        }

    }

    private void initShowTaxCityMethod() {
        // tax_city is shown only when the country name contains the localized name of China; with
        // no country selected, the current visibility is kept.
        DynamicObject countryAreaObject = (DynamicObject) getModel().getValue("country_area");
        if (countryAreaObject != null) {
            String name = countryAreaObject.getString("name");
            String countryName = ResManager.loadKDString("中国", "OrgEditPlugin_61", "imc-bdm-formplugin");
            if (StringUtils.isNotBlank(name) && name.contains(countryName)) {
                getView().setVisible(Boolean.TRUE, "tax_city");
            } else {
                getView().setVisible(Boolean.FALSE, "tax_city");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding so that tax_city visibility matches a country preset in
        // afterCreateNewData.
        initShowTaxCityMethod();
    }
}
