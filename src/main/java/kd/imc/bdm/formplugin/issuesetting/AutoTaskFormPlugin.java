/*
 * Drives the auto-task settings form: it gives new records a generated number and the current org,
 * and keeps the dependent fields in step with the chosen data type and task type. The data type
 * decides which task types are offered. The task type then decides the time-period options and
 * caption, the query-time and invoice-type options, and which of those two fields are mandatory.
 * afterBindData and propertyChanged both use the same private builders, so a loaded record and a
 * live edit get the same dropdowns. Choosing enterprises opens a list page with the current
 * entries preselected; tax numbers not found in enterprise base info are held in the page cache
 * and put back at the top of the entry grid when the page returns.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @Description 自动任务配置
 */
public class AutoTaskFormPlugin extends AbstractFormPlugin {

    /**
     * Serves as the click-listener key and as the toolbar item key that itemClick matches.
     */
    private static final String BUTTON_CHOOSEEP = "chooseep";

    /**
     * Page-cache key for a JSON object mapping tax number to name. It holds the entry rows whose
     * tax number had no match in bdm_enterprise_baseinfo. itemClick writes it, closedCallBack
     * reads it, and it is only removed at the start of the next click.
     */
    private static final String ADD_EP_INFO = "userAddEps";

    @Override
    public void afterCreateNewData(EventObject e) {
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isBlank(number)) {
            // The number is imcTask, then the 14-digit yyyyMMddHHmmss stamp of now, an underscore
            // and a RandomString suffix. The stamp alone is the same for two forms opened in the
            // same second, so the suffix keeps those numbers apart.
            number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + RandomString.nextString(5, true, false);
            this.getModel().setValue("number", number);
        }
        //增加默认管理单位
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        // Only a record with no creating org gets defaults: createorg and org both take the
        // current request's org id. srccreateorg is set only when the entity has that field, so
        // the same plugin works on entities without it.
        if (null == org) {
            getModel().setValue("createorg", RequestContext.get().getOrgId());
            if(DynamicObjectUtil.checkDynamicObjectHasField(getModel().getDataEntity(),"srccreateorg")){
                getModel().setValue("srccreateorg", RequestContext.get().getOrgId());
            }
            getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");
        // Repeats the numbering of afterCreateNewData, so a record that is bound with a blank
        // number still gets one.
        if (StringUtils.isBlank(number)) {
            number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + RandomString.nextString(5, true, false);
            this.getModel().setValue("number", number);
        }

        // The data type is handled before type is read below, because setTypeDropDownMapByDataType
        // may replace type with a default or with the first allowed option. Reading type first
        // would build the other dropdowns for an outdated value.
        String dataType = (String) this.getView().getModel().getValue("datatype");
        if (StringUtils.isNotBlank(dataType)) {
            //设置任务类型下拉列表
            setTypeDropDownMapByDataType(dataType);
        }

        String type = (String) this.getView().getModel().getValue("type");
        if (StringUtils.isNotBlank(type)) {
            LinkedHashMap<String, String> map = getDropDownMap(type);
            ViewUtil.setDropDownViewData(this, "timeperiod", map);

            //设置发票类型下拉列表
            setInvoiceTypeDropDownByTaskType(type);
            // The mandatory flags are reset on every bind. Type 4 makes invoice type and query
            // time both required, and any other type clears both. Type 7 then makes invoice type
            // required again, while query time stays optional on this path.
            MulComboEdit querytime = getControl("querytime");
            MulComboEdit invoicetype = getControl("invoicetype");
            //任务类型为4时，发票类型和查询时间必填
            if ("4".equals(type)) {
                invoicetype.setMustInput(true);
                querytime.setMustInput(true);
            } else {
                invoicetype.setMustInput(false);
                querytime.setMustInput(false);
            }
            //任务类型为7时，发票类型必填
            if ("7".equals(type)) {
                invoicetype.setMustInput(true);

            }
            // For any type other than 4 and 7 this map is empty, which leaves the query-time
            // dropdown with no options.
            LinkedHashMap<String, String> queryTimeMap = getQueryTimeDropDownMap(type);
            ViewUtil.setDropDownViewData(this, "querytime", queryTimeMap);
        }
        // Runs even when type is blank; the caption then follows the data type alone.
        setDescriptionByType(type);

        String submitStatus = (String) this.getView().getModel().getValue("submitstatus");
        if (StringUtils.isNotBlank(submitStatus)) {
            // submitstatus is matched with a substring test for 1, so any selection string that
            // contains that character shows confirmstatus and any other value hides it. A blank
            // value leaves the visibility as it was.
            this.getView().setVisible(submitStatus.contains("1"), new String[]{"confirmstatus"});
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners(BUTTON_CHOOSEEP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BUTTON_CHOOSEEP:
                // 已开启全部税号自动确认时无需选择企业
                Boolean allConfirm = (Boolean)this.getModel().getValue("allconfirm");
                // A null allconfirm counts as off. When it is on, the picker is skipped and the
                // entry grid is left untouched.
                if (null != allConfirm && allConfirm) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前已开启发票云已配置的税号自动确认，无需重复配置。",
                            "AutoTaskFormPlugin_0", "imc-bdm-formplugin",
                            new Object[0]),
                        5000);
                    return;
                }
                DynamicObjectCollection items = this.getModel().getEntryEntity("items");
                // 分录中已有的税号和名称
                LinkedHashMap<String, String> taxNoMap = new LinkedHashMap<>();
                // Keys are the tax numbers as typed, blank or null ones included. A repeated tax
                // number keeps only the name from its last row.
                for (DynamicObject item : items) {
                    taxNoMap.put(item.getString("confirmtaxno"), item.getString("confirmname"));
                }

                // Only non-blank tax numbers are looked up, so blank ones never match and stay
                // among the cached leftovers.
                Set<String> taxNos = items.stream().map(o -> o.getString("confirmtaxno")).filter(o -> StringUtils.isNotBlank(o))
                        .collect(Collectors.toSet());
                // 默认选中的企业
                DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id,number", new QFilter("number", "in", taxNos).toArray());
                Set<String> dbTaxNo = Arrays.stream(eps).map(o -> o.getString("number")).collect(Collectors.toSet());
                // After the removal, taxNoMap holds just the rows that are not known enterprises.
                // Example: entries A, B and C where only B exists leave A and C to be cached, and
                // B's id is preselected.
                for (String s : dbTaxNo) {
                    taxNoMap.remove(s);
                }

                // The ids of the matched enterprises become the preselected rows of the list page.
                // The null filter places no restriction on bdm_allocated_enterprise.
                Object[] epPkArray = Arrays.stream(eps).map(o -> o.getLong("id")).toArray();
                QFilter qFilter = null;
                // The old cache entry is removed first, so leftovers from an earlier opening
                // cannot be re-added when this round has none.
                this.getPageCache().remove(ADD_EP_INFO);
                if (taxNoMap.size() > 0) {
                    this.getPageCache().put(ADD_EP_INFO, JSONObject.toJSONString(taxNoMap));
                }

                //弹出界面
                ViewUtil.openListPage(this, qFilter, "bdm_allocated_enterprise", "showallocatedenterprise",
                        true, true, epPkArray, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //如果存在返回信息
        if (null != closedCallBackEvent.getReturnData()) {
            //将返回信息转为选中的企业集合
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // The callback id is not checked: any non-null return data is cast to a
            // ListSelectedRowCollection.
            Object[] pks = selectedRows.getPrimaryKeyValues();
            DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "number,name", new QFilter("id", "in", pks).toArray());
            //清空列表
            this.getModel().deleteEntryData("items");
            // The grid is rebuilt from scratch, with cached leftover tax numbers first and the
            // selected enterprises after them. Rows typed by hand that are not in enterprise base
            // info therefore survive a reselection.
            String epStr = getPageCache().get(ADD_EP_INFO);
            int addNum = 0;
            if (StringUtils.isNotBlank(epStr)) {
                //追加不在企业信息中的税号
                LinkedHashMap<String, String> map = JSONObject.parseObject(epStr, LinkedHashMap.class);
                // addNum offsets the enterprise rows. With 2 cached entries and 3 selected
                // enterprises, rows 0 and 1 hold the cached pairs and rows 2 to 4 hold the
                // enterprises.
                addNum = map.size();
                this.getModel().batchCreateNewEntryRow("items", map.size());
                int i = 0;
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    this.getModel().setValue("confirmtaxno", key, i);
                    this.getModel().setValue("confirmname", value, i);
                    i++;
                }
            }

            // This second batch is appended after the cached rows, so its indexes start at addNum
            // rather than 0.
            this.getModel().batchCreateNewEntryRow("items", eps.length);
            for (int i = 0; i < eps.length; i++) {
                DynamicObject ep = eps[i];
                this.getModel().setValue("confirmname", ep.getString("name"), i + addNum);
                this.getModel().setValue("confirmtaxno", ep.getString("number"), i + addNum);
            }

        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change-set entry is read, so a change that affects several rows at once
        // is handled by its first row alone.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "type":
                //根据任务类型设置时间段下拉列表
                LinkedHashMap<String, String> map = getDropDownMap(newValue);
                ViewUtil.setDropDownViewData(this, "timeperiod", map);
                // The chosen time period is cleared because option codes change meaning by type.
                // For example, code 7 means last 24 hours under type 2 but last day under type 5.
                this.getModel().setValue("timeperiod", null);
                MulComboEdit querytime = getControl("querytime");
                MulComboEdit invoicetype = getControl("invoicetype");
                // 任务类型为4时，发票类型和查询时间设置为必录
                if ("4".equals(newValue)) {
                    invoicetype.setMustInput(true);
                    querytime.setMustInput(true);
                } else {
                    invoicetype.setMustInput(false);
                    querytime.setMustInput(false);
                }

                //设置发票类型下拉列表
                setInvoiceTypeDropDownByTaskType(newValue,true);
                setDescriptionByType(newValue);
                //任务类型为7时，发票类型和查询时间设置为必录
                if ("7".equals(newValue)) {
                    // Type 7 makes both fields required again after the else branch above cleared
                    // them. Unlike afterBindData, query time is required here as well.
                    invoicetype.setMustInput(true);
                    querytime.setMustInput(true);
                }
                // Query time is cleared, and invoice type was cleared through the true flag above,
                // because both option lists have just been replaced and the old picks may no
                // longer exist.
                LinkedHashMap<String, String> queryTimeMap = getQueryTimeDropDownMap(newValue);
                ViewUtil.setDropDownViewData(this, "querytime", queryTimeMap);
                this.getModel().setValue("querytime", null);
                break;
            case "querytime":
                //查询时间包含"每天"时，不可再选择其他
                String queryTimeVal = (String) newValue;
                // The value is a comma-separated multi-select string, and all is found by a
                // substring test. Example: ,5,all, splits into an empty token, 5 and all, which
                // counts 2 non-blank tokens, so the value is reset to ,all, alone. A bare ,all,
                // counts 1 and is kept.
                if (StringUtils.isNotBlank(queryTimeVal) && queryTimeVal.contains("all")) {
                    long selectedCount = Arrays.stream(queryTimeVal.split(",")).filter(StringUtils::isNotBlank).count();
                    if (selectedCount > 1) {
                        this.getModel().setValue("querytime", ",all,");
                        this.getView().showTipNotification(
                                ResManager.loadKDString("每天已包含其他查询时间", "AutoTaskFormPlugin_120", "imc-bdm-formplugin",
                                        new Object[0]), 3000);
                    }
                }
                break;
            case "datatype":
                //设置任务类型下拉列表
                setTypeDropDownMapByDataType(newValue);
                break;
            case "submitstatus":
                // Reads the model's current value rather than newValue and applies the same
                // visibility rule as afterBindData.
                String submitStatus = (String) this.getView().getModel().getValue("submitstatus");
                if (StringUtils.isNotBlank(submitStatus)) {
                    this.getView().setVisible(submitStatus.contains("1"), new String[]{"confirmstatus"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据任务类型设置时间类型的提示
     * @param type
     */
    private void setDescriptionByType(Object type) {
        String timePeriodTitle;
        // Data type 2 gives the invoice-date caption and anything else gives entry date. Type 6
        // then overrides both with creation date, whatever the data type.
        if("2".equals(this.getModel().getValue("datatype"))) {
            timePeriodTitle = ResManager.loadKDString("开票日期", "AutoTaskFormPlugin_12",
                    "imc-bdm-formplugin", new Object[0]);
        } else {
            timePeriodTitle = ResManager.loadKDString("录入日期", "AutoTaskFormPlugin_13",
                    "imc-bdm-formplugin", new Object[0]);
        }

        //任务类型为6时按创建日期
        if("6".equals(type)) {
            timePeriodTitle = ResManager.loadKDString("创建日期", "AutoTaskFormPlugin_94",
                    "imc-bdm-formplugin", new Object[0]);
        }
        //根据提示更新下拉列表控件的名称
        ComboEdit timePeriodControl = this.getView().getControl("timeperiod");
        // This overwrites the caption set by setTypeDropDownMapByDataType, which does not check
        // for type 6. afterBindData calls this method afterwards, so on bind the type-6 caption
        // wins.
        timePeriodControl.setCaption(new LocaleString(timePeriodTitle));
    }

    /**
     * 根据任务类型设置时间段下拉列表
     * @param newValue
     * @return
     */
    private LinkedHashMap<String, String> getDropDownMap(Object newValue) {
        // Each entry maps a localized caption to its option code, and LinkedHashMap keeps the
        // display order. Codes are reused with different meanings per type: 0 is last month under
        // type 3 but last one month under type 7.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if ("2".equals(newValue)) {
            map.put(ResManager.loadKDString(
                    "最近24小时", "AutoTaskFormPlugin_1",
                    "imc-bdm-formplugin", new Object[0]), "7");
            map.put(ResManager.loadKDString(
                    "最近48小时", "AutoTaskFormPlugin_2",
                    "imc-bdm-formplugin", new Object[0]), "8");
            map.put(ResManager.loadKDString(
                    "最近72小时", "AutoTaskFormPlugin_3",
                    "imc-bdm-formplugin", new Object[0]), "9");

        } else if ("3".equals(newValue)) {
            map.put(ResManager.loadKDString(
                    "上月", "AutoTaskFormPlugin_17",
                    "imc-bdm-formplugin", new Object[0]), "0");
        } else if ("5".equals(newValue)) {
            map.put(ResManager.loadKDString(
                    "最近一天", "AutoTaskFormPlugin_29",
                    "imc-bdm-formplugin", new Object[0]), "7");
            map.put(ResManager.loadKDString(
                    "最近三天", "AutoTaskFormPlugin_16",
                    "imc-bdm-formplugin", new Object[0]), "9");
            map.put(ResManager.loadKDString(
                    "最近七天", "AutoTaskFormPlugin_28",
                    "imc-bdm-formplugin", new Object[0]), "10");
        } else if ("4".equals(newValue)) {
            map.put(ResManager.loadKDString(
                    "当月", "AutoTaskFormPlugin_31",
                    "imc-bdm-formplugin", new Object[0]), "1");
            map.put(ResManager.loadKDString(
                    "上月", "AutoTaskFormPlugin_17",
                    "imc-bdm-formplugin", new Object[0]), "0");
            map.put(ResManager.loadKDString(
                    "最近两个月", "AutoTaskFormPlugin_30",
                    "imc-bdm-formplugin", new Object[0]), "2");
            map.put(ResManager.loadKDString(
                    "最近三个月", "AutoTaskFormPlugin_5",
                    "imc-bdm-formplugin", new Object[0]), "3");
            map.put(ResManager.loadKDString(
                    "最近半年", "AutoTaskFormPlugin_6",
                    "imc-bdm-formplugin", new Object[0]), "4");
        } else if ("7".equals(newValue)) {
            map.put(ResManager.loadKDString(
                    "最近一个月", "AutoTaskFormPlugin_4",
                    "imc-bdm-formplugin", new Object[0]), "0");
            map.put(ResManager.loadKDString(
                    "最近三个月", "AutoTaskFormPlugin_5",
                    "imc-bdm-formplugin", new Object[0]), "1");
            map.put(ResManager.loadKDString(
                    "最近半年", "AutoTaskFormPlugin_6",
                    "imc-bdm-formplugin", new Object[0]), "2");
        } else {
            // This fallback covers every other type, blank and null included.
            map.put(ResManager.loadKDString(
                    "最近一个月", "AutoTaskFormPlugin_4",
                    "imc-bdm-formplugin", new Object[0]), "0");
            map.put(ResManager.loadKDString(
                    "最近三个月", "AutoTaskFormPlugin_5",
                    "imc-bdm-formplugin", new Object[0]), "1");
            map.put(ResManager.loadKDString(
                    "最近半年", "AutoTaskFormPlugin_6",
                    "imc-bdm-formplugin", new Object[0]), "2");
            map.put(ResManager.loadKDString(
                    "最近三天", "AutoTaskFormPlugin_16",
                    "imc-bdm-formplugin", new Object[0]), "3");
        }
        return map;
    }

    /**
     * 根据任务类型设置查询时间选择下拉列表
     *
     * @param type 任务类型
     * @return 查询时间下拉列表
     */
    private LinkedHashMap<String, String> getQueryTimeDropDownMap(Object type) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Type 7 offers set days of the month plus all for every day, and propertyChanged makes
        // all exclusive. Type 4 offers five days. Any other type gets an empty map.
        if ("7".equals(type)) {
            map.put(ResManager.loadKDString("每月1号", "AutoTaskFormPlugin_108", "imc-bdm-formplugin", new Object[0]), "1");
            map.put(ResManager.loadKDString("每月5号", "AutoTaskFormPlugin_109", "imc-bdm-formplugin", new Object[0]), "5");
            map.put(ResManager.loadKDString("每月10号", "AutoTaskFormPlugin_110", "imc-bdm-formplugin", new Object[0]), "10");
            map.put(ResManager.loadKDString("每月15号", "AutoTaskFormPlugin_111", "imc-bdm-formplugin", new Object[0]), "15");
            map.put(ResManager.loadKDString("每月20号", "AutoTaskFormPlugin_112", "imc-bdm-formplugin", new Object[0]), "20");
            map.put(ResManager.loadKDString("每月25号", "AutoTaskFormPlugin_113", "imc-bdm-formplugin", new Object[0]), "25");
            map.put(ResManager.loadKDString("每天", "AutoTaskFormPlugin_114", "imc-bdm-formplugin", new Object[0]), "all");
        } else if ("4".equals(type)) {
            map.put(ResManager.loadKDString("5号", "AutoTaskFormPlugin_115", "imc-bdm-formplugin", new Object[0]), "5");
            map.put(ResManager.loadKDString("10号", "AutoTaskFormPlugin_116", "imc-bdm-formplugin", new Object[0]), "10");
            map.put(ResManager.loadKDString("15号", "AutoTaskFormPlugin_117", "imc-bdm-formplugin", new Object[0]), "15");
            map.put(ResManager.loadKDString("20号", "AutoTaskFormPlugin_118", "imc-bdm-formplugin", new Object[0]), "20");
            map.put(ResManager.loadKDString("26号", "AutoTaskFormPlugin_119", "imc-bdm-formplugin", new Object[0]), "26");
        }

        return map;
    }

    /**
     * 根据任务类型设置发票类型下拉选择列表
     *
     * @param type
     */
    private void setInvoiceTypeDropDownByTaskType(Object type) {
        // Keeps the current invoice-type selection; the bind path uses it so the saved value
        // survives.
        setInvoiceTypeDropDownByTaskType(type,false);
    }

    /****
     * 根据任务类型设置发票类型下拉选择列表
     * @param type 任务类型
     * @param clearValue 是否清除选择的发票类型
     **/
    private void setInvoiceTypeDropDownByTaskType(Object type, boolean clearValue) {
        // Type 7 is limited to the two xdp codes. Every other type gets those two first, followed
        // by ten more.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // 任务类型为7时只支持数电发票(普通发票)、数电发票(增值税专用发票)
        if ("7".equals(type)) {
            map.put(ResManager.loadKDString("数电发票（普通发票）",
                    "AutoTaskFormPlugin_96", "imc-bdm-formplugin",
                    new Object[0]), "10xdp");
            map.put(ResManager.loadKDString("数电发票（增值税专用发票）",
                    "AutoTaskFormPlugin_97", "imc-bdm-formplugin",
                    new Object[0]), "08xdp");
        }else {
            map.put(ResManager.loadKDString("数电发票（普通发票）",
                    "AutoTaskFormPlugin_96", "imc-bdm-formplugin",
                    new Object[0]), "10xdp");
            map.put(ResManager.loadKDString("数电发票（增值税专用发票）",
                    "AutoTaskFormPlugin_97", "imc-bdm-formplugin",
                    new Object[0]), "08xdp");
            map.put(ResManager.loadKDString("电子普通发票",
                    "AutoTaskFormPlugin_98", "imc-bdm-formplugin",
                    new Object[0]), "026");
            map.put(ResManager.loadKDString("电子专用发票",
                    "AutoTaskFormPlugin_99", "imc-bdm-formplugin",
                    new Object[0]), "028");
            map.put(ResManager.loadKDString("纸质普通发票",
                    "AutoTaskFormPlugin_100", "imc-bdm-formplugin",
                    new Object[0]), "007");
            map.put(ResManager.loadKDString("纸质专用发票",
                    "AutoTaskFormPlugin_101", "imc-bdm-formplugin",
                    new Object[0]), "004");
            map.put(ResManager.loadKDString("机动车销售统一发票",
                    "AutoTaskFormPlugin_102", "imc-bdm-formplugin",
                    new Object[0]), "006");
            map.put(ResManager.loadKDString("机动车销售统一发票(数电纸票)",
                    "AutoTaskFormPlugin_103", "imc-bdm-formplugin",
                    new Object[0]), "06xdp");
            map.put(ResManager.loadKDString("机动车销售统一发票(数电电票)",
                    "AutoTaskFormPlugin_104", "imc-bdm-formplugin",
                    new Object[0]), "83xdp");
            map.put(ResManager.loadKDString("二手车销售统一发票",
                    "AutoTaskFormPlugin_105", "imc-bdm-formplugin",
                    new Object[0]), "036");
            map.put(ResManager.loadKDString("二手车销售统一发票(数电纸票)",
                    "AutoTaskFormPlugin_106", "imc-bdm-formplugin",
                    new Object[0]), "51xdp");
            map.put(ResManager.loadKDString("二手车销售统一发票(数电电票)",
                    "AutoTaskFormPlugin_107", "imc-bdm-formplugin",
                    new Object[0]), "84xdp");
        }

        //设置发票类型下拉列表的选项
        ViewUtil.setDropDownViewData(this, "invoicetype", map);
        // Only the propertyChanged path clears the value, since the old selection may include
        // codes the new list lacks.
        if(clearValue) {
            //清除发票类型列表已选择的发票类型
            this.getModel().setValue("invoicetype", null);
        }
    }

    /**
     * 根据发票数据获取类型改变任务类型下拉列表的选项
     *
     * @param newValue
     */
    private void setTypeDropDownMapByDataType(Object newValue) {
        // Rebuilds the type options from the data type, then keeps the current type if it is still
        // offered and otherwise falls back. Example: type 4, with a data type other than 2, is not
        // among 0, 1, 2, 5 and 6, so type becomes 0; type 7 under data type 2 is kept.
        Map<String, String> map = new LinkedHashMap<>();
        String currentType = (String) this.getModel().getValue("type");

        //默认值为当前任务类型
        String defaultValue = (String)this.getModel().getValue("type");

        //设置时间段下拉列表的标签
        String timePeriodTitle;

        //按照发票数据获取类型设置选择列表
        //数据类型为2时只显示自动下载发票、自动下载版式文件、自动更新发票用途状态
        if("2".equals(newValue)) {
            //未选任务类型时的默认值
            if(defaultValue == null) {
                // A null type defaults to 3 under data type 2, and to 0 in the else branch below.
                defaultValue = "3";
            }

            map.put(ResManager.loadKDString("自动下载发票",
                    "AutoTaskFormPlugin_7", "imc-bdm-formplugin",
                    new Object[0]), "3");
            map.put(ResManager.loadKDString("自动下载版式文件",
                    "AutoTaskFormPlugin_95", "imc-bdm-formplugin",
                    new Object[0]), "7");
            map.put(ResManager.loadKDString("自动更新发票用途状态",
                    "AutoTaskFormPlugin_8", "imc-bdm-formplugin",
                    new Object[0]), "4");
            timePeriodTitle = ResManager.loadKDString("开票日期", "AutoTaskFormPlugin_12",
                    "imc-bdm-formplugin", new Object[0]);
        } else {
            //未选任务类型时的默认值
            if(defaultValue == null) {
                defaultValue = "0";
            }
            map.put(ResManager.loadKDString("红字确认单自动红冲",
                    "AutoTaskFormPlugin_9", "imc-bdm-formplugin",
                    new Object[0]), "0");
            map.put(ResManager.loadKDString("红字确认单状态自动更新",
                    "AutoTaskFormPlugin_10", "imc-bdm-formplugin",
                    new Object[0]), "1");
            map.put(ResManager.loadKDString("红字确认单自动确认",
                    "AutoTaskFormPlugin_11", "imc-bdm-formplugin",
                    new Object[0]), "2");
            map.put(ResManager.loadKDString("自动下载红字确认单",
                    "AutoTaskFormPlugin_27", "imc-bdm-formplugin",
                    new Object[0]), "5");
            map.put(ResManager.loadKDString("红字确认单自动录入",
                    "AutoTaskFormPlugin_91", "imc-bdm-formplugin",
                    new Object[0]), "6");
            timePeriodTitle = ResManager.loadKDString("录入日期", "AutoTaskFormPlugin_13",
                    "imc-bdm-formplugin", new Object[0]);
        }

        //当前任务类型不在新选项中时取默认值
        if (!map.containsValue(defaultValue)) {
            // This also covers an empty-string type, which passes the null checks but matches no
            // option, so it becomes the first option, 3 or 0. Both branches fill the map, so
            // next() always finds a value.
            defaultValue = map.values().iterator().next();
        }
        //设置任务类型的下拉列表
        ViewUtil.setDropDownViewData(this, "type", map);
        //设置默认值
        this.getModel().setValue("type", defaultValue);
        //根据提示更新下拉列表控件的名称
        ComboEdit timePeriodControl = this.getView().getControl("timeperiod");
        // Sets the caption from the data type alone; the type-6 caption comes only from
        // setDescriptionByType.
        timePeriodControl.setCaption(new LocaleString(timePeriodTitle));
    }

}
