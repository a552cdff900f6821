/*
 * Drives the edit form for a static QR code setting. It fills the tax subject and tax number from
 * the chosen organization, and lets the user pick extension fields in a dialog that writes rows
 * into static_qrcode_set_entry. It also keeps goods, tax code, tax rate and preferential policy
 * consistent on each row of static_qrcode_issue_entry. Field edits go through propertyChanged to
 * per-field handlers, whose own setValue calls fire propertyChanged again; setGoodsCode marks its
 * row in the page cache so those handlers skip it while goods data is copied. On save,
 * beforeDoOperation checks header values, field key uniqueness and that no other setting uses the
 * same organization and tax number.
 */
package kd.imc.bdm.formplugin.staticqrcode;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @Description: 静态二维码配置数据维护编辑界面插件
 * @ClassName BdmStaticQrCodeSettingFormPlugin
 */
public class BdmStaticQrCodeSettingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(BdmStaticQrCodeSettingFormPlugin.class);
    /**
     * Prefix of a page cache key; the row index is appended, so row 0 uses DOES_NOT_CHANGE0. While
     * that key holds a value, propertyChanged ignores every change reported for that row.
     */
    private static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";
    
    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The plugin itself handles F7 events for org and goodscode and clicks on fieldname, so
        // these keys must match the cases in afterF7Select and click.
        super.registerListener(e);
        // F7选择事件
        this.addBeforeAndAfterF7SelectListener("org","goodscode");
        // 文本编辑框点击事件
        this.addTextEditClickListener("fieldname");
    }

    /**
     * 文本编辑框点击事件赋值
     *
     * @param keys 参数
     */
    private void addTextEditClickListener(String... keys) {
        for (String key : keys) {
            TextEdit textEdit = getView().getControl(key);
            // Controls the view does not have are skipped instead of failing.
            if (textEdit != null) {
                textEdit.addClickListener(this);
            }
        }
    }

    /**
     * F7选择事件赋值
     *
     * @param keys 控件标识
     */
    private void addBeforeAndAfterF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            // Both before and after listeners go to the same control; a key with no matching
            // BasedataEdit is skipped.
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(this);
                basedataEdit.addAfterF7SelectListener(this);
            }
        }
    }

    /**
     * Registered for org and goodscode but adds no filter of its own to the F7 lists.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
    /**
     * 文本点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The source is always a registered control, so its key selects the branch below.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "fieldname":
                //获取基础字段标识（返回给前端使用）
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");
                // Only non-blank field keys are collected; rows with an empty key are left out of
                // the list sent to the dialog under fieldKeyList.
                List<String> fieldKeyList = dynamicObjectCollection.stream()
                        .filter(item -> StringUtils.isNotBlank(item.getString("fieldkey")))
                        .map(item -> item.getString("fieldkey")).collect(Collectors.toList());
                Map<String, Object> customParams = new HashMap<>(fieldKeyList.size());
                customParams.put("fieldKeyList", fieldKeyList);

                //打开弹框
                String tipMsg = ResManager.loadKDString("选择扩展字段弹框",
                        "BdmStaticQrCodePlugin_1",
                        "imc-bdm-formplugin", new Object[0]);
                // When the dialog closes, its result comes back through closedCallBack under the
                // action id selectFieldCallBack, which must match the check there.
                ViewUtil.openDialog(this, tipMsg,
                        customParams, "bdm_static_select_field", "selectFieldCallBack");
                break;
            default:
                break;
        }
    }

    /**
     * F7选择事件
     *
     * @param e
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            // 组织选择事件.
            case "org":
                // A row picked in the F7 list carries the primary key. When the value was typed
                // in, there is no selected row and the first input value is used instead. With
                // neither, an error is shown and the fields stay unchanged.
                ListSelectedRow listSelectedRow = e.getListSelectedRow();
                Object pkId;
                if (listSelectedRow == null) {
                    List<Object> inputValues = e.getInputValues();
                    if (inputValues == null || inputValues.size() == 0) {
                        //请在弹框中选择 "组织"对象
                        String tipMsg = ResManager.loadKDString("请在弹框中选择组织对象！",
                                "BdmStaticQrCodeSettingFormPlugin_0",
                                "imc-bdm-formplugin", new Object[0]);
                        getView().showErrorNotification(tipMsg);
                        return;
                    }
                    pkId = inputValues.get(0);
                } else {
                    pkId = listSelectedRow.getPrimaryKeyValue();
                }

                // 设置公司
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_org");
                // epinfo and taxno are overwritten only when the loaded org has a linked epinfo;
                // otherwise the previous values stay.
                if (dynamicObject != null) {
                    DynamicObject epInfoObject = dynamicObject.getDynamicObject("epinfo");
                    if (epInfoObject != null) {
                        getModel().setValue("epinfo", epInfoObject.getLong("id"));
                        getModel().setValue("taxno", epInfoObject.getString("number"));
                    }
                }
                break;
                // 商品编号
            case "goodscode":
                // Goods selection fills the selected row of the issue entry, not the header.
                setGoodsCode(e);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for new records, so an existing record keeps its stored number and tax data.
        initStaticQrCodeNumberMethod();
    }

    /**
     * 选框返回数据监听
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other dialogs returning here are ignored; only the field selection result is handled.
        String actionId = closedCallBackEvent.getActionId();
        // 判断你刚才打开的是哪个页面,标识一致才做处理
        if ("selectFieldCallBack".equals(actionId)) {
            // 取得返回的结果
            List<HashMap<String, Object>> returnList = (List<HashMap<String, Object>>) closedCallBackEvent.getReturnData();
            LOG.info("弹框返回的内容:{}", returnList);
            // A null or empty result leaves the entry untouched, so blank rows are not removed
            // either.
            if (returnList == null || returnList.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");
            if (dynamicObjectCollection != null) {
                //如果信息录入不完全,则删除未录入的行（倒序遍历，删除后不影响未遍历行的索引）
                for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {
                    DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                    String fieldKey = dynamicObject.getString("fieldkey");
                    if (StringUtils.isBlank(fieldKey)) {
                        //删除字段为空的行
                        this.getView().getModel().deleteEntryRow("static_qrcode_set_entry", i);
                    }
                }
            }
            // New rows are filled in model init mode, so the grid is redrawn explicitly with
            // updateView once endInit has run.
            getModel().beginInit();
            for (int i = 0; i < returnList.size(); i++) {
                HashMap<String, Object> returnMap = returnList.get(i);
                initStaticQrCodeFieldEntryMethod(returnMap);
            }
            getModel().endInit();
            // Locking has to come after the refresh so that the new rows exist in the view.
            this.getView().updateView("static_qrcode_set_entry");
            // 字段设置为只读
            setFieldEnableMethod();
        }
    }

    /**
     * 字段设置为只读
     */
    private void setFieldEnableMethod() {
        // Every row is locked, including rows added by earlier dialog results.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");
        if (dynamicObjectCollection != null) {
            for (int row = 0; row < dynamicObjectCollection.size(); row++) {
                this.getView().setEnable(Boolean.FALSE, row, "fieldkey");
                this.getView().setEnable(Boolean.FALSE, row, "fieldtype");
                this.getView().setEnable(Boolean.FALSE, row, "fieldvalue");
            }
        }
    }

    /**
     * 字段动态赋值行
     *
     * @param returnMap
     */
    private void initStaticQrCodeFieldEntryMethod(HashMap<String, Object> returnMap) {
        // Maps dialog keys to entry fields, for example fieldName to fieldname and required to
        // fieldrequired; a key missing from the map writes null into that field.
        int row = this.getView().getModel().createNewEntryRow("static_qrcode_set_entry");
        this.getModel().setValue("fieldname", returnMap.get("fieldName"), row);
        this.getModel().setValue("fieldkey", returnMap.get("fieldKey"), row);
        this.getModel().setValue("fieldrequired", returnMap.get("required"), row);
        this.getModel().setValue("fieldtype", returnMap.get("fieldType"), row);
        this.getModel().setValue("helptext", returnMap.get("helpText"), row);
        this.getModel().setValue("bizcontrol", returnMap.get("bizControl"), row);
        this.getModel().setValue("fieldvalue", returnMap.get("fieldValue"), row);
    }

    /**
     * 初始化编号
     */
    private void initStaticQrCodeNumberMethod() {
        // 生成编号取当前时间戳
        this.getView().getModel().setValue("number", System.currentTimeMillis());
        // 编号只读
        this.getView().setEnable(Boolean.FALSE, "number");
        // The phone input starts hidden; afterBindData and propertyChanged show it only when
        // phone_visable is checked.
        this.getView().setVisible(Boolean.FALSE, "phone_input");
        // The org value of the new record is used; the object from TaxUtils is read by dotted
        // paths such as epinfo.id, unlike the nested epinfo object read in afterF7Select.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
        DynamicObject epInfoObject = TaxUtils.getEpInfoByOrg(orgId);
        if (epInfoObject != null) {
            // 纳税主体
            getModel().setValue("epinfo", epInfoObject.getLong("epinfo.id"));
            // 税号
            getModel().setValue("taxno", epInfoObject.getString("epinfo.number"));
        }
    }

    /**
     * 设置优惠政策适用类型
     * @param privilegeFlag
     * @param editIndex
     */
    private void setPrivilegeType(String privilegeFlag, int editIndex) {

        // Flag 1 means a preferential policy applies, so the type becomes editable on that row and
        // no value is set.
        if ("1".equals(privilegeFlag)) {
            getView().setEnable(true, editIndex, "privilegetype");
        } else {
            // 设置优惠政策适用类型 0%
            String taxRate = (String)getModel().getValue("taxrate");
            // A rate such as 0.00 also compares equal to zero, so it gets the normal zero-rate
            // label; a non-numeric rate string makes new BigDecimal throw NumberFormatException.
            if (StringUtils.isNotBlank(taxRate) && BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
                String tipMsg = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0",
                        "imc-bdm-formplugin", new Object[0]);
                getModel().setValue("privilegetype", tipMsg, editIndex);
            } else {
                getModel().setValue("privilegetype", "", editIndex);
            }
            getView().setEnable(false, editIndex, "privilegetype");
        }
    }

    /**
     * Derives the row tax rate from a policy type text and returns true only for simplified-levy
     * types. Exempt and non-taxable types set the rate to 0 and return false; other texts change
     * nothing.
     */
    private boolean setTaxRateValueByPrivilegeType(String privilegeValue, int editIndex) {
        // 简易征收
        String tipMsg = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3",
                "imc-bdm-formplugin", new Object[0]);
        // 简易征收减按
        String tipMsg2 = ResManager.loadKDString("简易征收减按", "GoodsEditPlugin_4",
                "imc-bdm-formplugin", new Object[0]);
        // 按
        String tipMsg3 = ResManager.loadKDString("按", "GoodsEditPlugin_5",
                "imc-bdm-formplugin", new Object[0]);
        // %简易征收
        String tipMsg4 = ResManager.loadKDString("%简易征收", "GoodsEditPlugin_6",
                "imc-bdm-formplugin", new Object[0]);
        // Simplified-levy types: the reduced form maps to 1.5, any other has its prefix and suffix
        // stripped. For example, the text for "按3%简易征收" becomes "3". The rate is written only if
        // what remains is a number.
        if (privilegeValue.contains(tipMsg)){
            // 给优惠政策类型赋值
            getModel().setValue("privilegetype", privilegeValue, editIndex);
            // 给税率赋值
            if (privilegeValue.contains(tipMsg2)){
                privilegeValue="1.5";
            }else{
                privilegeValue=privilegeValue.replace(tipMsg3,"");
                privilegeValue=privilegeValue.replace(tipMsg4,"");
            }
            // 判断是否为数字
            if (BigDecimalUtil.isNumber(privilegeValue)){
                // Dividing by 100 always gives a terminating decimal, so divide without a scale
                // does not throw: "3" gives 0.03 and "1.5" gives 0.015.
                String rateValue = new BigDecimal(privilegeValue).divide(new BigDecimal("100")).toPlainString();
                getModel().setValue("taxrate", rateValue, editIndex);
            }
            return true;
        }else {
            // 如果是免税或者不征税，给税率赋值为0
            // 免税
            String tipMsg5 = ResManager.loadKDString("免税", "GoodsEditPlugin_1",
                    "imc-bdm-formplugin", new Object[0]);

            //不征税
            String tipMsg6 = ResManager.loadKDString("不征税", "GoodsEditPlugin_2",
                    "imc-bdm-formplugin", new Object[0]);

            // Exact matches only; a text that merely contains these words leaves the rate
            // unchanged.
            if (tipMsg5.equals(privilegeValue) || tipMsg6.equals(privilegeValue)){
                getModel().setValue("taxrate", "0", editIndex);
            }
        }
        return false;
    }

    /**
     * 商品信息赋值
     *
     * @param event
     */
    private void setGoodsCode(AfterF7SelectEvent event) {
        // Needs a selected row in the issue entry. With none, nothing is filled, even though the
        // F7 value was already set.
        EntryGrid grid = this.getControl("static_qrcode_issue_entry");
        //选中的行索引
        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            //未选中行则不处理
            return;
        }
        // Only the first selected row is filled when several rows are selected.
        int selectRow = grid.getSelectRows()[0];
        // Picking more than one goods item in the F7 list aborts with a business exception.
        if (event.getListSelectedRowCollection().size() > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条内容。",
                    "BdmStaticQrCodeSettingFormPlugin_10", "imc-bdm-formplugin", new Object[0]));
        }
        DynamicObject goodsInfo = (DynamicObject) getView().getModel().getValue("goodscode", selectRow);
        if (goodsInfo == null) {
            return;
        }
        // The tax code is checked before the cache flag is set, so this exception leaves no flag
        // behind.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCodeById(DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("taxcode")));
        if (null == taxClassCode) {
            throw new KDBizException(ResManager.loadKDString("税收分类编码为汇总项或不存在。",
                    "BdmStaticQrCodeSettingFormPlugin_11", "imc-bdm-formplugin", new Object[0]));
        }
        // Marks the row so propertyChanged skips it. Otherwise setting taxcode would reset
        // privilegeflag and privilegetype, and setting taxrate could overwrite the privilegetype
        // just copied from the goods.
        getPageCache().put(DOES_NOT_CHANGE + selectRow, "1");
        try {
            // The values come from the goods record, and the grid row is refreshed once before the
            // price is worked out.
            getView().getModel().setValue("privilegeflag", goodsInfo.getString("privilegeflag"), selectRow);
            getView().getModel().setValue("privilegetype", goodsInfo.getString("privilegetype"), selectRow);
            getView().getModel().setValue("goodsname", goodsInfo.getString("name"), selectRow);
            getView().getModel().setValue("specification", goodsInfo.getString("specifications"), selectRow);
            getView().getModel().setValue("unit", goodsInfo.getString("unit"), selectRow);
            getView().getModel().setValue("taxcode", taxClassCode.get("id"), selectRow);
            getView().getModel().setValue("taxrate", goodsInfo.getString("taxrate"), selectRow);
            getView().updateView("static_qrcode_issue_entry", selectRow);
            //税额处理
            String isInclusive = goodsInfo.getString("isinclusive");
            // The unit price is set only when compareZero reports false for the goods price;
            // otherwise taxunitprice keeps its current value.
            boolean isZero = BigDecimalUtil.compareZero(goodsInfo.getBigDecimal("price"));
            if (!isZero) {
                if ("1".equals(isInclusive)) {
                    getView().getModel().setValue("taxunitprice", goodsInfo.get("price"), selectRow);
                } else {
                    // tax=price*taxrate taxunitprice=price+tax
                    BigDecimal taxunitPrice = goodsInfo.getBigDecimal("price").multiply(goodsInfo.getBigDecimal("taxrate")).add(goodsInfo.getBigDecimal("price"));
                    getView().getModel().setValue("taxunitprice", taxunitPrice, selectRow);
                }
            }
        } catch (Exception exception) {
            // Any failure while copying is logged and shown as a notification instead of
            // propagating; values set before the failure stay on the row.
            LOG.error("商品信息赋值异常", exception);
            getView().showErrorNotification(ResManager.loadKDString("商品信息赋值异常。",
                    "BdmStaticQrCodeSettingFormPlugin_13", "imc-bdm-formplugin", new Object[0]));
        } finally {
            // Runs on success and on failure, so later manual edits of the row fire the linked
            // handlers again.
            getPageCache().remove(DOES_NOT_CHANGE + selectRow);
        }
    }

    /**
     * 字段值变更联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is looked at, and its row index is used for both the
        // cache check and the handlers.
        String key = e.getProperty().getName();
        int editIndex = e.getChangeSet()[0].getRowIndex();
        // Changes on a row that setGoodsCode is currently filling are ignored.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(getPageCache().get(DOES_NOT_CHANGE + editIndex))) {
            return;
        }
        if ("phone_visable".equals(key)) {
            Boolean phoneVisible = (Boolean) getModel().getValue("phone_visable");
            // When unchecked, the input is hidden and also set to false, the value of the flag.
            if (phoneVisible) {
                getView().setVisible(Boolean.TRUE, new String[]{"phone_input"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"phone_input"});
                getModel().setValue("phone_input", phoneVisible);
            }
        } else if ("email_visable".equals(key)) {
            Boolean emailVisible = (Boolean) getModel().getValue("email_visable");
            if (emailVisible) {
                getView().setVisible(Boolean.TRUE, new String[]{"email_input"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"email_input"});
                getModel().setValue("email_input", emailVisible);
            }
        }
        // 当税收分类代码发生变更时
        else if ("taxcode".equals(key)) {
            // Handlers write back to the same row, which fires propertyChanged again for the
            // fields they set.
            handleTaxCodeChange(e, editIndex);
        } else if ("privilegeflag".equals(key)) {
            handlePrivilegeFlagChange(e, editIndex);
        } else if ("taxrate".equals(key)) {
            handleTaxRateChange(e, editIndex);
        } else if ("privilegetype".equals(key)) {
            handlePrivilegeTypeChange(e, editIndex);
        }
    }

    /**
     * 添加保存校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the save operation is checked; a thrown KDBizException stops the save and shows its
        // message.
        if ("save".equals(operate.getOperateKey())) {
            // 税号
            String taxNo = (String) getModel().getValue("taxno");
            // 组织对象
            DynamicObject orgObject = (DynamicObject) getModel().getValue("org");
            // 纳税主体对象
            DynamicObject epInfoObject = (DynamicObject) getModel().getValue("epinfo");
            // 校验组织、纳税主体、税号
            if (orgObject == null || epInfoObject == null || StringUtils.isBlank(taxNo)) {
                throw new KDBizException(ResManager.loadKDString("组织、企业对象或税号不能为空。",
                        "BdmStaticQrCodeSettingFormPlugin_1", "imc-bdm-formplugin", new Object[0]));
            }
            // 校验配置异常处理指引的长度
            Object guidence = getModel().getValue("guidence");
            // String.valueOf turns a null value into "null", which counts as four characters.
            if (String.valueOf(guidence).length() > 200) {
                throw new KDBizException(ResManager.loadKDString("配置异常处理指引”长度超长（限制200字符）。",
                        "BdmStaticQrCodeSettingFormPlugin_198", "imc-bdm-formplugin", new Object[0]));
            }
            Set<String> fieldKeySet = new HashSet<>(8);

            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("static_qrcode_set_entry");
            if (dynamicObjectCollection != null) {
                // Keys are compared exactly, and blank keys count as well, so two rows with empty
                // keys are also reported as duplicates.
                for (DynamicObject itemObject : dynamicObjectCollection) {
                    String fieldKey = itemObject.getString("fieldkey");
                    if (fieldKeySet.contains(fieldKey)) {
                        String errorMsg = String.format(ResManager.loadKDString("不能够出现重复的字段键:[%s]",
                                "BdmStaticQrCodeSettingFormPlugin_8", "imc-bdm-formplugin", new Object[0]), fieldKey);
                        throw new KDBizException(errorMsg);
                    }
                    fieldKeySet.add(fieldKey);
                }
            }
            // The id of the record being edited, compared with any stored setting for the same
            // organization and tax number.
            long pkId = this.getView().getModel().getDataEntity().getLong("id");
            // 校验组织和税号有没有重复的
            Long orgId = orgObject.getLong("id");
            QFilter qFilter = new QFilter("org.id", "=", orgId)
                    .and("taxno", "=", taxNo);
            // At most one setting may exist per organization and tax number. If it is the record
            // being edited, the save goes ahead with qrcodestatus set to 0; any other match aborts
            // the save.
            DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle("bdm_static_qrcode_setting", qFilter.toArray());
            if (staticQrCodeObject != null) {
                Long id = staticQrCodeObject.getLong("id");
                if (id.longValue() == pkId) {
                    getModel().setValue("qrcodestatus", "0");
                    return;
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前组织税号对应的静态二维码配置数据已经存在。",
                            "BdmStaticQrCodeSettingFormPlugin_2", "imc-bdm-formplugin", new Object[0]));
                }
            }
            staticQrCodeObject = BusinessDataServiceHelper.newDynamicObject("bdm_static_qrcode_setting");
            // A save with no existing match also resets qrcodestatus to 0.
            getModel().setValue("qrcodestatus", "0");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Matches input visibility to the stored flags when data loads, the same way
        // propertyChanged does on edits.
        Boolean phoneVisible = (Boolean) getModel().getValue("phone_visable");
        if (phoneVisible) {
            getView().setVisible(Boolean.TRUE, new String[]{"phone_input"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"phone_input"});
        }

        Boolean emailVisible = (Boolean) getModel().getValue("email_visable");
        if (emailVisible) {
            getView().setVisible(Boolean.TRUE, new String[]{"email_input"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"email_input"});
        }
    }

    /**
     * 当税收分类编码变更时，一些字段要清空
     *
     * @param e        事件参数
     * @param editIndex 分录行索引
     */
    private void handleTaxCodeChange(PropertyChangedArgs e, int editIndex) {
        // Clearing the tax code leaves the row as it is.
        DynamicObject taxCode = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isBlank(taxCode)) {
            return;
        }
        //优惠政策标识恢复默认
        getModel().setValue("privilegeflag", "0", editIndex);
        //优惠政策清空
        getModel().setValue("privilegetype", "", editIndex);
        getView().setEnable(Boolean.FALSE, editIndex, "privilegetype");
        //设置默认税率
        if (StringUtils.isNotBlank(taxCode.getString("taxrate"))) {
            getModel().setValue("taxrate",
                    taxCode.getBigDecimal("taxrate").stripTrailingZeros(), editIndex);
        }
        //油品的，需要特殊校验单位
        if (Arrays.asList(GoodsInfoConstant.getProductOilTaxCode()).contains(taxCode.getString("number"))) {
            String unit = (String) getModel().getValue("unit");
            isOil(unit);
        }
    }

    /**
     * 优惠政策标识变更时，联动操作
     *
     * @param e 属性变更参数
     * @param editIndex 分录行索引
     */
    private void handlePrivilegeFlagChange(PropertyChangedArgs e, int editIndex) {
        // Flag 0 clears the type and restores the rate from the tax code.
        String flag = (String) e.getChangeSet()[0].getNewValue();
        if ("0".equals(flag)) {
            //优惠政策类型清空
            getModel().setValue("privilegetype", "", editIndex);
            Object taxRateCode = getModel().getValue("taxcode");
            if (null != taxRateCode) {
                DynamicObject taxRateObj = (DynamicObject) taxRateCode;
                // A rate of 0.10 strips to 0.1, which is replaced with the TEN_PERCENT standard
                // value.
                String taxRateStr = taxRateObj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                //税率为0.1时，取10%税率的标准值
                if ("0.1".equals(taxRateStr)){
                    taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
                }
                getModel().setValue("taxrate",taxRateStr, editIndex);
            }
            getView().setEnable(false, editIndex, "privilegetype");
        }

        // Runs after the rate is restored, so for flag 0 it sees the new rate when deciding on the
        // zero-rate label.
        setPrivilegeType(flag, editIndex);
    }


    /**
     * 税率变更时，联动操作
     *
     * @param e 属性变更参数
     * @param editIndex 分录行索引
     */
    private void handleTaxRateChange(PropertyChangedArgs e, int editIndex) {
        // An empty new rate, as when a row is cleared, is ignored.
        String newRate = (String) e.getChangeSet()[0].getNewValue();
        if(StringUtils.isEmpty(newRate)){
            return;
        }
        String tipMsg = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0",
                "imc-bdm-formplugin", new Object[0]);
        //免税
        String tipMsg1 = ResManager.loadKDString("免税", "GoodsEditPlugin_1",
                "imc-bdm-formplugin", new Object[0]);

        //不征税
        String tipMsg2 = ResManager.loadKDString("不征税", "GoodsEditPlugin_2",
                "imc-bdm-formplugin", new Object[0]);
        // A zero rate gets the normal zero-rate label only when no preferential policy is flagged.
        if (BigDecimal.ZERO.compareTo(new BigDecimal(newRate)) == 0) {
            if ("0".equals(getModel().getValue("privilegeflag"))) {
                // 给优惠政策类型赋值
                getModel().setValue("privilegetype", tipMsg, editIndex);
                getView().setEnable(false, editIndex, "privilegetype");
            }
        } else {
            String privilegeType = (String) getView().getModel().getValue("privilegetype");
            // For a non-zero rate, a leftover zero-rate label is cleared.
            if (tipMsg.equals(privilegeType)) {
                getModel().setValue("privilegetype", "");
            }

            // 当优惠政策类型为免税和不征税时，限制维护除零以外的税率
            if ((tipMsg1.equals(privilegeType) || tipMsg2.equals(privilegeType)) && !"0".equals(newRate)) {
                // 第%s行“优惠政策”是“免税”，税率只能为0。
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("第%s行“优惠政策”是“免税”，税率只能为0。",
                                "BdmStaticQrCodeSettingFormPlugin_12",
                                "imc-bdm-formplugin", new Object[0]), editIndex + 1), 3000);
                // Setting 0 here fires propertyChanged again, and that second pass takes the
                // zero-rate branch above.
                getView().getModel().setValue("taxrate", "0", editIndex);
            }
        }
    }

    /**
     * 优惠类型变更时，联动操作
     *
     * @param e e 属性变更参数
     * @param editIndex 分录行索引
     */
    private void handlePrivilegeTypeChange(PropertyChangedArgs e, int editIndex) {
        // Without a tax code, a policy type change does not touch the rate.
        if (null == getModel().getValue("taxcode")) {
            return;
        }
        // A null new value becomes the string "null", which matches no policy text, so the rate
        // stays unchanged.
        setTaxRateValueByPrivilegeType(e.getChangeSet()[0].getNewValue()+"", editIndex);
    }

    /**
     * 校验是否是油品
     *
     * @param unit
     */
    protected void isOil(String unit) {
        // Shows a tip only and does not block the edit or the save.
        if (!Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(unit)) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！",
                    "GoodsInfoEditPlugin_19",
                    "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

}
