/*
 * Drives the automation configuration form. The form holds a company grid keyed by tax number,
 * three channel sub-grids and three environment switches (is_pro_env, enable_host, host_address),
 * which are stored as invsm_param_configuration rows under the bdm_auto_config type. Entering a
 * tax number or contract number calls remote endpoints on the environment chosen by is_pro_env and
 * fills the focused row, while the channel buttons show and save per-company channel rows in the
 * channel_info collection of the company's bdm_auto_config record. Initialisation saves every
 * company row, then runs one transaction that writes the interface config, enterprise bindings,
 * licence authorisations and each channel's settings, and finally flags the companies as
 * initialised. Cancelling walks the reverse path for the chosen tax numbers, and the environment
 * switches stay disabled while any stored company record exists.
 */
package kd.imc.bdm.formplugin.autoissue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.JsonReadHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.util.IsmcToken;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.formplugin.alleinvoice.op.validator.EAccountSaveValidator;
import kd.imc.bdm.formplugin.invoicepermission.InvoicePermissionListPlugin;

/**
 * 自动化配置-基础信息页面
 */
public class AutoConfigFormPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(AutoConfigFormPlugin.class);

    /**
     * Production login parameters. getAccessToken passes them to IsmcToken.login when is_pro_env
     * is true, and getDomain returns domain as the base of every kapi call in that case.
     */
    private static final String domain = "https://cosmic-pro.example/ierp";
    private static final String appId = "YOUR_APP_ID";
    private static final String appSecret = "YOUR_APP_SECRET";
    private static final String tenantId = "YOUR_TENANT_ID";
    private static final String accountId = "YOUR_ACCOUNT_ID";
    private static final String user = "10000000000";
    private static final String userType = "Mobile";

    /**
     * Counterpart set used by getAccessToken and getDomain when is_pro_env is false, so a token is
     * always requested from the same host the following calls go to.
     */
    private static final String demo_domain = "https://cosmic-demo.example/demo";
    private static final String demo_appId = "YOUR_APP_ID";
    private static final String demo_appSecret = "YOUR_APP_SECRET";
    private static final String demo_tenantId = "demo";
    private static final String demo_accountId = "YOUR_DEMO_ACCOUNT_ID";
    private static final String demo_user = "10000000000";
    /**
     * Config type under which the three environment switches are stored in
     * invsm_param_configuration. It has the same literal as entity, but it addresses parameter
     * rows, not company records.
     */
    private static final String configType = "bdm_auto_config";

    /**
     * Business entity holding one company record per tax number, with tax_no, is_inited and the
     * channel_info collection. Every lookup, delete and existence check in this form filters it by
     * tax_no.
     */
    private static final String entity = "bdm_auto_config";
    /**
     * Order matters: batchSaveBasicConfig uses indexes 0, 1 and 2 for the keys of newly created
     * rows, so the array must stay is_pro_env, enable_host, host_address to match the model fields
     * it reads.
     */
    private static final String[] config_keys = new String[]{"is_pro_env", "enable_host", "host_address"};

    /**
     * Directory that JsonReadHelper reads canned responses from when getIsDev is true, in place of
     * the remote calls.
     */
    private static final String TEMPLATE_DIR = "templates";

    /**
     * True only under UnitTestHelper's unit-test mode. Callers then use the token "test", read
     * mock JSON or an inline sample instead of calling remote endpoints, and skip the
     * updateCompanyInfo posts.
     */
    public boolean getIsDev() {
        if (UnitTestHelper.isUnitTest()) {
            return true;
        }
        return false;
    }

    /**
     * Routes item clicks from the company grid, the named buttons and the toolbarap toolbar to
     * itemClick, and adds click listeners for the two switch fields. Without these registrations
     * itemClick would never receive import_excel, export_excel or save.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryEntity = this.getView().getControl("company");
        entryEntity.addItemClickListener(this);
        this.addItemClickListeners("channel_config", "save_leqi_self", "save_etax", "init_config", "cancel_config", "save");
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);

        this.addClickListeners("is_pro_env", "enable_host");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The row count is read before the platform removes the row, so a count of 1 means the
        // delete would empty etax_channel. Cancelling keeps at least one e-tax row for the
        // company.
        if ("del_tax_channel".equals(operateKey)) {
            int count = getView().getModel().getEntryRowCount("etax_channel");
            if (count == 1) {
                getView().showTipNotification(ResManager.loadKDString("请至少保存一条电子税局通道", "AutoConfigFormPlugin_1", "imc-bdm-formplugin"));
                args.setCancel(true);
            }
        } else if ("save_leqi_self".equals(operateKey)) {
            // Saving self-use channels with an empty leqi_self grid is stopped here, before
            // afterDoOperation would reach saveChannel.
            int count = getView().getModel().getEntryRowCount("leqi_self");
            if (count < 1) {
                getView().showTipNotification(ResManager.loadKDString("请至少保存一条乐企自用通道", "AutoConfigFormPlugin_2", "imc-bdm-formplugin"));
                args.setCancel(true);
            }
        } else if ("deleteentry".equals(operateKey)) {
            //删除选中企业
            int index = getView().getModel().getEntryCurrentRowIndex("company");
            // The stored record for the focused row is deleted immediately by tax number, and the
            // channel panels are hidden because they were showing that row's channels.
            String taxNo = (String) getModel().getValue("company_tax_no", index);
            QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, taxNo);
            DeleteServiceHelper.delete(entity, taxNoFilter.toArray());
            this.getView().setVisible(Boolean.FALSE, new String[]{"etax_channel_flex", "leqi_self_flex", "leqi_conn_flex"});
        } else if ("cancel_config".equals(operateKey)) {
            // The platform operation is always cancelled. The plugin removes rows itself, either
            // directly below or through the confirm dialog, whose Yes reaches cancelConfig via
            // confirmCallBack.
            args.setCancel(true);
            //删除企业信息
            DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
            EntryGrid grid = getControl("company");
            // Selected rows define the scope, and with no selection every row with a non-empty tax
            // number is taken. Example: three rows with only row 1 selected gives just row 1's tax
            // number.
            int[] selectRows = grid == null ? null : grid.getSelectRows();
            List<String> taxNos = new ArrayList<>(companyInfos.size());
            if (selectRows != null && selectRows.length > 0) {
                for (int row : selectRows) {
                    String taxNo = (String) getModel().getValue("company_tax_no", row);
                    if (StringUtils.isNotEmpty(taxNo)) {
                        taxNos.add(taxNo);
                    }
                }

            } else {
                for (DynamicObject companyInfo : companyInfos) {
                    if (companyInfo == null) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(companyInfo.getString("company_tax_no"))) {
                        taxNos.add(companyInfo.getString("company_tax_no"));
                    }
                }

            }
            if (taxNos.isEmpty()) {
                // 没有可删除的税号
                this.getView().showTipNotification(ResManager.loadKDString("没有可删除的税号", "AutoConfigFormPlugin_52", "imc-bdm-formplugin"));
                return;
            }

            // 判断是否包含已初始化的企业
            QFilter filter = new QFilter("tax_no", QCP.in, taxNos).and("is_inited", QCP.equals, true);
            boolean containInited = QueryServiceHelper.exists(entity, filter.toArray());
            if (containInited) {
                this.getView().showConfirm(ResManager.loadKDString("列表中存在已初始化的企业，删除将清除选中企业的企业信息绑定、许可授权、税局/乐企通道及相关全局配置（不含发票云授权配置），且许可授权取消后60天内不可重新授权，确认继续？", "AutoConfigFormPlugin_50", "imc-bdm-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_config", this));
            } else {
                // With no selection the index array covers every row (three rows give [0,1,2]), so
                // rows with an empty tax number leave the grid too, even though they had no stored
                // record.
                this.getView().getModel().deleteEntryRows("company", selectRows != null && selectRows.length > 0 ? selectRows : java.util.stream.IntStream.range(0, companyInfos.size()).toArray());
                QFilter taxNoFilter = new QFilter("tax_no", QCP.in, taxNos);
                DeleteServiceHelper.delete(entity, taxNoFilter.toArray());
                this.getView().setVisible(Boolean.FALSE, new String[]{"etax_channel_flex", "leqi_self_flex", "leqi_conn_flex"});

                //判断是否仍有已入库的企业信息
                boolean containExisted = QueryServiceHelper.exists(entity, new QFilter("tax_no", "is not null", null).toArray());
                this.getView().setEnable(!containExisted, new String[]{"is_pro_env", "enable_host", "host_address"});
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AutoConfigFormPlugin_49", "imc-bdm-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The focused company row's tax number is read once for every operation. The newentry
        // branches read the tax number from the model again rather than using this variable.
        int index = getView().getModel().getEntryCurrentRowIndex("company");
        String taxNo = (String) getModel().getValue("company_tax_no", index);
        if ("channel_config".equals(operateKey)) {
            if (StringUtils.isEmpty(taxNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入税号信息", "AutoConfigFormPlugin_3", "imc-bdm-formplugin"));
                return;
            }
            // 获取选中的通道
            showChannel(taxNo);
        }

        if ("newentry_tax_channel".equals(operateKey)) {
            // The platform appends the new row at the end, so its index is count - 1. For example,
            // with 3 rows the new one is index 2, and it gets the focused company's tax number so
            // saved channels stay tied to that company.
            int sonIndex = getView().getModel().getEntryRowCount("etax_channel") - 1;
            getModel().setValue("channel_tax_no", getModel().getValue("company_tax_no", index), sonIndex);
        }
        if ("newentry_leqi_self".equals(operateKey)) {
            // Same as for etax_channel: the newly appended leqi_self row is stamped with the
            // focused company's tax number.
            int sonIndex = getView().getModel().getEntryRowCount("leqi_self") - 1;
            getModel().setValue("leqi_tax_no", getModel().getValue("company_tax_no", index), sonIndex);
        }
        if ("save_etax".equals(operateKey)) {
            // 保存电子税局通道
            if (StringUtils.isEmpty(taxNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入税号信息", "AutoConfigFormPlugin_3", "imc-bdm-formplugin"));
                return;
            }
            DynamicObjectCollection etaxChannels = getView().getModel().getEntryEntity("etax_channel");
            if (etaxChannels == null || etaxChannels.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("电子税局通道不能为空", "AutoConfigFormPlugin_5", "imc-bdm-formplugin"));
                return;
            }

            // Channel code "1" is the e-tax bureau channel in the code table used by showChannel.
            // saveChannel replaces every stored channel of that type for the focused company with
            // the grid rows.
            saveChannel("1", etaxChannels);
        }
        if ("save_leqi_self".equals(operateKey)) {
            // 保存乐企自用通道
            if (StringUtils.isEmpty(taxNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入税号信息", "AutoConfigFormPlugin_3", "imc-bdm-formplugin"));
                return;
            }
            DynamicObjectCollection leqiSelfChannels = getView().getModel().getEntryEntity("leqi_self");
            if (leqiSelfChannels == null || leqiSelfChannels.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("乐企自用通道数据不能为空", "AutoConfigFormPlugin_7", "imc-bdm-formplugin"));
                return;
            }

            // Code "3" is the Leqi self-use channel, and its stored rows are replaced by the
            // leqi_self grid.
            saveChannel("3", leqiSelfChannels);
        }
        if ("save_leqi_conn".equals(operateKey)) {
            if (StringUtils.isEmpty(taxNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入税号信息", "AutoConfigFormPlugin_3", "imc-bdm-formplugin"));
                return;
            }
            DynamicObjectCollection leqiConnChannels = getView().getModel().getEntryEntity("leqi_conn");
            if (leqiConnChannels == null || leqiConnChannels.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("乐企联用通道数据不能为空", "AutoConfigFormPlugin_46", "imc-bdm-formplugin"));
                return;
            }

            // Code "2" is the Leqi joint-use channel, and its stored rows are replaced by the
            // leqi_conn grid.
            saveChannel("2", leqiConnChannels);
        }
        if ("init_config".equals(operateKey)) {
            // Exceptions thrown by the saveCompanyInfo call at the start of initConfig are not
            // caught there and surface from this handler.
            initConfig();
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 导入
        if ("import_excel".equals(itemKey)) {
            // The import starts with BillFormId bdm_auto_config, so imported data lands in the
            // entity, not in the grid. initData only shows it when the form is next created.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            showParameter.setCustomParam("BillFormId", "bdm_auto_config");
            showParameter.setCustomParam("ListName", "");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if ("export_excel".equals(itemKey)) {
            //导出
            DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
            // Two checks are needed: the grid must have rows, and the entity must hold at least
            // one record, because the export list reads stored records, not grid rows.
            if (companyInfos == null || companyInfos.isEmpty()) {
                // 无可导出的数据
                this.getView().showTipNotification(ResManager.loadKDString("无可导出的数据", "AutoConfigFormPlugin_53", "imc-bdm-formplugin"));
                return;
            }
            // 判断自动化配置是否有企业信息
            boolean exist = QueryServiceHelper.exists(entity, new QFilter("id", "is not null", null).toArray());
            if (!exist) {
                // 无可导出的数据
                this.getView().showTipNotification(ResManager.loadKDString("无可导出的数据", "AutoConfigFormPlugin_53", "imc-bdm-formplugin"));
                return;
            }

            // Opens the entity's list form modally at a fixed 960x580 size. Its close callback
            // carries the action id entity + "_export", which closedCallBack receives.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true, 0, false);
            parameter.setCloseCallBack(new CloseCallBack(this, entity + "_export"));
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId(entity);
            showParameter.setCustomParam("BillFormId", entity);
            showParameter.setCustomParam("ListName", "");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            parameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(parameter);
        } else if ("save".equals(itemKey)) {
            //保存
            saveCompanyInfo();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存企业信息成功", "AutoConfigFormPlugin_56", "imc-bdm-formplugin"));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any non-null return data from a closed child form makes the parent view run its
        // exportlist operation. The action id is read but does not affect the outcome.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // 重新加载数据
            this.getView().getParentView().invokeOperation("exportlist");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the cancel_config confirmation goes on to cancelConfig. No, or closing the
        // dialog, leaves grid and database unchanged.
        if ("cancel_config".equals(id) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            cancelConfig();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each newly created form rebuilds its grid and switches from stored data through
        // initData.
        initData();
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 加载会调用此方法，所以这里需要过滤掉
        if (!ObjectUtils.isEmpty(changeData[0].getNewValue()) && !changeData[0].getNewValue().equals(changeData[0].getOldValue())) {
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 加载会调用此方法，所以这里需要过滤掉
        if (ObjectUtils.isEmpty(changeData[0].getNewValue()) || changeData[0].getNewValue().equals(changeData[0].getOldValue())) {
            return;
        }
        if ("company_tax_no".equals(propName)) {
            Object oldValue = changeData[0].getOldValue();
            if (changeData[0].getNewValue().equals(oldValue)) {
                return;
            }
            // A tax number that already has a stored record cannot be changed in place. The old
            // value is written back and the handler stops, so stored records keep their original
            // key.
            if (!ObjectUtils.isEmpty(oldValue)) {
                QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, oldValue);
                boolean existedCompany = QueryServiceHelper.exists(entity, taxNoFilter.toArray());
                if (existedCompany) {
                    int index = getView().getModel().getEntryCurrentRowIndex("company");
                    getModel().setValue("company_tax_no", oldValue, index);
                    getView().showTipNotification(ResManager.loadKDString("当前税号的企业信息已入库，不允许直接修改税号", "AutoConfigFormPlugin_55", "imc-bdm-formplugin"));
                    return;
                }
            }

            DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
            String taxNo = (String) changeData[0].getNewValue();
            // The new value is compared with every other row, and a match blanks the current row.
            // Example: rows hold A and B; typing A into row 1 clears row 1 and shows the duplicate
            // tip.
            if (companyInfos != null && companyInfos.size() > 1) {
                int index = getView().getModel().getEntryCurrentRowIndex("company");
                for (int i = 0; i < companyInfos.size(); i++) {
                    if (i != index) {
                        DynamicObject companyInfo = companyInfos.get(i);
                        if (taxNo.equals(companyInfo.getString("company_tax_no"))) {
                            getModel().setValue("company_tax_no", "", index);
                            getView().showTipNotification(ResManager.loadKDString("不能填入相同的税号", "AutoConfigFormPlugin_8", "imc-bdm-formplugin"));
                            return;
                        }
                    }
                }
            }
            if (StringUtils.isEmpty(taxNo)) {
                return;
            }
            // A new, unique tax number triggers the remote authorisation and company lookups that
            // fill the rest of the row.
            setTaxModel(taxNo);
        } else if ("contract_no".equals(propName)) {
            String contractNo = (String) changeData[0].getNewValue();
            if (StringUtils.isEmpty(contractNo)) {
                return;
            }
            // A non-empty contract number triggers the product lookup that sets the product flags
            // and serial numbers.
            setContractModel(contractNo);
        } else if ("is_pro_env".equals(propName) || "enable_host".equals(propName) || "host_address".equals(propName)) {
            // The switch values are persisted as soon as they change, so getBasicConfig and
            // initData see them without an explicit save.
            batchSaveBasicConfig();
        }

    }

    /**
     * Returns whether any grid tax number has an initialised stored record. It uses the same query
     * as the cancel_config check but builds the list from all rows, including those with an empty
     * tax number.
     */
    private Boolean containExisted() {
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        if (companyInfos == null || companyInfos.isEmpty()) {
            return false;
        }
        List<String> taxNos = new ArrayList<>(companyInfos.size());
        for (DynamicObject companyInfo : companyInfos) {
            if (companyInfo == null) {
                continue;
            }
            taxNos.add(companyInfo.getString("company_tax_no"));
        }
        QFilter filter = new QFilter("tax_no", QCP.in, taxNos).and("is_inited", QCP.equals, true);
        return QueryServiceHelper.exists(entity, filter.toArray());
    }

    private void initData() {
        // is_pro_env counts as true unless the stored value is exactly "0", so a missing config
        // row means production. enable_host counts as true only when the stored value is "1".
        getModel().setValue("is_pro_env", !"0".equals(getConfigValue("is_pro_env")));
        getModel().setValue("enable_host", "1".equals(getConfigValue("enable_host")));
        getModel().setValue("host_address", getConfigValue("host_address"));
        QFilter filter = new QFilter("tax_no", "is not null", null);
        // At most 500 stored records are loaded, so companies beyond that are not shown in the
        // grid.
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, 500);

        // The switches start enabled and are disabled at the end only when at least one loaded
        // record has a tax number.
        this.getView().setEnable(true, new String[]{"is_pro_env", "enable_host", "host_address"});

        if (pkValues == null || pkValues.isEmpty()) {
            return;
        }
        DynamicObject[] companyInfos = BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType(entity));
        if (companyInfos == null || companyInfos.length == 0) {
            return;
        }
        // 清空已有的数据
        this.getView().getModel().deleteEntryData("company");
        this.getView().getModel().deleteEntryData("etax_channel");
        this.getView().getModel().deleteEntryData("leqi_self");
        this.getView().getModel().deleteEntryData("leqi_conn");

        // 加载数据
        List<String> taxNos = new ArrayList<>(companyInfos.length);
        // Each stored record becomes one grid row, and its field values are copied across one by
        // one.
        for (DynamicObject companyInfo : companyInfos) {
            int index = this.getView().getModel().createNewEntryRow("company");
            String taxNo = companyInfo.getString("tax_no");
            if (StringUtils.isNotEmpty(taxNo)) {
                taxNos.add(taxNo);
            }
            getModel().setValue("company_tax_no", taxNo, index);
            getModel().setValue("company_name", companyInfo.getString("company_name"), index);
            getModel().setValue("contract_no", companyInfo.getString("contract_no"), index);
            getModel().setValue("contain_sim", companyInfo.getBoolean("contain_sim"), index);
            getModel().setValue("contain_rim", companyInfo.getBoolean("contain_rim"), index);
            getModel().setValue("bank_account", companyInfo.getString("bank_account"), index);
            getModel().setValue("tel_address", companyInfo.getString("tel_address"), index);
            getModel().setValue("business_qualification", companyInfo.getString("business_qualification"), index);
            getModel().setValue("business_nature", companyInfo.getString("business_nature"), index);
            getModel().setValue("belong_tanent", companyInfo.getString("belong_tanent"), index);
            getModel().setValue("belong_tanent_no", companyInfo.getString("belong_tanent_no"), index);
            getModel().setValue("client_id", companyInfo.getString("client_id"), index);
            getModel().setValue("client_secret", companyInfo.getString("client_secret"), index);
            getModel().setValue("encrypt_key", companyInfo.getString("encrypt_key"), index);
            getModel().setValue("rim_serialno", companyInfo.getString("rim_serialno"), index);
            getModel().setValue("sim_serialno", companyInfo.getString("sim_serialno"), index);
            getModel().setValue("tax_city", companyInfo.get("tax_city"), index);
            getModel().setValue("related_main_org", companyInfo.get("related_main_org"), index);
            getModel().setValue("einvoice_channel", companyInfo.getString("einvoice_channel"), index);
            getModel().setValue("rim_select_channel", companyInfo.getString("rim_select_channel"), index);
            getModel().setValue("rim_collect_channel", companyInfo.getString("rim_collect_channel"), index);
            getModel().setValue("account_channel", companyInfo.getString("account_channel"), index);
            getModel().setValue("check_channel", companyInfo.getString("check_channel"), index);

        }
        if (CollectionUtils.isNotEmpty(taxNos)) {
            this.getView().setEnable(false, new String[]{"is_pro_env", "enable_host", "host_address"});
        }
    }

    /**
     * Enables or disables the three environment switches together.
     */
    private void setEnable(boolean isEnable) {
        this.getView().setEnable(isEnable, new String[]{"is_pro_env", "enable_host", "host_address"});
    }

    /**
     * Loads the stored record for the tax number with all fields, or returns null when there is
     * none. If several records share the number, only the first primary key is used.
     */
    private DynamicObject getCompanyInfoObj(String taxNo) {
        QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, taxNo);
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(entity, taxNoFilter.toArray(), null, 1);
        DynamicObject companyInfo = null;
        if (pkValues != null && !pkValues.isEmpty()) {
            companyInfo = BusinessDataServiceHelper.loadSingle(pkValues.get(0), entity);
        }
        return companyInfo;
    }

    /**
     * Same lookup as above with an added tax_channel condition, so a record is returned only when
     * that condition also matches.
     */
    private DynamicObject getCompanyInfoObj(String taxNo, String channelType) {
        QFilter taxNoFilter = new QFilter("tax_no", QCP.equals, taxNo);
        QFilter channelTypeFilter = new QFilter("tax_channel", QCP.equals, channelType);
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys(entity, taxNoFilter.and(channelTypeFilter).toArray(), null, 1);
        DynamicObject companyInfo = null;
        if (pkValues != null && !pkValues.isEmpty()) {
            companyInfo = BusinessDataServiceHelper.loadSingle(pkValues.get(0), entity);
        }
        return companyInfo;
    }

    /**
     * 取消配置
     */
    private void cancelConfig() {
        // Runs only after the user confirms. The grid must be non-empty, and the scope is either
        // the selected rows or every row with a tax number, as in beforeDoOperation.
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        if (companyInfos == null || companyInfos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("企业信息不能为空", "AutoConfigFormPlugin_9", "imc-bdm-formplugin"));
            return;
        }

        EntryGrid grid = getControl("company");
        int[] selectRows = grid == null ? null : grid.getSelectRows();

        List<String> taxNos = new ArrayList<>(companyInfos.size());
        if (selectRows != null && selectRows.length > 0) {
            for (int row : selectRows) {
                String taxNo = (String) getModel().getValue("company_tax_no", row);
                if (StringUtils.isNotEmpty(taxNo)) {
                    taxNos.add(taxNo);
                }
            }

        } else {
            for (DynamicObject companyInfo : companyInfos) {
                if (companyInfo == null) {
                    continue;
                }
                if (StringUtils.isNotEmpty(companyInfo.getString("company_tax_no"))) {
                    taxNos.add(companyInfo.getString("company_tax_no"));
                }
            }

        }
        if (taxNos.isEmpty()) {
            // 没有可删除的税号
            this.getView().showTipNotification(ResManager.loadKDString("没有可删除的税号", "AutoConfigFormPlugin_52", "imc-bdm-formplugin"));
            return;
        }
        // The environment comes from the model switch, not from stored config, and decides whether
        // cancelEtaxChannel removes mock flags or e-tax accounts.
        boolean isPro = Boolean.TRUE.equals(getModel().getValue("is_pro_env"));

        // The licence sync runs first and outside the transaction, while the permission records
        // are still authorised. Its remote effect stays even if the database steps below roll
        // back, and a failure here is only logged.
        try {
            // 先删许可授权同步AWS
            cancelLicAuthSyncAws(taxNos);
        } catch (Exception e) {
            LOGGER.error("自动化配置-删除许可授权同步AWS失败", e);
        }
        // All database removals share one required transaction. Any exception marks it for
        // rollback before close, and the grid rows are removed only as the last step inside it.
        TXHandle tx = TX.required();
        try {
            //删除电子税局配置
            cancelEtaxChannel(taxNos, isPro);
            // 删除开票许可授权配置
            cancelInvoicePermission(taxNos);
            // 删除电子税局/乐企通道企业信息绑定
            cancelEnterpriseInfo(taxNos);
            // 删除乐企自用全局配置
            cancelGlobalConfig();
            QFilter filter = new QFilter("tax_no", QCP.in, taxNos);
            DeleteServiceHelper.delete(entity, filter.toArray());
            this.getView().getModel().deleteEntryRows("company", selectRows != null && selectRows.length > 0 ? selectRows : java.util.stream.IntStream.range(0, companyInfos.size()).toArray());
        } catch (KDBizException e) {
            tx.markRollback();
            LOGGER.error("自动化配置-回撤失败，触发事务回滚", e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        } catch (Throwable e) {
            tx.markRollback();
            LOGGER.error("自动化配置-回撤失败，触发事务回滚", e);
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败", "AutoConfigFormPlugin_51", "imc-bdm-formplugin"));
            return;
        } finally {
            tx.close();
        }


        //判断是否仍有已入库的企业信息
        boolean containExisted = QueryServiceHelper.exists(entity, new QFilter("tax_no", "is not null", null).toArray());
        this.getView().setEnable(!containExisted, new String[]{"is_pro_env", "enable_host", "host_address"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"etax_channel_flex", "leqi_self_flex", "leqi_conn_flex"});
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AutoConfigFormPlugin_49", "imc-bdm-formplugin"));

    }

    /**
     * Finds authorised (authstate "1") permission records for the tax numbers, at most 10000. It
     * splits them by servergroup into issue and collect lists and posts each non-empty list to
     * syncPermssion2Aws with flag "1".
     */
    private void cancelLicAuthSyncAws(List<String> taxNos) {
        QFilter filter = new QFilter("epinfo.number", QCP.in, taxNos).and("authstate", QCP.equals, "1");
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_invoice_permission", filter.toArray(), null, 10000);
        if (pkValues == null || pkValues.isEmpty()) {
            return;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        List<DynamicObject> simObjs = new ArrayList<>();
        List<DynamicObject> rimObjs = new ArrayList<>();

        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            if (PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(obj.getString("servergroup"))) {
                simObjs.add(obj);
            } else if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(obj.getString("servergroup"))) {
                rimObjs.add(obj);
            }
        }
        // getProductNum(true) is paired with the issue list and getProductNum(false) with the
        // collect list. A group whose product number is blank is not synced.
        if (!simObjs.isEmpty() && kd.bos.dataentity.utils.StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(true))) {
            String err = ImcLicenseServiceHelper.syncPermssion2Aws(simObjs.toArray(new DynamicObject[0]), "1");
            LOGGER.info("自动化配置-回撤开票许可授权同步AWS结果:{}", err);
        }
        if (!rimObjs.isEmpty() && kd.bos.dataentity.utils.StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(false))) {
            String err = ImcLicenseServiceHelper.syncPermssion2Aws(rimObjs.toArray(new DynamicObject[0]), "1");
            LOGGER.info("自动化配置-回撤收票许可授权同步AWS结果:{}", err);
        }
    }

    /**
     * 删除开票许可授权
     *
     * @param taxNos 参数：税号
     */
    private void cancelInvoicePermission(List<String> taxNos) {
        // Uses the same filter as cancelLicAuthSyncAws and must run after it, because once this
        // resets authstate to "0" that query finds nothing. Records are reset in place rather than
        // deleted, and cancelpermissiontime records when this happened.
        QFilter filter = new QFilter("epinfo.number", QCP.in, taxNos).and("authstate", QCP.equals, "1");
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_invoice_permission", filter.toArray(), null, 10000);
        if (pkValues == null || pkValues.isEmpty()) {
            return;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        List<DynamicObject> updateList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            obj.set("authstate", "0");
            obj.set("userfield", null);
            obj.set("authdate", null);
            obj.set("validstarttime", null);
            obj.set("validendtime", null);
            obj.set("syncstatus", "0");
            obj.set("cancelpermissiontime", new Date());
            updateList.add(obj);
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 取消电子税局配置
     *
     * @param taxNos 参数：税号
     * @param isPro  参数：是否生产环境
     */
    private void cancelEtaxChannel(List<String> taxNos, boolean isPro) {
        // Test environment: deletes the mock flags that saveEtaxChannel wrote (config_key is the
        // tax number under all_ele_mock_invoice) and drops that cached type. Production: deletes
        // the bdm_einvoice_account records for the tax numbers.
        if (!isPro) {
            QFilter filter = new QFilter("config_type", "=", "all_ele_mock_invoice").and("config_key", "in", taxNos);
            DeleteServiceHelper.delete("invsm_param_configuration", filter.toArray());
            ImcConfigUtil.removeCache("all_ele_mock_invoice");
            return;
        }
        QFilter taxNoFilter = new QFilter("taxno", QCP.in, taxNos);
        DeleteServiceHelper.delete("bdm_einvoice_account", taxNoFilter.toArray());
    }

    /**
     * 删除乐企联用通知易企融
     *
     * @param taxNos 参数：税号
     */
    private void cancelLeqiConnExternal(List<String> taxNos) {
        // For each tax number with stored type "2" channels, posts updateCompanyInfo with an empty
        // channels array. Under getIsDev no request is sent, and a failed post is logged before
        // moving to the next tax number.
        for (String taxNo : taxNos) {
            DynamicObjectCollection connChannels = getCompanyChannels(taxNo, "2");
            if (connChannels != null && !connChannels.isEmpty()) {
                JSONObject param = new JSONObject();
                param.put("opType", "updateCompanyInfo");
                JSONObject data = new JSONObject();
                data.put("taxNo", taxNo);
                data.put("channels", new JSONArray());
                param.put("data", data);
                String accessToken = "";
                if (getIsDev()) {
                    accessToken = "test";
                } else {
                    accessToken = getAccessToken();
                }
                try {
                    if (!getIsDev()) {
                        String url = getDomain() + "/kapi/app/ocm/updateCompanyInfo?access_token=" + accessToken;
                        HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
                    }
                } catch (Exception e) {
                    LOGGER.info("自动化配置-回撤乐企联用，税号{}通知EOP失败", taxNo);
                    continue;
                }
            }
        }

    }


    private void cancelEnterpriseInfo(List<String> taxNos) {
        // 删除电子税局/乐企通道企业信息绑定
        QFilter numberFilter = new QFilter("number", QCP.in, taxNos);
        // Order matters here. bdm_org rows pointing at the base records are detached (epinfo null,
        // enterprisemainorg "0") before the base records are deleted, then bdm_enterprise_info is
        // deleted by epinfo and sim_invoice_setting by tax number. At most 10000 base records are
        // handled.
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_enterprise_baseinfo", numberFilter.toArray(), null, 10000);
        if (pkValues == null || pkValues.isEmpty()) {
            return;
        }
        DynamicObject[] epInfos = BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("bdm_enterprise_baseinfo"));
        if (epInfos == null || epInfos.length == 0) {
            return;
        }
        List<Object> epIds = new ArrayList<>(epInfos.length);
        for (DynamicObject ep : epInfos) {
            epIds.add(ep.getPkValue());
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "id,epinfo,enterprisemainorg", new QFilter("epinfo", QCP.in, epIds).toArray());
        if (orgs != null && orgs.length > 0) {
            for (DynamicObject org : orgs) {
                org.set("epinfo", null);
                org.set("enterprisemainorg", "0");
            }
            SaveServiceHelper.update(orgs);
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bdm_enterprise_baseinfo"), pkValues.toArray());
        DeleteServiceHelper.delete("bdm_enterprise_info", new QFilter("epinfo", QCP.in, epIds).toArray());
        DeleteServiceHelper.delete("sim_invoice_setting", new QFilter("taxno", QCP.in, taxNos).toArray());
    }

    /**
     * 删除自用模式下的全局配置
     */
    private void cancelGlobalConfig() {
        // 删除乐企平台配置
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", "bdm_lqpt").toArray());
        // Each delete is followed by removeCache so later reads do not serve the old values. These
        // two types are cleared entirely, not per tax number, so cancelling any subset removes
        // them for every company.
        ImcConfigUtil.removeCache("bdm_lqpt");
        // 删除开票产品编码配置
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("config_type", "=", CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType()).toArray());
        ImcConfigUtil.removeCache(CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType());

    }

    /**
     * 初始化配置
     */
    private void initConfig() {
        // 先调用保存企业信息
        saveCompanyInfo();
        // saveCompanyInfo ran before the transaction opened, so stored company records survive
        // even if initialisation rolls back. Its KDBizException is not caught by this method.
        TXHandle tx = TX.required();
        // Steps run in this order because later ones load what earlier ones stored:
        // saveEnterpriseInfo creates the bdm_enterprise_baseinfo and account records that the
        // licence and channel steps query by tax number. HTTP posts and webhook messages sent by
        // the steps are not undone by markRollback.
        try {
            // 保存基础信息
            saveAuthConfig();

            // 保存企业信息
            saveEnterpriseInfo();

            // 保存许可授权信息
            saveLicAuth();

            // 保存电子税局通道信息
            saveEtaxChannel();

            // 保存乐企自用通道信息
            saveLeqiSelfChannel();

            // 保存乐企联用通道信息
            saveLeqiConnChannel();

            DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");

            // is_inited is set only after every step succeeded in this transaction. cancel_config
            // later relies on this flag to require confirmation.
            setCompanyInited(companyInfos, true);
        } catch (KDBizException e) {
            tx.markRollback();
            LOGGER.error("自动化配置-初始化失败，触发事务回滚", e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        } catch (Throwable e) {
            tx.markRollback();
            LOGGER.error("自动化配置-初始化失败，触发事务回滚", e);
            this.getView().showErrorNotification(ResManager.loadKDString("初始化失败", "AutoConfigFormPlugin_57", "imc-bdm-formplugin"));
            return;
        } finally {
            tx.close();
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功", "AutoConfigFormPlugin_15", "imc-bdm-formplugin"));
    }

    private DynamicObject getUpdatedCompanyInfo(String taxNo, int index) {
        // Copies grid row index onto the stored record for taxNo, or onto a new object if there is
        // none. channel_info is left as stored, so saving company data keeps already saved
        // channels.
        DynamicObject companyInfo = getCompanyInfoObj(taxNo);

        if (companyInfo == null) {
            companyInfo = BusinessDataServiceHelper.newDynamicObject(entity);
        }

        companyInfo.set("tax_no", taxNo);
        companyInfo.set("company_name", getModel().getValue("company_name", index));
        companyInfo.set("contract_no", getModel().getValue("contract_no", index));
        companyInfo.set("contain_sim", getModel().getValue("contain_sim", index));
        companyInfo.set("contain_rim", getModel().getValue("contain_rim", index));
        companyInfo.set("bank_account", getModel().getValue("bank_account", index));
        companyInfo.set("tel_address", getModel().getValue("tel_address", index));
        companyInfo.set("business_qualification", getModel().getValue("business_qualification", index));
        companyInfo.set("business_nature", getModel().getValue("business_nature", index));
        companyInfo.set("belong_tanent", getModel().getValue("belong_tanent", index));
        companyInfo.set("belong_tanent_no", getModel().getValue("belong_tanent_no", index));
        companyInfo.set("client_id", getModel().getValue("client_id", index));
        companyInfo.set("client_secret", getModel().getValue("client_secret", index));
        companyInfo.set("encrypt_key", getModel().getValue("encrypt_key", index));
        companyInfo.set("sim_serialno", getModel().getValue("sim_serialno", index));
        companyInfo.set("rim_serialno", getModel().getValue("rim_serialno", index));
        companyInfo.set("tax_city", getModel().getValue("tax_city", index));
        // Only under unit test, a missing related organisation is filled with the first bdm_org
        // whose id is greater than 0.
        if (UnitTestHelper.isUnitTest() && getModel().getValue("related_main_org", index) == null) {
            DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("id", QCP.large_than, 0L).toArray());
            getModel().setValue("related_main_org", org, index);
        }
        companyInfo.set("related_main_org", getModel().getValue("related_main_org", index));

        // Empty channel selections are stored as "1", so a row with nothing selected is saved as
        // all e-tax bureau while the grid itself keeps the empty values.
        companyInfo.set("einvoice_channel", ObjectUtils.isEmpty(getModel().getValue("einvoice_channel", index)) ? "1" : getModel().getValue("einvoice_channel", index));
        companyInfo.set("rim_select_channel", ObjectUtils.isEmpty(getModel().getValue("rim_select_channel", index)) ? "1" : getModel().getValue("rim_select_channel", index));
        companyInfo.set("rim_collect_channel", ObjectUtils.isEmpty(getModel().getValue("rim_collect_channel", index)) ? "1" : getModel().getValue("rim_collect_channel", index));
        companyInfo.set("account_channel", ObjectUtils.isEmpty(getModel().getValue("account_channel", index)) ? "1" : getModel().getValue("account_channel", index));
        companyInfo.set("check_channel", ObjectUtils.isEmpty(getModel().getValue("check_channel", index)) ? "1" : getModel().getValue("check_channel", index));
        return companyInfo;
    }

    private void saveChannel(String channelType, DynamicObjectCollection channelInfos) {
        if (channelInfos == null || channelInfos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("通道信息不能为空", "AutoConfigFormPlugin_10", "imc-bdm-formplugin"));
            return;
        }

        if (StringUtils.isEmpty(channelType)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选中任何通道", "AutoConfigFormPlugin_11", "imc-bdm-formplugin"));
            return;
        }
        // The tax number comes from the focused company row, not from the rows passed in, so
        // channels always attach to the company currently selected.
        int index = this.getView().getModel().getEntryCurrentRowIndex("company");
        String taxNo = (String) getModel().getValue("company_tax_no", index);
        if (StringUtils.isEmpty(taxNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到选中行的税号", "AutoConfigFormPlugin_12", "imc-bdm-formplugin"));
            return;
        }
        // getUpdatedCompanyInfo also refreshes every company field from the grid, so saving a
        // channel saves the row's company data as well.
        DynamicObject companyInfo = getUpdatedCompanyInfo(taxNo, index);
        DynamicObjectCollection channelObjInfos = companyInfo.getDynamicObjectCollection("channel_info");
        // 先移除同类型的已保存通道
        if (channelObjInfos != null && channelObjInfos.size() > 0) {
            Iterator<DynamicObject> it = channelObjInfos.iterator();
            while (it.hasNext()) {
                DynamicObject next = it.next();
                if (channelType.equals(next.getString("tax_channel"))) {
                    it.remove();
                }
            }
        }
        // The grid to copy from is chosen again from channelType, and any type other than "1" or
        // "3" reads leqi_conn. The channelInfos argument only served the emptiness check above.
        DynamicObjectCollection channelModelInfos = null;
        if ("1".equals(channelType)) {
            channelModelInfos = this.getView().getModel().getEntryEntity("etax_channel");
        } else if ("3".equals(channelType)) {
            channelModelInfos = this.getView().getModel().getEntryEntity("leqi_self");
        } else {
            channelModelInfos = this.getView().getModel().getEntryEntity("leqi_conn");
        }
        if (channelModelInfos == null || channelModelInfos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填入通道信息", "AutoConfigFormPlugin_13", "imc-bdm-formplugin"));
            return;
        }

        for (DynamicObject channelModelInfo : channelModelInfos) {
            if (channelModelInfo == null) {
                continue;
            }
            DynamicObject channelDetailInfo = channelObjInfos.addNew();
            if ("1".equals(channelType)) {
                channelDetailInfo.set("tax_channel", "1");
                channelDetailInfo.set("etax_role", channelModelInfo.get("etax_role"));
                channelDetailInfo.set("etax_password", channelModelInfo.get("etax_password"));
                channelDetailInfo.set("etax_account", channelModelInfo.get("etax_account"));
                channelDetailInfo.set("etax_default_account", channelModelInfo.get("etax_default_account"));
                channelDetailInfo.set("etax_default_business", channelModelInfo.get("etax_default_business"));
            } else if ("3".equals(channelType)) {
                channelDetailInfo.set("tax_channel", "3");
                channelDetailInfo.set("leqi_self_role", channelModelInfo.get("leqi_self_role"));
                channelDetailInfo.set("leqi_self_id", channelModelInfo.get("leqi_self_id"));
                channelDetailInfo.set("leqi_self_secret", channelModelInfo.get("leqi_self_secret"));
                channelDetailInfo.set("leqi_self_access_taxno", channelModelInfo.get("leqi_self_access_taxno"));
            } else if ("2".equals(channelType)) {
                channelDetailInfo.set("tax_channel", "2");
                channelDetailInfo.set("leqi_conn_user_id", channelModelInfo.get("leqi_conn_user_id"));
                channelDetailInfo.set("leqi_conn_access_id", channelModelInfo.get("leqi_conn_access_id"));
            }
        }

        // The switch values are saved together with the channels, so the stored environment
        // matches the one used while editing channels.
        this.batchSaveBasicConfig();

        // saveOperate runs the entity's save operation. On failure its message is shown as a tip
        // and logged, and nothing is thrown.
        OperationResult operationResult = SaveServiceHelper.saveOperate(entity, new DynamicObject[]{companyInfo});
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("通道保存成功", "AutoConfigFormPlugin_14", "imc-bdm-formplugin"));
        } else {
            this.getView().showTipNotification(operationResult.getMessage());
            LOGGER.info("自动化配置-保存基础信息配置，通道保存失败：" + operationResult.getMessage());
        }
    }

    private void showChannel(String taxNo) {
        // All three panels are hidden first, so only the panels chosen below end up visible.
        getView().setVisible(false, new String[]{"etax_channel_flex"});
        getView().setVisible(false, new String[]{"leqi_self_flex"});
        getView().setVisible(false, new String[]{"leqi_conn_flex"});

        if (StringUtils.isEmpty(taxNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("税号不能为空", "AutoConfigFormPlugin_16", "imc-bdm-formplugin"));
            return;
        }
        int index = getModel().getEntryCurrentRowIndex("company");
        String companyName = (String) getModel().getValue("company_name", index);
        //判断收票 + 开票哪个渠道: 1电子税局 2乐企联用 3乐企自用
        String simChannel = (String) getModel().getValue("einvoice_channel", index);
        String rimSelectChannel = (String) getModel().getValue("rim_select_channel", index);
        String rimCollectChannel = (String) getModel().getValue("rim_collect_channel", index);
        String rimAccountChannel = (String) getModel().getValue("account_channel", index);
        String rimCheckChannel = (String) getModel().getValue("check_channel", index);

        JSONObject configJSON = getBasicConfig();
        // The environment comes from the model switch, and configJSON is read from the cached
        // config but not consulted by the branches below.
        boolean pro_env = (Boolean) getModel().getValue("is_pro_env");

        /** 涉及到电子税局通道 **/
        boolean containEtax = "1".equals(simChannel) || "1".equals(rimSelectChannel) || "1".equals(rimCollectChannel) || "1".equals(rimAccountChannel) || "1".equals(rimCheckChannel);
        /** 涉及到乐企自用通道 **/
        boolean containLeqiSelf = "3".equals(simChannel) || "3".equals(rimSelectChannel) || "3".equals(rimCollectChannel) || "3".equals(rimAccountChannel) || "3".equals(rimCheckChannel);
        /** 涉及到乐企联用通道 **/
        boolean containLeqiConn = "2".equals(simChannel) || "2".equals(rimSelectChannel) || "2".equals(rimCollectChannel) || "2".equals(rimAccountChannel) || "2".equals(rimCheckChannel);

        boolean containSim = (Boolean) getModel().getValue("contain_sim", index);
        boolean containRim = (Boolean) getModel().getValue("contain_rim", index);

        // Without either product switch there is nothing to configure, so the user is asked to
        // enable one first.
        if (!containRim && !containSim) {
            this.getView().showTipNotification(ResManager.loadKDString("需要先开启含收票产品/含开票产品开关", "AutoConfigFormPlugin_48", "imc-bdm-formplugin"));
            return;
        }
        // Production, issue-only, with issue channel "2": both the e-tax and joint panels are
        // shown, because joint use needs an e-tax account whose default business is issuing.
        if (pro_env && containSim && !containRim && "2".equals(simChannel)) {
            showChannelInfo(taxNo, "1");
            showChannelInfo(taxNo, "2");
            getView().setVisible(Boolean.TRUE, new String[]{"etax_channel_flex", "leqi_conn_flex"});
            return;
        }
        // Single-channel cases, where all five channel fields are equal. Example: all "3" shows
        // only leqi_self_flex; all "1" in the test environment shows a tip and no panel.
        if ("1".equals(simChannel) && simChannel.equals(rimSelectChannel) && rimSelectChannel.equals(rimCollectChannel)
                && rimCollectChannel.equals(rimAccountChannel) && rimAccountChannel.equals(rimCheckChannel)) {
            if (!pro_env) {
                this.getView().showTipNotification(ResManager.loadKDString("测试环境的电子税局通道无需配置", "AutoConfigFormPlugin_17", "imc-bdm-formplugin"));
                return;
            } else {
                getView().setVisible(true, new String[]{"etax_channel_flex"});
                showChannelInfo(taxNo, "1");
            }

        } else if ("3".equals(simChannel) && simChannel.equals(rimSelectChannel) && rimSelectChannel.equals(rimCollectChannel)
                && rimCollectChannel.equals(rimAccountChannel) && rimAccountChannel.equals(rimCheckChannel)) {
            getView().setVisible(true, new String[]{"leqi_self_flex"});
            showChannelInfo(taxNo, "3");
        } else if ("2".equals(simChannel) && simChannel.equals(rimSelectChannel) && rimSelectChannel.equals(rimCollectChannel)
                && rimCollectChannel.equals(rimAccountChannel) && rimAccountChannel.equals(rimCheckChannel)) {
            if (!pro_env) {
                this.getView().showTipNotification(ResManager.loadKDString("测试环境不支持乐企联用，仅生产环境支持", "AutoConfigFormPlugin_32", "imc-bdm-formplugin"));
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("乐企联用必须有一个默认业务为‘开票’的电子税局账号用于开票走乐企联用通道", "AutoConfigFormPlugin_33", "imc-bdm-formplugin"));
            return;
        } else {
            // 前面这些都是一个渠道的情况，接下来是多个渠道的情况，如果有选择通道2，那么通道1也要配置
            if (containEtax) {
                if (pro_env) {
                    getView().setVisible(true, new String[]{"etax_channel_flex"});
                    showChannelInfo(taxNo, "1");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("测试环境的电子税局通道无需配置", "AutoConfigFormPlugin_17", "imc-bdm-formplugin"));
                }

            }
            if (containLeqiSelf) {
                getView().setVisible(true, new String[]{"leqi_self_flex"});
                showChannelInfo(taxNo, "3");
            }
            if (containLeqiConn) {
                // Joint use in the test environment returns with a tip, after any e-tax or
                // self-use panel above has already been shown.
                if (!pro_env) {
                    this.getView().showTipNotification(ResManager.loadKDString("测试环境不支持乐企联用，仅生产环境支持", "AutoConfigFormPlugin_32", "imc-bdm-formplugin"));
                    return;
                }
                if (!containEtax) {
                    this.getView().showTipNotification(ResManager.loadKDString("乐企联用必须有一个默认业务为‘开票’的电子税局账号用于开票走乐企联用通道", "AutoConfigFormPlugin_33", "imc-bdm-formplugin"));
                    return;
                }
                getView().setVisible(true, new String[]{"leqi_conn_flex"});
                showChannelInfo(taxNo, "2");
            }
        }
    }

    private void showChannelInfo(String taxNo, String channelType) {
        // 查找已保存的通道信息，并填入到对应的entry中
        if ("1".equals(channelType)) {
            // The grid for this type is cleared first, so clicking channel_config repeatedly never
            // stacks duplicate rows.
            getView().getModel().deleteEntryData("etax_channel");
        }
        if ("3".equals(channelType)) {
            getView().getModel().deleteEntryData("leqi_self");
        }
        if ("2".equals(channelType)) {
            getView().getModel().deleteEntryData("leqi_conn");
        }
        if (StringUtils.isEmpty(taxNo)) {
            return;
        }
        if (StringUtils.isEmpty(channelType)) {
            return;

        }
        // With no stored company record, one blank row carrying the tax number is added. The joint
        // row also gets the default access id constant.
        DynamicObject companyInfoObj = getCompanyInfoObj(taxNo);
        if (companyInfoObj == null) {
            // 相当于没有已保存的数据，所以这里需要插入一行空的数据
            if ("1".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("etax_channel");
                getModel().setValue("channel_tax_no", taxNo, channelIndex);
            }
            if ("3".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("leqi_self");
                getModel().setValue("leqi_tax_no", taxNo, channelIndex);
            }
            if ("2".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("leqi_conn");
                getModel().setValue("leqi_conn_tax_no", taxNo, channelIndex);
                getModel().setValue("leqi_conn_access_id", "YOUR_LEQI_ACCESS_ID", channelIndex);
            }
            return;
        }

        DynamicObjectCollection channelInfos = companyInfoObj.getDynamicObjectCollection("channel_info");
        // If no stored channel of this type exists, a blank one is appended to the in-memory
        // collection, which is never saved here. This lets the loop below still produce one
        // editable row.
        if (channelInfos.isEmpty() || channelInfos.stream().noneMatch(m -> channelType.equals(m.getString("tax_channel")))) {
            DynamicObject channelInfo = channelInfos.addNew();
            channelInfo.set("tax_channel", channelType);
        }

        for (DynamicObject channelInfo : channelInfos) {
            if (channelInfo == null || !channelInfo.getString("tax_channel").equals(channelType)) {
                continue;
            }
            if ("1".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("etax_channel");
                getModel().setValue("channel_tax_no", taxNo, channelIndex);
                getModel().setValue("etax_role", channelInfo.getString("etax_role"), channelIndex);
                getModel().setValue("etax_account", channelInfo.getString("etax_account"), channelIndex);
                getModel().setValue("etax_password", channelInfo.getString("etax_password"), channelIndex);
                getModel().setValue("etax_default_account", channelInfo.getBoolean("etax_default_account"), channelIndex);
                // An empty default business is shown as "3". The value is saved back only when the
                // user saves the channel.
                getModel().setValue("etax_default_business", StringUtils.isEmpty(channelInfo.getString("etax_default_business")) ? "3" : channelInfo.getString("etax_default_business"), channelIndex);
            } else if ("2".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("leqi_conn");
                getModel().setValue("leqi_conn_tax_no", taxNo, channelIndex);
                getModel().setValue("leqi_conn_user_id", channelInfo.getString("leqi_conn_user_id"), channelIndex);
                // An empty stored access id is replaced with the same default constant used for
                // new joint rows.
                if (StringUtils.isEmpty(channelInfo.getString("leqi_conn_access_id"))) {
                    getModel().setValue("leqi_conn_access_id", "YOUR_LEQI_ACCESS_ID", channelIndex);
                } else {
                    getModel().setValue("leqi_conn_access_id", channelInfo.getString("leqi_conn_access_id"), channelIndex);
                }
            } else if ("3".equals(channelType)) {
                int channelIndex = getModel().createNewEntryRow("leqi_self");
                getModel().setValue("leqi_tax_no", taxNo, channelIndex);
                // An empty stored self-use role is shown as "1".
                getModel().setValue("leqi_self_role", StringUtils.isEmpty(channelInfo.getString("leqi_self_role")) ? "1" : channelInfo.getString("leqi_self_role"), channelIndex);
                getModel().setValue("leqi_self_id", channelInfo.getString("leqi_self_id"), channelIndex);
                getModel().setValue("leqi_self_secret", channelInfo.getString("leqi_self_secret"), channelIndex);
                getModel().setValue("leqi_self_access_taxno", channelInfo.getString("leqi_self_access_taxno"), channelIndex);
            }
        }

    }

    private void setTaxModel(String taxNo) {
        String accessToken = "";
        if (getIsDev()) {
            accessToken = "test";
        } else {
            accessToken = getAccessToken();
        }

        // Under unit test the token "test" is passed and getAuthInfo reads a mock file instead of
        // calling the endpoint.
        JSONArray authInfos = getAuthInfo(accessToken, taxNo);
        if (authInfos == null || authInfos.size() == 0) {
            return;
        }
        // A tax number matching several authorisation entries fills nothing and shows no tip.
        if (authInfos.size() > 1) {
            // 超过了1家企业同授权
            return;
        }
        JSONObject authInfo = (JSONObject) authInfos.get(0);
        String companyName = authInfo.getString("Name");
        String tenantName = authInfo.getString("tenantName");
        String tenantNo = authInfo.getString("tenantNo");

        int index = this.getView().getModel().getEntryCurrentRowIndex("company");
        // 检查合同号对应的产品信息与税号对应的产品信息是否一致
        String belongTenantNo = (String) getModel().getValue("contract_tanent_no", index);
        if (tenantNo == null) {
            tenantNo = "";
        }
        String contractNo = (String) getModel().getValue("contract_no", index);
        if (StringUtils.isNotEmpty(contractNo) && !tenantNo.equals(belongTenantNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("当税号对应的产品信息与合同号对应的产品信息不一致，请检查税号或合同号是否正确", "AutoConfigFormPlugin_60", "imc-bdm-formplugin"));
            return;
        }

        String bankAccount = authInfo.getString("epBankAcc");
        String address = authInfo.getString("epAddress");
        String telNo = authInfo.getString("epTelNo");
        String clientId = authInfo.getString("clientId");
        String clientSecret = authInfo.getString("clientSecret");
        String encKey = authInfo.getString("encKey");
        String epProvince = authInfo.getString("epProvince");
        // Defaults used when the company lookup returns nothing: qualification "0" and nature "1".
        String businessQualification = "0";
        String companyNature = "1";

        JSONObject companyInfo = getCompanyInfo(accessToken, companyName, taxNo);
        if (companyInfo != null && !companyInfo.isEmpty()) {
            JSONObject contact = companyInfo.getJSONObject("contact");
            if (contact != null && !contact.isEmpty()) {
                // 授权信息里没有的情况下再以contact里的地址和电话为准

                if (StringUtils.isEmpty(address)) {
                    address = contact.getString("address");
                }
                if (StringUtils.isEmpty(telNo)) {
                    telNo = contact.getString("telephone");
                }

            }
            // 经营范围判断业务资质
            businessQualification = companyInfo.getString("scope");
            if (StringUtils.isEmpty(businessQualification)) {
            } else if (businessQualification.contains(ResManager.loadKDString("卷烟生产", "AutoConfigFormPlugin_19", "imc-bdm-formplugin"))) {
                businessQualification = "1";
            } else if (businessQualification.contains(ResManager.loadKDString("卷烟批发", "AutoConfigFormPlugin_20", "imc-bdm-formplugin"))) {
                businessQualification = "2";
            } else if (businessQualification.contains(ResManager.loadKDString("收购票", "AutoConfigFormPlugin_21", "imc-bdm-formplugin"))) {
                businessQualification = "3";
            } else if (businessQualification.contains(ResManager.loadKDString("成品油批发", "AutoConfigFormPlugin_45", "imc-bdm-formplugin"))) {
                businessQualification = "4";
            } else if (businessQualification.contains(ResManager.loadKDString("成品油仓储", "AutoConfigFormPlugin_22", "imc-bdm-formplugin"))) {
                businessQualification = "5";
            } else if (businessQualification.contains(ResManager.loadKDString("原油仓储", "AutoConfigFormPlugin_23", "imc-bdm-formplugin"))) {
                businessQualification = "6";
            } else if (businessQualification.contains(ResManager.loadKDString("原油销售", "AutoConfigFormPlugin_24", "imc-bdm-formplugin"))) {
                businessQualification = "7";
            } else if (businessQualification.contains(ResManager.loadKDString("二手车经销", "AutoConfigFormPlugin_25", "imc-bdm-formplugin"))) {
                businessQualification = "8";
            } else if (businessQualification.contains(ResManager.loadKDString("二手车交易", "AutoConfigFormPlugin_26", "imc-bdm-formplugin"))) {
                businessQualification = "9";
            } else {
                businessQualification = "0";
            }
            // 授权信息里没有地区的话，就取企业信息里的地区
            if (StringUtils.isEmpty(epProvince)) {
                epProvince = companyInfo.getString("province_cn");
            }
            // 企业性质
            companyNature = companyInfo.getString("econ_kind");
            // econ_kind containing 有限责任公司 maps to "1". Anything else, including a blank value,
            // maps to "2".
            if (!StringUtils.isEmpty(companyNature) && companyNature.contains(ResManager.loadKDString("有限责任公司", "AutoConfigFormPlugin_27", "imc-bdm-formplugin"))) {
                companyNature = "1";
            } else {
                companyNature = "2";
            }
        }
        getModel().setValue("company_name", companyName, index);
        getModel().setValue("bank_account", bankAccount, index);
        getModel().setValue("tel_address", address, index);
        getModel().setValue("business_qualification", businessQualification, index);
        getModel().setValue("business_nature", companyNature, index);

        getModel().setValue("belong_tanent", tenantName, index);
        getModel().setValue("belong_tanent_no", tenantNo, index);

        getModel().setValue("client_id", clientId, index);
        getModel().setValue("client_secret", clientSecret, index);
        getModel().setValue("encrypt_key", encKey, index);
        // tax_city is resolved by exact name match on bdm_tax_city_info, and the first primary key
        // is set as a string.
        if (!StringUtils.isEmpty(epProvince)) {
            // 查询地区信息
            QFilter nameFilter = new QFilter("name", QCP.equals, epProvince);
            List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_tax_city_info", nameFilter.toArray(), null, 1);
            if (!CollectionUtils.isEmpty(pkValues)) {
                Object pkValue = pkValues.get(0).toString();
                getModel().setValue("tax_city", pkValue, index);
            }
        }
        // The panels are hidden because channel rows shown earlier may belong to the previous tax
        // number.
        getView().setVisible(Boolean.FALSE, new String[]{"etax_channel_flex", "leqi_self_flex", "leqi_conn_flex"});
    }

    private void setContractModel(String contractNo) {
        JSONArray contractInfos = getProductInfo(contractNo);
        if (contractInfos == null || contractInfos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未查询到相关的合同数据", "AutoConfigFormPlugin_28", "imc-bdm-formplugin"));
            return;
        }
        boolean containRim = Boolean.FALSE;
        boolean containSim = Boolean.FALSE;
        String simSerialNo = "";
        String rimSerialNo = "";
        String contractTenantNo = "";

        // Every product entry is scanned. When a product name appears more than once, the last
        // entry's serial numbers win.
        for (int i = 0; i < contractInfos.size(); i++) {
            JSONObject contractInfo = (JSONObject) contractInfos.get(i);
            if (contractInfo == null || contractInfo.isEmpty()) {
                continue;
            }
            // 只取第一个租户号
            if (StringUtils.isEmpty(contractTenantNo)) {
                contractTenantNo = contractInfo.getString("tenantNo");
            }
            String productName = contractInfo.getString("standardProductName");
            if (ResManager.loadKDString("星瀚收票", "AutoConfigFormPlugin_29", "imc-bdm-formplugin").equals(productName)) {
                containRim = Boolean.TRUE;
                rimSerialNo = contractInfo.getString("productSerialNos");
            } else if (ResManager.loadKDString("星瀚开票", "AutoConfigFormPlugin_30", "imc-bdm-formplugin").equals(productName)) {
                containSim = Boolean.TRUE;
                simSerialNo = contractInfo.getString("productSerialNos");
            }
        }

        int index = this.getView().getModel().getEntryCurrentRowIndex("company");
        // 检查合同号对应的产品信息与税号对应的产品信息是否一致
        String tenantNo = (String) this.getView().getModel().getValue("belong_tanent_no", index);
        if (tenantNo == null) {
            tenantNo = "";
        }
        String taxNo = (String) getModel().getValue("company_tax_no", index);
        // When a tax number is already present, its tenant must equal the contract's tenant. On a
        // mismatch nothing is written, including contract_tanent_no.
        if (!StringUtils.isEmpty(taxNo) && !tenantNo.equals(contractTenantNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("当合同号对应的产品信息与税号对应的产品信息不一致，请检查税号或合同号是否正确", "AutoConfigFormPlugin_61", "imc-bdm-formplugin"));
            return;
        }
        // The product flags are only ever set to true here, so a contract without one product
        // leaves an earlier checked box as it was.
        if (containRim) {
            getModel().setValue("contain_rim", containRim, index);
            getModel().setValue("rim_serialno", rimSerialNo, index);
        }
        if (containSim) {
            getModel().setValue("contain_sim", containSim, index);
            getModel().setValue("sim_serialno", simSerialNo, index);
        }
        getModel().setValue("contract_tanent_no", contractTenantNo, index);

        // The contract tenant is stored even when the contract holds neither product; only a tip
        // reports it.
        if (!containRim && !containSim) {
            this.getView().showTipNotification(ResManager.loadKDString("当前合同未包含任何星瀚开收票产品", "AutoConfigFormPlugin_18", "imc-bdm-formplugin"));
        }
    }

    private JSONArray getAuthInfo(String accessToken, String taxNo) {
        // The URL is built from getDomain, so the environment switch decides which host is
        // queried.
        String url = getDomain() + "/kapi/app/ocm/queryEpInfoByTaxNo?access_token=" + accessToken;

        if (StringUtils.isEmpty(taxNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("税号不能为空", "AutoConfigFormPlugin_16", "imc-bdm-formplugin"));
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("opType", "queryEpInfoByTaxNo");
        param.put("data", taxNo);
        String resultStr = "";
        try {
            // Under unit test the response comes from templates/companyAuthMockResult.json.
            if (getIsDev()) {
                resultStr = JsonReadHelper.readJsonFile(TEMPLATE_DIR, "companyAuthMockResult.json");
            } else {
                resultStr = HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
            }
            // 结果中含有clientSecret、encKey，不记录原文
            LOGGER.info("自动化配置-获取企业授权信息结果长度：{}", resultStr == null ? 0 : resultStr.length());
        } catch (Exception e) {

            LOGGER.info("自动化配置-获取企业授权信息失败：{}", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息失败，请自行填写企业名称、地址电话等信息。", "AutoConfigFormPlugin_31", "imc-bdm-formplugin"));
            return null;
        }

        if (StringUtils.isEmpty(resultStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息失败，请自行填写企业名称、地址电话等信息。", "AutoConfigFormPlugin_31", "imc-bdm-formplugin"));
            return null;
        }
        // Only a parsed response with success true yields data. Example:
        // {"success":true,"data":[{...}]} returns the one-element array, and setTaxModel uses it.
        JSONObject result = JSONObject.parseObject(resultStr);
        if (!result.getBooleanValue("success")) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息失败，请自行填写企业名称、地址电话等信息。", "AutoConfigFormPlugin_31", "imc-bdm-formplugin"));
            return null;
        }
        return result.getJSONArray("data");

    }

    /**
     * Credentials are chosen by the same switch as getDomain, so the token always comes from the
     * host later calls go to. A null switch value would fail on unboxing.
     */
    private String getAccessToken() {
        boolean pro_env = (Boolean) getModel().getValue("is_pro_env");
        if (pro_env) {
            return IsmcToken.login(domain, null, appId, appSecret, accountId, user);
        } else {
            return IsmcToken.login(demo_domain, null, demo_appId, demo_appSecret, demo_accountId, demo_user);
        }
    }

    /**
     * Base address for kapi calls, picked by the model's is_pro_env value.
     */
    private String getDomain() {
        boolean pro_env = (Boolean) getModel().getValue("is_pro_env");
        if (pro_env) {
            return domain;
        } else {
            return demo_domain;
        }
    }

    private JSONArray getProductInfo(String contractNo) {
        String accessToken = "";
        if (getIsDev()) {
            accessToken = "test";
        } else {
            accessToken = getAccessToken();
        }
        // The default endpoint queries products by contract number. The TRX branch below swaps
        // both the URL and the payload.
        String url = getDomain() + "/kapi/app/ocm/queryContractProducts?access_token=" + accessToken;

        JSONObject param = new JSONObject();
        param.put("opType", "queryContractProducts");
        JSONObject data = new JSONObject();
        if (StringUtils.isEmpty(contractNo)) {
            this.getView().showErrorNotification(ResManager.loadKDString("合同编号不能为空", "AutoConfigFormPlugin_34", "imc-bdm-formplugin"));
            return null;
        }
        data.put("contractNo", contractNo);
        param.put("data", data);
        String resultStr = "";
        try {
            if (getIsDev()) {
                resultStr = JsonReadHelper.readJsonFile(TEMPLATE_DIR, "contractProductMockResult.json");
            } else {
                // Only the exact prefixes "TRX" and "trx" use the product-number query. Example:
                // "TRX001" and "trx001" do, while "Trx001" goes to the contract query.
                if (contractNo.startsWith("TRX") || contractNo.startsWith("trx")) {
                    // TRX开头的按产品编号查询订单信息
                    param.put("opType", "getOrderInfoByProductNo");
                    param.put("data", contractNo);
                    url = getDomain() + "/kapi/app/ocm/getOrderInfoByProductNo?access_token=" + accessToken;
                    resultStr = HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
                } else {
                    resultStr = HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
                }
            }
            LOGGER.info("自动化配置-根据合同号获取产品信息结果：{}", resultStr);
        } catch (Exception e) {

            LOGGER.info("自动化配置-根据合同号获取产品信息：{}", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取产品信息失败", "AutoConfigFormPlugin_35", "imc-bdm-formplugin"));
            return null;
        }

        // Empty, unparsable-to-success or failed responses all return null after an error notice,
        // so setContractModel shows its own "not found" tip as well.
        if (StringUtils.isEmpty(resultStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取产品信息数据为空", "AutoConfigFormPlugin_36", "imc-bdm-formplugin"));
            return null;
        }
        JSONObject resultData = JSONObject.parseObject(resultStr);
        if (!resultData.getBoolean("success")) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取产品信息失败", "AutoConfigFormPlugin_37", "imc-bdm-formplugin"));
            return null;
        }

        return resultData.getJSONArray("data");

    }

    private JSONObject getCompanyInfo(String accessToken, String companyName, String taxNo) {
        String url = getDomain() + "/kapi/app/ocm/queryCompanyInfo?access_token=" + accessToken;
        JSONObject param = new JSONObject();
        param.put("opType", "queryCompanyInfo");
        JSONObject data = new JSONObject();
        data.put("taxNo", taxNo);
        // The lookup is by tax number only: the companyName argument is not sent, and the field is
        // posted empty.
        data.put("companyName", "");
        param.put("data", data);
        String resultStr = "";
        try {
            if (getIsDev()) {
                // Under unit test an inline sample is used. Its data field is itself a JSON
                // string, which is why the result is parsed twice below.
                resultStr = "{\n" +
                        "    \"data\": \"{\\\"end_date\\\":\\\"\\\",\\\"real_capital\\\":\\\"\\\",\\\"reg_no\\\":\\\"111\\\",\\\"city\\\":\\\"4403\\\",\\\"member_no\\\":\\\"\\\",\\\"industry_code\\\":\\\"3921\\\",\\\"industry\\\":{\\\"industry_l2_code\\\":\\\"39\\\",\\\"industry_l4_code\\\":\\\"3921\\\",\\\"industry_l1_code\\\":\\\"C\\\",\\\"industry_l3_code\\\":\\\"392\\\"},\\\"quoted_type\\\":[],\\\"province\\\":\\\"GD\\\",\\\"check_date\\\":\\\"1991-12-05\\\",\\\"contact\\\":{\\\"address\\\":\\\"示例市示例区示例路1号示例大厦七楼\\\",\\\"telephone\\\":\\\"\\\",\\\"email\\\":\\\"\\\"},\\\"scope\\\":\\\"一般经营项目是：手表装配、生产表面.，许可经营项目是：\\\",\\\"belong_org\\\":\\\"\\\",\\\"annual_report_asset_calc\\\":{\\\"avg_tax_amount_3y\\\":-9999.0,\\\"avg_total_profit_amount_3y\\\":-9999.0,\\\"avg_profit_amount_3y\\\":-9999.0},\\\"term_end\\\":\\\"1994-12-04\\\",\\\"specialSource\\\":\\\"\\\",\\\"abnormal_items\\\":[],\\\"org_no\\\":\\\"000000000\\\",\\\"econ_kind\\\":\\\"来料加工\\\",\\\"econ_kind_code\\\":\\\"9000\\\",\\\"start_date\\\":\\\"1991-12-05\\\",\\\"changerecords\\\":[],\\\"address\\\":\\\"示例市示例区示例路1号示例大厦七楼\\\",\\\"company_sdef_type\\\":\\\"其他企业\\\",\\\"province_cn\\\":\\\"广东\\\",\\\"industry_level\\\":\\\"4\\\",\\\"oper_name\\\":\\\"张三\\\",\\\"domains\\\":[\\\"通信系统设备制造\\\"],\\\"history_names\\\":[],\\\"branches\\\":[],\\\"city_cn\\\":\\\"深圳市\\\",\\\"insurance_count\\\":\\\"\\\",\\\"credit_no\\\":\\\"910000000000000000\\\",\\\"industry_l1_name\\\":\\\"制造业\\\",\\\"term_start\\\":\\\"1991-12-05\\\",\\\"partners\\\":[{\\\"identify_no\\\":\\\"\\\",\\\"stock_type\\\":\\\"\\\",\\\"real_capi_items\\\":[],\\\"name\\\":\\\"示例贸易有限公司\\\",\\\"identify_type\\\":\\\"\\\",\\\"should_capi_items\\\":[],\\\"total_real_capi\\\":\\\"\\\",\\\"total_should_capi\\\":\\\"\\\"},{\\\"identify_no\\\":\\\"\\\",\\\"stock_type\\\":\\\"\\\",\\\"real_capi_items\\\":[],\\\"name\\\":\\\"示例实业有限公司\\\",\\\"identify_type\\\":\\\"\\\",\\\"should_capi_items\\\":[],\\\"total_real_capi\\\":\\\"\\\",\\\"total_should_capi\\\":\\\"\\\"}],\\\"name\\\":\\\"示例加工有限公司\\\",\\\"riskTaxPunishes\\\":[],\\\"websites\\\":[],\\\"employees\\\":[],\\\"is_quoted\\\":\\\"0\\\",\\\"regist_capi\\\":\\\"49.30\\\",\\\"status\\\":\\\"存续（在营、开业、在册）\\\"}\",\n" +
                        "    \"errorCode\": \"success\",\n" +
                        "    \"status\": true,\n" +
                        "    \"success\": true\n" +
                        "}\n";
            } else {
                resultStr = HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
            }
            LOGGER.info("自动化配置-获取企业信息结果：{}", resultStr);
        } catch (Exception e) {

            LOGGER.info("自动化配置-获取企业信息失败：{}", e);
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息失败", "AutoConfigFormPlugin_38", "imc-bdm-formplugin"));
            return null;
        }

        if (StringUtils.isEmpty(resultStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息数据为空", "AutoConfigFormPlugin_39", "imc-bdm-formplugin"));
            return null;
        }
        JSONObject resultData = JSONObject.parseObject(resultStr);
        if (!resultData.getBoolean("success")) {
            this.getView().showErrorNotification(ResManager.loadKDString("获取企业信息失败", "AutoConfigFormPlugin_38", "imc-bdm-formplugin"));
            return null;
        }
        // data holds a nested JSON string, which is parsed a second time into the company object
        // returned.
        String jsonStr = resultData.getString("data");
        if (StringUtils.isEmpty(jsonStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("企业信息为空", "AutoConfigFormPlugin_40", "imc-bdm-formplugin"));
            return null;
        }
        JSONObject result = JSONObject.parseObject(jsonStr);
        if (result != null && !result.isEmpty()) {
            return result;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("企业信息为空", "AutoConfigFormPlugin_40", "imc-bdm-formplugin"));
            return null;
        }
    }

    /**
     * 保存企业信息
     */
    private void saveCompanyInfo() {
        // Every row must have a tax number, or a KDBizException aborts before anything is saved.
        // Rows are saved in one batch at the end.
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        if (companyInfos == null || companyInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("企业信息不能为空", "AutoConfigFormPlugin_9", "imc-bdm-formplugin"));
        }

        // 需要新增或更改的企业列表
        List<DynamicObject> needUpdateCompanys = new ArrayList<>(companyInfos.size());
        for (int i = 0; i < companyInfos.size(); i++) {
            DynamicObject companyInfo = companyInfos.get(i);
            String taxNo = companyInfo.getString("company_tax_no");
            if (StringUtils.isEmpty(taxNo)) {
                throw new KDBizException(ResManager.loadKDString("税号不能为空", "AutoConfigFormPlugin_16", "imc-bdm-formplugin"));
            }
            DynamicObject updatedCompanyInfo = getUpdatedCompanyInfo(taxNo, i);

            needUpdateCompanys.add(updatedCompanyInfo);
        }
        // The switches are disabled before the save, because stored records now exist and the
        // environment must not change under them.
        getView().setEnable(false, new String[]{"is_pro_env", "enable_host", "host_address"});
        SaveServiceHelper.save(needUpdateCompanys.toArray(new DynamicObject[0]));
    }

    // 设置企业信息已初始化
    private void setCompanyInited(DynamicObjectCollection companyInfos, boolean isInited) {
        // Marks the stored record of every grid row with the given flag. Rows without a tax number
        // or without a stored record are skipped.
        if (companyInfos == null || companyInfos.isEmpty()) {
            return;
        }

        // 需要更改的企业列表
        List<DynamicObject> needUpdateCompanys = new ArrayList<>(companyInfos.size());
        for (int i = 0; i < companyInfos.size(); i++) {
            DynamicObject companyInfoEntry = companyInfos.get(i);
            String taxNo = companyInfoEntry.getString("company_tax_no");
            if (StringUtils.isEmpty(taxNo)) {
                continue;
            }
            DynamicObject companyInfo = getCompanyInfoObj(taxNo);
            if (companyInfo == null) {
                continue;
            }
            companyInfo.set("is_inited", isInited);
            needUpdateCompanys.add(companyInfo);
        }
        SaveServiceHelper.save(needUpdateCompanys.toArray(new DynamicObject[0]));
    }

    /**
     * 保存基础信息配置：接口地址、接口类型、代理，以及第一行企业的clientId、clientSecret、encryptKey
     */
    private void saveAuthConfig() {
        // 先删除旧数据
        QFilter filter = new QFilter("config_type", QCP.equals, "dim_imc_config_fpy");
        // The whole dim_imc_config_fpy type is replaced: old rows are deleted, then url, type, an
        // optional proxy and the credentials are inserted.
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter[]{filter});

        List<DynamicObject> list = new ArrayList<>(8);
        // 获取domain
        boolean isProEnv = (boolean) getModel().getValue("is_pro_env");
        String url = "";
        if (isProEnv) {
            url = "https://api.invoice-cloud.example";
        } else {
            url = "https://api-dev.invoice-cloud.example/test";
        }
        list.add(createDynamicObject("url", "dim_imc_config_fpy", url));
        // 接口类型
        list.add(createDynamicObject("type", "dim_imc_config_fpy", "1"));

        //代理设置
        boolean isProxy = (boolean) getModel().getValue("enable_host");
        String hostAddress = (String) getModel().getValue("host_address");
        // The proxy row is written only when the switch is on and an address is given. Otherwise
        // no proxy row exists after the delete above.
        if (isProxy && StringUtils.isNotEmpty(hostAddress)) {
            list.add(createDynamicObject("proxy", "dim_imc_config_fpy", hostAddress));
        }

        int size = getModel().getEntryEntity("company").size();
        if (size < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("企业信息不能为空", "AutoConfigFormPlugin_9", "imc-bdm-formplugin"));
            return;
        }

        // Credentials come only from the first grid row. Each company's own credentials go to
        // bdm_einvoice_account in saveEnterpriseInfo.
        String clientId = (String) getModel().getValue("client_id", 0);
        if (StringUtils.isEmpty(clientId)) {
            throw new KDBizException(ResManager.loadKDString("未找到企业的clientId", "AutoConfigFormPlugin_42", "imc-bdm-formplugin"));
        }
        String clientSecret = (String) getModel().getValue("client_secret", 0);
        if (StringUtils.isEmpty(clientSecret)) {
            throw new KDBizException(ResManager.loadKDString("未找到企业的clientSecret", "AutoConfigFormPlugin_43", "imc-bdm-formplugin"));
        }
        String encryptKey = (String) getModel().getValue("encrypt_key", 0);
        if (StringUtils.isEmpty(encryptKey)) {
            throw new KDBizException(ResManager.loadKDString("未找到企业的encryptKey", "AutoConfigFormPlugin_44", "imc-bdm-formplugin"));
        }
        list.add(createDynamicObject("clientid", "dim_imc_config_fpy", clientId));
        list.add(createDynamicObject("clientsecret", "dim_imc_config_fpy", clientSecret));
        list.add(createDynamicObject("encryptkey", "dim_imc_config_fpy", encryptKey));
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // The cache is dropped and then read again, so later readers get the values just saved.
        ImcConfigUtil.removeCache("dim_imc_config_fpy");
        ImcConfigUtil.getValue("dim_imc_config_fpy");

    }

    private void updateCompanyInfo() {}

    private void saveEnterpriseInfo() {
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        if (companyInfos == null || companyInfos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("企业信息不能为空", "AutoConfigFormPlugin_9", "imc-bdm-formplugin"));
            return;
        }

        for (DynamicObject companyInfo : companyInfos) {
            if (companyInfo == null) {
                continue;
            }

            // 校验数据
            String companyName = companyInfo.getString("company_name");
            if (StringUtils.isEmpty(companyName)) {
                throw new KDBizException(ResManager.loadKDString("请填入“企业名称”。", "EnterpriseInfoBindPlugin_11", "imc-bdm-formplugin"));
            }
            if (companyName.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("企业名称长度过长", "EnterpriseInfoBindPlugin_12", "imc-bdm-formplugin"));
            }
            // getSafeTaxNo upper-cases the value, so the base record number can differ in case
            // from the grid's tax number.
            String taxNo = getSafeTaxNo(companyInfo.getString("company_tax_no"));

            Object safeAddrTel = getSafeAddrTel(companyInfo.getString("tel_address"));

            Object safeBankAccount = getSafeBankAccount(companyInfo.getString("bank_account"));

            // 保存企业信息
            Date now = new Date();
            QFilter taxNoFilter = new QFilter("number", QCP.equals, taxNo);
            List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_enterprise_baseinfo",
                    taxNoFilter.toArray(), null, 1);
            DynamicObject eObject = null;
            // The existing base record for the tax number is updated, or a new one is created with
            // createtime set.
            if (pkValues != null && !pkValues.isEmpty()) {
                eObject = BusinessDataServiceHelper.loadSingle(pkValues.get(0), "bdm_enterprise_baseinfo");
            } else {
                eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                eObject.set("createtime", now);
            }

            if (eObject == null) {
                eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                eObject.set("createtime", now);
            }

            eObject.set("name", companyName);
            eObject.set("number", taxNo);
            eObject.set("org", companyInfo.getDynamicObject("related_main_org"));
            eObject.set("modifytime", now);
            eObject.set("invoiceaddr", safeAddrTel);
            eObject.set("openuserbank", safeBankAccount);
            // The three receiving channels are translated through getChannelMapping, for example
            // "1" to "4" and "3" to "5".
            eObject.set("authtype", getChannelMapping(companyInfo.getString("rim_select_channel")));
            eObject.set("invoice_collect_channel", getChannelMapping(companyInfo.getString("rim_collect_channel")));
            eObject.set("invoice_recorded_channel", getChannelMapping(companyInfo.getString("account_channel")));
            eObject.set("company_property", companyInfo.getString("business_nature"));

            eObject.set("isvoucher", "2");
            // 验签认证渠道
            String checkChannel = companyInfo.getString("check_channel");
            // Check channel "1" stays "1", "3" becomes "2", and any other value, including "2",
            // becomes empty.
            if ("1".equals(checkChannel)) {
                checkChannel = "1";
            } else if ("3".equals(checkChannel)) {
                checkChannel = "2";
            } else {
                checkChannel = "";
            }
            eObject.set("check_type", checkChannel);
            eObject.set("tax_city", companyInfo.get("tax_city"));
            eObject.set("company_property", companyInfo.get("business_nature"));
            // 开票渠道
            String issueChannel = companyInfo.getString("einvoice_channel");
            // Issue channel "1" becomes "0", "3" becomes "2" and "2" becomes "3". Any other value
            // passes through unchanged.
            if ("1".equals(issueChannel)) {
                issueChannel = "0";
            } else if ("3".equals(issueChannel)) {
                issueChannel = "2";
            } else if ("2".equals(issueChannel)) {
                issueChannel = "3";
            }
            eObject.set("issuechannel", issueChannel);
            // save returns the saved objects, and save[0] is then used as the epinfo reference for
            // the org and the account.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{eObject});

            // 关联主体组织
            if (companyInfo.getDynamicObject("related_main_org") == null) {
                throw new KDBizException(ResManager.loadKDString("关联主体组织不能为空", "AutoConfigFormPlugin_4", "imc-bdm-formplugin"));
            }
            Long relatedOrg = companyInfo.getDynamicObject("related_main_org").getLong("id");
            if (relatedOrg == null || relatedOrg == 0) {
                throw new KDBizException(ResManager.loadKDString("关联主体组织不能为空", "AutoConfigFormPlugin_4", "imc-bdm-formplugin"));
            }
            // The org becomes the enterprise's main organisation. Its qualification is saved
            // before the org update.
            DynamicObject org = BusinessDataServiceHelper.loadSingle(relatedOrg, "bdm_org");
            org.set("epinfo", save[0]);
            org.set("enterprisemainorg", "1");
            saveEpQualification(org, companyInfo.getString("business_qualification"),
                    companyInfo.getDate("tobaccostartdate"), companyInfo.getDate("tobaccoenddate"));
            SaveServiceHelper.update(org);

            saveAddrAndAccount(taxNo, safeAddrTel, safeBankAccount);
            QFilter filter = new QFilter("taxno", "=", taxNo);
            Boolean existEinvoiceAccount = QueryServiceHelper.exists("bdm_einvoice_account", filter.toArray());
            // An e-tax account is created only when none exists for the tax number. An existing
            // account keeps its stored credentials.
            if (!existEinvoiceAccount) {
                DynamicObject bdmAccountObj = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
                String clientId = companyInfo.getString("client_id");
                String clientSecret = companyInfo.getString("client_secret");
                String encryptKey = companyInfo.getString("encrypt_key");
                bdmAccountObj.set("clientid", clientId);
                bdmAccountObj.set("clientsecret", clientSecret);
                bdmAccountObj.set("encryptkey", encryptKey);
                bdmAccountObj.set("taxno", taxNo);
                bdmAccountObj.set("epinfo", save[0]);
                bdmAccountObj.set("cityname", companyInfo.get("tax_city.id"));
                SaveServiceHelper.save(new DynamicObject[]{bdmAccountObj});
            }

            // Permission setup is run for the related organisation after its binding is saved.
            InputPermissionUtils.savePermission(org.getLong("id"));
        }
    }

    /**
     * Maps this form's channel codes to the codes stored on the enterprise record: "1" gives "4",
     * "2" or "3" gives "5", and anything else gives an empty string.
     */
    private String getChannelMapping(String autoConfigChannel) {
        if ("1".equals(autoConfigChannel)) {
            return "4";
        } else if ("2".equals(autoConfigChannel) || "3".equals(autoConfigChannel)) {
            return "5";
        } else {
            return "";
        }
    }

    private void saveLicAuth() {
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        String rimSerialNo = "";
        String simSerialNo = "";
        Date date1 = new Date();
        Map<String, String> taxNoMap = new HashMap<>(companyInfos.size());
        for (DynamicObject companyInfo : companyInfos) {
            if (companyInfo == null || StringUtils.isEmpty(companyInfo.getString("company_tax_no"))) {
                continue;
            }

            String taxNo = companyInfo.getString("company_tax_no");

            // The first non-empty serial number across all rows is used as the single product
            // number for every company.
            if (StringUtils.isEmpty(rimSerialNo) && StringUtils.isNotEmpty(companyInfo.getString("rim_serialno"))) {
                rimSerialNo = companyInfo.getString("rim_serialno");
            }
            if (StringUtils.isEmpty(simSerialNo) && StringUtils.isNotEmpty(companyInfo.getString("sim_serialno"))) {
                simSerialNo = companyInfo.getString("sim_serialno");
            }

            boolean containSim = companyInfo.getBoolean("contain_sim");
            boolean containRim = companyInfo.getBoolean("contain_rim");

            // Per tax number: "3" means both products, "2" collect only and "1" issue only. A row
            // with neither product is left out of the map.
            if (containRim && containSim) {
                // 3 都包含
                taxNoMap.put(taxNo, "3");
            } else if (containRim) {
                // 2 只有收票
                taxNoMap.put(taxNo, "2");
            } else if (containSim) {
                // 1 只有开票
                taxNoMap.put(taxNo, "1");
            }

        }
        // 配置对应的许可编码
        // 开票产品编码
        saveBasicConfig(CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigKey(), CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType(), simSerialNo);
        // 收票产品编码
        saveBasicConfig(CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigKey(), CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigType(), rimSerialNo);

        // The product numbers above are saved even when no tax number qualifies, and only the
        // authorisation steps are skipped.
        if (CollectionUtils.isEmpty(taxNoMap.keySet())) {
            LOGGER.info("自动化配置-许可授权：税号为空");
            return;
        }
        // Only records not yet authorised for the mapped tax numbers, in servergroups "1" or "0",
        // are considered, at most 10000.
        QFilter permFilter = new QFilter("authstate", "!=", "1").and("epinfo.number", QCP.in, taxNoMap.keySet())
                .and("servergroup", QCP.in, new String[]{"1", "0"});

        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_invoice_permission", permFilter.toArray(), null, 10000);
        if (pkValues == null || pkValues.isEmpty()) {
            // 无需更新的许可授权信息
            return;
        }
        DynamicObject[] allObjs = BusinessDataServiceHelper.load(pkValues.toArray(), EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));

        List<DynamicObject> simObjs = new ArrayList<>();
        List<DynamicObject> rimObjs = new ArrayList<>();
        for (DynamicObject obj : allObjs) {
            if (obj == null) {
                continue;
            }
            String taxNo = obj.getString("epinfo.number");
            // An issue record is taken only when its company has the issue product ("1" or "3"),
            // and a collect record only with the collect product ("2" or "3").
            if (PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(obj.getString("servergroup")) && ("3".equals(taxNoMap.get(taxNo)) || "1".equals(taxNoMap.get(taxNo)))) {
                simObjs.add(obj);
            } else if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(obj.getString("servergroup")) && ("3".equals(taxNoMap.get(taxNo)) || "2".equals(taxNoMap.get(taxNo)))) {
                rimObjs.add(obj);
            }
        }

        boolean isSync = false;
        boolean isSyncSuccess = false;
        String errorMsg = "";
        List<DynamicObject> needAuthObjs = new ArrayList<>();

        InvoicePermissionListPlugin permissionListPlugin = new InvoicePermissionListPlugin();
        // 开票许可授权
        try {
            // 剩余可用的授权数量
            permissionListPlugin.checkRemainLicenseCount(PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo(), simObjs.toArray(new DynamicObject[0]));
            needAuthObjs.addAll(simObjs);
        } catch (Exception e) {
            // 开票已使用完
            simObjs.clear();
            LOGGER.info("自动化配置-许可授权:开票许可已使用完，不允许授权{}", e);
        }

        try {
            // 收票剩余可用的授权数量
            permissionListPlugin.checkRemainLicenseCount(PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo(), rimObjs.toArray(new DynamicObject[0]));
            needAuthObjs.addAll(rimObjs);
        } catch (Exception e) {
            // 收票已使用完
            rimObjs.clear();
            LOGGER.info("自动化配置-许可授权:收票许可已使用完，不允许授权:{}", e);
        }

        // 如果没有可操作的对象，直接返回
        if (needAuthObjs.isEmpty()) {
            // 如果为空说明开票收票可用数量不够，不允许进行授权
            return;
        }

        List<DynamicObject> updateList = new ArrayList<>(8);
        RequestContext request = RequestContext.get();

        for (DynamicObject obj : needAuthObjs) {
            // Records already authorised are skipped, so repeated initialisation does not move
            // their authdate.
            if ("1".equals(obj.getString("authstate"))) {
                continue;
            }
            obj.set("authstate", "1");
            obj.set("userfield", request.getUserId());
            obj.set("authdate", new Date());
            obj.set("syncstatus", "0");
            obj.set("cancelpermissiontime", null);
            updateList.add(obj);
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }

        Date date2 = new Date();
        LOGGER.info("自动化配置授权操作耗时:" + (date2.getTime() - date1.getTime()));
        // 同步AWS
        if (!simObjs.isEmpty() && kd.bos.dataentity.utils.StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(true))) {
            // 同步授权到AWS
            errorMsg = ImcLicenseServiceHelper.syncPermssion2Aws(simObjs.toArray(new DynamicObject[0]), "0");
            isSync = true;
            isSyncSuccess = kd.bos.dataentity.utils.StringUtils.isBlank(errorMsg);
            LOGGER.info("自动化配置-开票同步许可授权结果:" + errorMsg);
        }
        if (!rimObjs.isEmpty() && kd.bos.dataentity.utils.StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(false))) {
            // 同步授权到AWS
            if (StringUtils.isNotEmpty(errorMsg)) {
                errorMsg = errorMsg.concat(ImcLicenseServiceHelper.syncPermssion2Aws(rimObjs.toArray(new DynamicObject[0]), "0"));
            } else {
                errorMsg = ImcLicenseServiceHelper.syncPermssion2Aws(rimObjs.toArray(new DynamicObject[0]), "0");
            }
            isSync = true;
            LOGGER.info("自动化配置-收票同步许可授权结果:" + errorMsg);
            isSyncSuccess = kd.bos.dataentity.utils.StringUtils.isBlank(errorMsg);
        }

        Date date3 = new Date();
        LOGGER.info("自动化配置-授权操作调用aws接口耗时:" + (date3.getTime() - date2.getTime()));

        // 申请证书异步执行
        ThreadPoolsHelper.batchApplyCaThreadPool.execute(() -> {
            RequestContext.copyAndSet(request);
            CAService.batchApplyCA(needAuthObjs);
        });

        // The success text is only logged, because initConfig shows its own notification.
        String successMsg = ResManager.loadKDString("许可授权成功。", "InvoicePermissionListPlugin_34", "imc-bdm-formplugin");
        if (isSync && isSyncSuccess) {
            successMsg = ResManager.loadKDString("许可授权成功。同步成功。", "InvoicePermissionListPlugin_35", "imc-bdm-formplugin");
        }
        LOGGER.info("自动化配置-许可授权成功:" + successMsg);
    }

    /**
     * 保存电子税局通道配置
     */
    private void saveEtaxChannel() {
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        Boolean isPro = (Boolean) getModel().getValue("is_pro_env");
        // Test environment: one mock flag per tax number is stored under all_ele_mock_invoice with
        // value "1", and no account is touched.
        if (!isPro) {
            // 测试环境的电子税局默认用的是mock
            for (DynamicObject companyInfo : companyInfos) {
                if (companyInfo == null || StringUtils.isEmpty(companyInfo.getString("company_tax_no"))) {
                    continue;
                }
                saveBasicConfig(companyInfo.getString("company_tax_no"), "all_ele_mock_invoice", "1");
            }

            LOGGER.info("自动化配置- 电子税局配置测试环境设置为Mock模式");
            return;
        } else {
            if (companyInfos == null || companyInfos.isEmpty()) {
                LOGGER.info("自动化配置- 保存正式环境的电子税局和乐企信息配置,企业信息为空，无法配置");
                return;
            }
            EAccountSaveValidator eAccountSaveValidator = new EAccountSaveValidator();
            for (DynamicObject companyInfo : companyInfos) {
                if (companyInfo == null) {
                    continue;
                }
                String taxNo = companyInfo.getString("company_tax_no");

                // Companies without stored type "1" channels are skipped.
                DynamicObjectCollection companyChannels = getCompanyChannels(taxNo, "1");
                if (companyChannels == null) {
                    continue;
                }
                // The first load fetches no fields and only finds the record, so it is reloaded by
                // primary key with its full entry collection.
                DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "", new QFilter("taxno", QCP.equals, taxNo).toArray());
                if (account == null) {
                    LOGGER.info("自动化配置- 电子税局账号信息为空，跳过");
                    continue;

                } else {
                    // 重新加载，获取完整信息
                    account = BusinessDataServiceHelper.loadSingle(account.getPkValue(), EntityMetadataCache.getDataEntityType("bdm_einvoice_account"));

                    for (DynamicObject channel : companyChannels) {
                        if (channel == null || StringUtils.isEmpty(channel.getString("etax_account"))) {
                            continue;
                        }
                        String etaxAccount = channel.getString("etax_account");
                        // 一个企业的电子税局通道可能会有多个账号
                        DynamicObjectCollection accountItems = account.getDynamicObjectCollection("entryentity");
                        // Accounts are matched by the account string. A match updates the default
                        // flag and business, otherwise a new enabled account entry is added.
                        Optional<DynamicObject> first = accountItems.stream().filter(item -> etaxAccount.equals(item.getString("account"))).findFirst();

                        JSONObject accountItemJson = new JSONObject();
                        accountItemJson.put("isdefault", (channel.getBoolean("etax_default_account") ? "1" : "0"));

                        if (first.isPresent()) {
                            // 更新原有的账号信息
                            DynamicObject accountItem = first.get();
                            accountItem.set("isdefault", (channel.getBoolean("etax_default_account") ? "1" : "0"));
                            accountItem.set("defaultbusiness", channel.getString("etax_default_business"));
                            // A validator message throws KDBizException, which rolls back the
                            // whole initialisation.
                            String validatorResult = eAccountSaveValidator.checkAccountDefault(accountItemJson, accountItems, false, taxNo);
                            if (StringUtils.isNotEmpty(validatorResult)) {
                                LOGGER.info("自动化配置- 存正式环境的电子税局和乐企信息配置失败，税号：{}，原因:{}", taxNo, validatorResult);
                                throw new KDBizException(validatorResult);
                            }
                            continue;
                        } else {
                            // 添加新的账号信息
                            DynamicObject accountItem = accountItems.addNew();
                            accountItem.set("channeltype", channel.getString("tax_channel"));
                            accountItem.set("account", etaxAccount);
                            accountItem.set("isdefault", (channel.getBoolean("etax_default_account") ? "1" : "0"));
                            accountItem.set("accounttype", "3");
                            accountItem.set("isenable", "1");
                            accountItem.set("defaultbusiness", channel.getString("etax_default_business"));
                            accountItem.set("logintype", "0");
                            String validatorResult = eAccountSaveValidator.checkAccountDefault(accountItemJson, accountItems, false, taxNo);
                            if (StringUtils.isNotEmpty(validatorResult)) {
                                LOGGER.info("自动化配置- 存正式环境的电子税局和乐企信息配置失败，税号：{}，原因:{}", taxNo, validatorResult);
                                throw new KDBizException(validatorResult);
                            }
                            continue;
                        }

                    }

                }

                // The account is saved once per company, after all its channel rows have been
                // merged.
                ImcSaveServiceHelper.save(account);

            }
            LOGGER.info("自动化配置- 电子税局配置成功");

        }
    }

    private void saveLeqiSelfChannel() {
        Boolean isPro = (Boolean) getModel().getValue("is_pro_env");
        String url = "https://lqpt.chinatax.gov.cn:8443/access/v2/invoke/";
        // Production and sandbox use different base URLs, and the sandbox additionally sets sxcsbz
        // to "1".
        if (isPro) {
            // 设置地址
            saveBasicConfig("baseurl", "bdm_lqpt", url);
        } else {
            // 设置地址
            url = "https://lqpt.chinatax.gov.cn:8443/access/newsandbox/v2/invoke/";
            saveBasicConfig("baseurl", "bdm_lqpt", url);
            // 设置授信测试标志
            saveBasicConfig("sxcsbz", "bdm_lqpt", "1");
        }

        String epEntity = "bdm_enterprise_baseinfo";
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        for (DynamicObject companyInfo : companyInfos) {
            if (companyInfo == null) {
                continue;
            }
            String taxNo = companyInfo.getString("company_tax_no");
            DynamicObjectCollection companyObjs = getCompanyChannels(taxNo, "3");
            if (companyObjs == null || companyObjs.isEmpty()) {
                continue;
            }
            // Only the first stored self-use channel of each company is applied.
            DynamicObject channel = companyObjs.get(0);
            QFilter taxNoFilter = new QFilter("number", QCP.equals, taxNo);
            // Only the listed fields are loaded, so the save updates just those on the base record
            // written earlier by saveEnterpriseInfo.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(epEntity, "enterpriserole, leqiid, leqisecret, accessepinfo, leqiurl", taxNoFilter.toArray());
            epInfo.set("enterpriserole", channel.getString("leqi_self_role"));
            epInfo.set("leqiid", channel.getString("leqi_self_id"));
            epInfo.set("leqisecret", channel.getString("leqi_self_secret"));
            epInfo.set("leqiurl", url);

            String accessTaxNo = channel.getString("leqi_self_access_taxno");
            QFilter accessTaxNoFilter = new QFilter("number", QCP.equals, accessTaxNo);
            DynamicObject accessTaxObj = BusinessDataServiceHelper.loadSingle(epEntity, "id", accessTaxNoFilter.toArray());
            // The access tax number must have its own base record. If it has none, this company's
            // settings are not saved.
            if (accessTaxObj == null) {
                LOGGER.info("自动化配置-保存乐企通道信息，获取对应接入单位税号组织失败，跳过");
                continue;
            }
            epInfo.set("accessepinfo", accessTaxObj);
            SaveServiceHelper.save(new DynamicObject[]{epInfo});
        }
    }

    private void saveLeqiConnChannel() {
        DynamicObjectCollection companyInfos = this.getView().getModel().getEntryEntity("company");
        if (companyInfos == null) {
            LOGGER.info("自动化配置-保存乐企联用通道信息，企业信息为空");
            return;
        }
        // The webhook address comes from config, with the built-in address as fallback.
        String webHook = ImcConfigUtil.getValue("bdm_auto_config", "yzj_webhook");
        if (StringUtils.isEmpty(webHook)) {
            // 没有配置就取默认值
            webHook = "https://www.yunzhijia.com/gateway/robot/webhook/send?yzjtype=0&yzjtoken=YOUR_YZJ_TOKEN";
        }
        for (DynamicObject companyInfo : companyInfos) {
            if (companyInfo == null) {
                continue;
            }
            String taxNo = companyInfo.getString("company_tax_no");
            // 保存乐企接入信息到bdm_enterprise_baseinfo
            DynamicObjectCollection companyObjs = getCompanyChannels(taxNo, "2");
            if (companyObjs == null || companyObjs.isEmpty()) {
                continue;
            }
            // Only the first stored joint channel is applied. issuechannel "3" matches the value
            // saveEnterpriseInfo stores for issue channel "2".
            DynamicObject channel = companyObjs.get(0);
            QFilter taxNoFilter = new QFilter("number", QCP.equals, taxNo);
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "leqiid, accessleqiid, issuechannel", taxNoFilter.toArray());
            epInfo.set("leqiid", channel.getString("leqi_conn_user_id"));
            epInfo.set("accessleqiid", channel.getString("leqi_conn_access_id"));
            epInfo.set("issuechannel", "3");
            SaveServiceHelper.save(new DynamicObject[]{epInfo});

            // 发送开票通道信息到易企融
            JSONObject param = new JSONObject();
            param.put("opType", "updateCompanyInfo");
            JSONObject data = new JSONObject();
            data.put("taxNo", taxNo);
            JSONArray channels = new JSONArray();
            // 获取电子税局通道信息
            DynamicObjectCollection etaxObjs = getCompanyChannels(taxNo, "1");
            if (etaxObjs == null || etaxObjs.isEmpty()) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号{}电子税局通道信息为空，跳过", taxNo);
                continue;
            }
            if (StringUtils.isEmpty(webHook)) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}未配置通知hook，跳过", taxNo);
                continue;
            }

            for (DynamicObject etaxObj : etaxObjs) {
                // E-tax accounts whose default business is "0" are not reported as channels.
                if (etaxObj == null || "0".equals(etaxObj.getString("etax_default_business"))) {
                    continue;
                }
                JSONObject channelInfo = new JSONObject();
                channelInfo.put("account", etaxObj.getString("etax_account"));
                channelInfo.put("channelName", "4");
                channelInfo.put("channelType", "2");
                channels.add(channelInfo);
            }
            data.put("channels", channels);
            param.put("data", data);
            // 发送更新通知易企融
            String accessToken = "";
            if (getIsDev()) {
                accessToken = "test";
            } else {
                accessToken = getAccessToken();
            }
            String resultStr = "";
            try {
                String url = getDomain() + "/kapi/app/ocm/updateCompanyInfo?access_token=" + accessToken;
                // Under unit test no request is sent, resultStr stays empty and the company is
                // skipped at the emptiness check below.
                if (!getIsDev()) {
                    resultStr = HttpUtil.doPostJson(url, null, null, JSONObject.toJSONString(param));
                    LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的更新通道信息结果:{}", taxNo, resultStr);
                }

            } catch (Exception e) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的企业更新企业信息失败:{}", taxNo, e);
                continue;
            }

            if (StringUtils.isEmpty(resultStr)) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的企业更新企业信息失败", taxNo);
                continue;
            }
            JSONObject resultData = JSONObject.parseObject(resultStr);
            Boolean isSuccess = resultData.getBoolean("success");
            // A missing success field would fail on unboxing. With success false the company is
            // skipped without the webhook message.
            if (!isSuccess) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的企业信息更新失败，跳过", taxNo);
                continue;
            }
            String tenantNo = companyInfo.getString("belong_tanent_no");
            String clientId = companyInfo.getString("client_id");
            String clientSecret = companyInfo.getString("client_secret");
            String encKey = companyInfo.getString("encrypt_key");
            String cityCode = companyInfo.getString("tax_city.number");
            if (StringUtils.isEmpty(cityCode)) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的eop企业城市编号为空，跳过", taxNo);
                continue;
            }
            // The city number is wrapped into a fixed pattern. Example: "44" becomes "144000000".
            cityCode = "1".concat(cityCode).concat("000000");
            // 拼接 易企融初始化字符串
            String initStr = ResManager.loadKDString("@对话机器人 乐企联用企业初始化#", "AutoConfigFormPlugin_47", "imc-bdm-formplugin")
                    .concat(tenantNo).concat("#")
                    .concat(clientId).concat("#")
                    .concat(clientSecret).concat("#")
                    .concat(encKey).concat("#")
                    .concat(taxNo).concat("#")
                    .concat(cityCode).concat("#")
                    .concat(channel.getString("leqi_conn_access_id")).concat("#")
                    .concat(channel.getString("leqi_conn_user_id"));

            // The message joins tenant, credentials, tax number, city code and both joint ids with
            // '#' after a fixed prefix. A failed post is only logged.
            JSONObject yzjParam = new JSONObject();
            yzjParam.put("content", initStr);
            try {
                HttpUtil.doPostJson(webHook, null, null, JSONObject.toJSONString(yzjParam));
            } catch (Exception e) {
                LOGGER.info("自动化配置-保存乐企联用通道信息，税号为{}的企业发送云之家通知失败，请手工操作", taxNo);
            }
            LOGGER.info("自动化配置-保存乐企联用通道信息，拉取最新的数电账号配置");
            // After each company the e-tax account configuration is pulled again and only the
            // summary is logged.
            AllEleAuthHelper.addAccountTenantInfo();
            AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(null);
            Integer totalQueryNum = dto.getTotalQueryNum();
            Integer success = dto.getSuccessNum();
            int error = totalQueryNum - success;
            String totalDescription = String.format(ResManager.loadKDString("本次更新可导入%1$s条数据，本次导入成功%2$s条，未导入%3$s条。", "AllEinvoiceAccountListPlugin_11", "imc-bdm-formplugin"), totalQueryNum, success, error);

            String description = AllEleAuthHelper.getDescription();
            if (StringUtils.isNotEmpty(dto.getFailMessage())) {
                totalDescription = totalDescription + System.lineSeparator() + dto.getFailMessage();
            }
            LOGGER.info("自动化配置-保存乐企联用通道信息，导入数量：{}, 更新结果:{}", totalDescription, description);

        }


    }

    /**
     * Returns the stored channels of one type for the tax number as a new collection. It returns
     * null when no record has such a channel.
     */
    private DynamicObjectCollection getCompanyChannels(String taxNo, String channelType) {
        QFilter filter = new QFilter("tax_no", "=", taxNo).and("channel_info.tax_channel", "=", channelType);
        List<Object> pkValues = QueryServiceHelper.queryPrimaryKeys("bdm_auto_config", filter.toArray(), null, 1);
        if (pkValues == null || pkValues.isEmpty()) {
            return null;
        }
        DynamicObject configObj = BusinessDataServiceHelper.loadSingle(pkValues.get(0), "bdm_auto_config");
        if (configObj == null || configObj.getDynamicObjectCollection("channel_info") == null || configObj.getDynamicObjectCollection("channel_info").isEmpty()) {
            return null;
        }
        DynamicObjectCollection channels = new DynamicObjectCollection();
        for (DynamicObject channel : configObj.getDynamicObjectCollection("channel_info")) {
            if (channelType.equals(channel.getString("tax_channel"))) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Every existing invoice setting for the tax number is unchecked first. A new checked one is
     * then added when address or bank data is present, so only the newest stays checked.
     */
    private void saveAddrAndAccount(String taxNo, Object addrtel, Object bankaccount) {
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck",
                new QFilter("taxno", QCP.equals, taxNo).toArray());

        if (invoiceSettings.length != 0) {
            for (DynamicObject invoiceSetting : invoiceSettings) {
                invoiceSetting.set("ischeck", "0");
            }
            SaveServiceHelper.save(invoiceSettings);
        }

        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(addrtel) || kd.bos.dataentity.utils.StringUtils.isNotBlank(bankaccount)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("invoiceaddr", addrtel);
            obj.set("openuserbank", bankaccount);
            obj.set("taxno", taxNo);
            obj.set("ischeck", "1");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }


    /**
     * 保存企业资质
     */
    private void saveEpQualification(DynamicObject orgDynamicObject, String epQualification, Date tobaccoStartDate, Date tobaccoEndDate) {
        // Only the empty string is rejected. A null qualification passes on to
        // TaxUtils.isTobaccoMark.
        if ("".equals(epQualification)) {
            throw new KDBizException(ResManager.loadKDString("请选择“企业资质”。", "EnterpriseInfoBindPlugin_4", "imc-bdm-formplugin"));
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        // The existing enterprise info for the org is reused, or a new one is created pointing at
        // the org's base record.
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if (epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", epBaseInfo.getPkValue());
        }


        // Tobacco dates are kept only for tobacco qualifications, and then a start date is
        // required.
        if (!TaxUtils.isTobaccoMark(epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            if (tobaccoStartDate == null) {
                throw new KDBizException(ResManager.loadKDString("请选择“卷烟企业启用时间”。", "EnterpriseInfoBindPlugin_5", "imc-bdm-formplugin"));
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * The type is always dim_imc_config_fpy whatever the second argument, and the key is prefixed.
     * Example: "url" is stored as dim_imc_config_fpy_url.
     */
    private DynamicObject createDynamicObject(String key, String bdmAuto, String value) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        dynamicObject.set("config_type", "dim_imc_config_fpy");
        dynamicObject.set("config_key", "dim_imc_config_fpy_" + key);
        dynamicObject.set("config_value", value);

        return dynamicObject;
    }

    /**
     * 获取安全的地址电话
     *
     * @param addTel 参数：地址电话
     * @return 地址电话
     */
    private Object getSafeAddrTel(String addTel) {
        // Blank values are rejected. Length is measured in GBK, so a character outside ASCII
        // counts more than one toward the 360 limit.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(addTel)) {
            throw new KDBizException(ResManager.loadKDString("地址电话不能为空。", "EnterpriseInfoBindPlugin_9", "imc-bdm-formplugin"));
        }

        Integer gbkLength = GBKUtils.getGBKLength(addTel);
        if (gbkLength > 360) {
            throw new KDBizException(ResManager.loadKDString("地址电话长度过长", "EnterpriseInfoBindPlugin_10", "imc-bdm-formplugin"));
        }

        return addTel;
    }

    /**
     * 获取安全的开户行及账号
     *
     * @param bankaccount 参数：开户行及账号
     * @return 开户行及账号
     */
    private Object getSafeBankAccount(String bankaccount) {
        // Same rule as the address check, with a GBK length limit of 100.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(bankaccount)) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号不能为空。", "EnterpriseInfoBindPlugin_7", "imc-bdm-formplugin"));
        }

        Integer gbkLength = GBKUtils.getGBKLength(bankaccount);
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号长度过长", "EnterpriseInfoBindPlugin_8", "imc-bdm-formplugin"));
        }

        return bankaccount;
    }

    /**
     * Accepts lengths 15, 16, 17, 18 or 20 and returns the value upper-cased. Example: a
     * 19-character number is rejected.
     */
    private String getSafeTaxNo(String taxNo) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入“企业税号”。", "EnterpriseInfoBindPlugin_13", "imc-bdm-formplugin"));
        } else {
            // 企业税号15/16/17/18/20 位
            int length = taxNo.length();
            if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
                throw new KDBizException(ResManager.loadKDString("税号长度有误，请重新输入", "EnterpriseInfoBindPlugin_14", "imc-bdm-formplugin"));
            }
        }

        return taxNo.toUpperCase();
    }

    /**
     * Upserts one parameter row by type and key, then drops and reloads that type's cache so
     * readers see the new value.
     */
    private void saveBasicConfig(String configKey, String saveConfigType, String configValue) {
        QFilter filter = new QFilter("config_type", "=", saveConfigType).and("config_key", "=", configKey);
        DynamicObject config = BusinessDataServiceHelper.loadSingle("invsm_param_configuration", "config_type, config_key, config_value, configdescription", filter.toArray());
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            config.set("config_type", saveConfigType);
            config.set("config_key", configKey);
        }
        config.set("config_value", configValue);
        SaveServiceHelper.saveOperate("invsm_param_configuration", new DynamicObject[]{config});
        ImcConfigUtil.removeCache(saveConfigType);
        ImcConfigUtil.getValue(saveConfigType);
    }

    /**
     * Upserts the three switch rows in one saveOperate. Booleans are stored as "1" or "0", and
     * host_address is stored as it stands.
     */
    private void batchSaveBasicConfig() {
        QFilter filter = new QFilter("config_type", "=", configType).and("config_key", "in", config_keys);
        DynamicObject[] configs = BusinessDataServiceHelper.load("invsm_param_configuration", "config_type, config_key, config_value, configdescription", filter.toArray());
        Map<String, DynamicObject> configMap = new HashMap<>(3);
        if (configs != null) {
            for (DynamicObject config : configs) {
                if (config == null) {
                    continue;
                }
                configMap.put(config.getString("config_key"), config);
            }
        }
        List<DynamicObject> configObjs = new ArrayList<>(3);

        if (configMap.get("is_pro_env") != null) {
            configMap.get("is_pro_env").set("config_value", (boolean) getModel().getValue("is_pro_env") ? "1" : "0");
            configObjs.add(configMap.get("is_pro_env"));
        } else {
            DynamicObject configObj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");

            configObj.set("config_value", (boolean) getModel().getValue("is_pro_env") ? "1" : "0");
            configObj.set("config_type", configType);
            configObj.set("config_key", config_keys[0]);
            configObjs.add(configObj);
        }
        if (configMap.get("enable_host") != null) {
            configMap.get("enable_host").set("config_value", (boolean) getModel().getValue("enable_host") ? "1" : "0");
            configObjs.add(configMap.get("enable_host"));
        } else {
            DynamicObject configObj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");

            configObj.set("config_value", (boolean) getModel().getValue("enable_host") ? "1" : "0");
            configObj.set("config_type", configType);
            configObj.set("config_key", config_keys[1]);
            configObjs.add(configObj);
        }
        if (configMap.get("host_address") != null) {
            configMap.get("host_address").set("config_value", getModel().getValue("host_address"));
            configObjs.add(configMap.get("host_address"));
        } else {
            DynamicObject configObj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");

            configObj.set("config_value", getModel().getValue("host_address"));
            configObj.set("config_type", configType);
            configObj.set("config_key", config_keys[2]);
            configObjs.add(configObj);
        }
        SaveServiceHelper.saveOperate("invsm_param_configuration", configObjs.toArray(new DynamicObject[0]));
        // The cache is dropped so getBasicConfig, which reads through ImcConfigUtil, sees the new
        // switch values.
        ImcConfigUtil.removeCache(configType);

    }

    /**
     * Reads the stored value straight from the entity, bypassing the cache. It returns null for a
     * blank key or a missing row.
     */
    private String getConfigValue(String configKey) {
        if (StringUtils.isEmpty(configKey)) {
            return null;
        }
        QFilter filter = new QFilter("config_type", "=", configType).and("config_key", "=", configKey);
        DynamicObject configObj = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value", filter.toArray());
        if (configObj == null) {
            return null;
        }
        return configObj.getString("config_value");
    }

    /**
     * 获取配置信息
     */
    private JSONObject getBasicConfig() {
        // Reads the three switches through the ImcConfigUtil cache and returns them under proEnv,
        // enableHost and hostAddress.
        JSONObject configJSON = new JSONObject();
        String proEnv = ImcConfigUtil.getValue(configType, "is_pro_env");
        String enableHost = ImcConfigUtil.getValue(configType, "enable_host");
        String hostAddress = ImcConfigUtil.getValue(configType, "host_address");
        configJSON.put("proEnv", proEnv);
        configJSON.put("enableHost", enableHost);
        configJSON.put("hostAddress", hostAddress);
        return configJSON;
    }

}
