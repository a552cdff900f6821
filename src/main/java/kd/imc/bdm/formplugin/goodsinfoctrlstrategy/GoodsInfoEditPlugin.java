/*
 * Form plugin for a goods-info edit page whose entry grid lists material or other source rows. It
 * restricts lookup dialogs and keeps dependent fields in step. Lookups on the tax code and unit
 * fields get filters before they open, and a chosen unit is handed to GoodsInfoUintController
 * afterwards. propertyChanged drives the cascades among tax code, the exemption flag, the
 * preferential policy and the tax rate. The tax rate's dropdown is rebuilt by setRate, both after
 * binding and whenever the policy changes. Choosing a material fills its row's fields and, when
 * the grid has a single row, also the header's name, specifications and unit.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

public class GoodsInfoEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the entry entity; it is used both as the grid control key and to read the grid's
     * current row index.
     */
    public static final String ENTRYENTITY = "bdm_goods_info_item";

    public static final String MATERIAL_TYPE = "materialtype";

    public static final String SOURCE_TYPE = "sourcetype";

    /**
     * 注册listerner
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // All six lookups get both listeners, but beforeF7Select filters only taxcode, baseunit
        // and issueunit, and afterF7Select acts only on the two unit keys, so the other lookups
        // open unfiltered.
        addBeforeAndAfterF7SelectListener("taxcode", "material_no", "materialtype", "expenseitem", "baseunit", "issueunit");
    }

    private void addBeforeAndAfterF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
            // A key with no control on this form is skipped, so the same list works on layouts
            // that lack some fields.
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(this);
                basedataEdit.addAfterF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl("filtercontrol");
        //筛选条件去掉物料类型名称
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        // The material type name is taken out of the field list before the filter grid is built,
        // so users cannot filter on it.
        fieldKeys.remove("materialtype.name");
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void afterBindData(EventObject e) {
        //设置打标窗口默认的搜索条件
        ViewUtil.setFilterGrid(getView());
        //初始化税率下拉框下拉数据
        DynamicObject goodsInfo = this.getModel().getDataEntity();
        // The policy value is turned into a string by concatenation, so a null policy arrives in
        // setRate as "null", which matches none of the policy texts compared there.
        setRate(goodsInfo.getDynamicObject("taxcode"),goodsInfo.get("privilegetype")+"");
        // setRate can write taxrate and privilegetype, so the dirty flag is reset to stop a
        // freshly loaded record from counting as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //保存前处理打标
        ViewUtil.beforeSaveFilterTag(getView(), args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A fresh filter list is built for each lookup event; each helper appends to it and
        // installs it as the event's custom filters.
        List<QFilter> list = Lists.newArrayList();
        if ("taxcode".equals(key)) {
            openErTaxClassCode(list, evt);
        }
        if ("baseunit".equals(key) || "issueunit".equals(key)) {
            openErBaseUnit(list, evt);
        }
    }

    private void openErTaxClassCode(List<QFilter> list, BeforeF7SelectEvent evt) {
        // 只允许选择非汇总项的税收分类编码
        QFilter qFilter = new QFilter("sumitem", "=", "0");
        list.add(qFilter);
        // Replaces the lookup's custom filters with the list that now holds only the non-summary
        // condition.
        evt.setCustomQFilters(list);
    }

    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
        // Treats the focused grid row as the row being edited. Units are only offered when
        // that row's source type is material and its material has a base unit. Each failed check
        // cancels the lookup.
        int selectRow = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        IDataModel model = getModel();
        String sourceType = (String) model.getValue(SOURCE_TYPE, selectRow);
        // 来源类型为物料时，才能点计量单位
        if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
            getView().showErrorNotification(ResManager.loadKDString("计量单位仅提供物料使用", "GoodsInfoEditPlugin_12", "imc-bdm-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("material_no", selectRow);
        if ( null == material) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择物料。", "GoodsInfoEditPlugin_13", "imc-bdm-formplugin"));
            evt.setCancel(true);
            return;
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (null == baseUnit) {
            getView().showErrorNotification(ResManager.loadKDString("该物料没有基本单位，不允许操作", "GoodsInfoEditPlugin_14", "imc-bdm-formplugin"));
            evt.setCancel(true);
            return;
        }
        // The capacity comes from the incoming list, which is empty here, so it is only an initial
        // size hint.
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());
        //物料基本单位pk
        pks.add(baseUnit.getPkValue());
        //物料的换算单位pk
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
            pks.add(unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id", "in", pks));
        evt.setCustomQFilters(list);
    }

    private int[] getSelectRows() {
        EntryGrid grid = getControl(ENTRYENTITY);
        return grid.getSelectRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each case reads only the first entry of the change set.
        switch (e.getProperty().getName()) {
            case "taxcode":
                DynamicObject taxCode = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Clearing the tax code returns here, before any reset, so the policy fields and
                // the rate keep their current values.
                if (StringUtils.isBlank(taxCode)) {
                    return;
                }
                //修改税编时重置优惠政策
                getModel().setValue("privilegeflag","0");
                getModel().setValue("privilegetype","");
                getView().setEnable(false,"privilegetype");
                //带出税率
                if (StringUtils.isNotBlank(taxCode.getString("taxrate"))) {
                    // Trailing zeros are stripped so that, for example, 0.1300 is stored as 0.13,
                    // matching the short form used by the rate dropdown.
                    getModel().setValue("taxrate", taxCode.getBigDecimal("taxrate").stripTrailingZeros());
                }
                // For tax codes in the product-oil list, the header unit is only checked and a tip
                // may be shown; the value is not changed.
                if (Arrays.asList(GoodsInfoConstant.getProductOilTaxCode()).contains(taxCode.getString("number"))) {
                    String unit = (String) getModel().getValue("unit");
                    isOil(unit);
                }
                break;

            case "privilegeflag":
                String flag = (String) e.getChangeSet()[0].getNewValue();
                if(flag.equals("0")){
                    //联动给空
                    getModel().setValue("privilegetype","");
                    //是否享受免税政策为否，优惠政策清空，税率带出税编中的税率。
                    Object taxRateCode = getModel().getValue("taxcode");
                    if(null!=taxRateCode){
                        DynamicObject taxRateObj = (DynamicObject) taxRateCode;
                        // Example: a tax code rate of 0.1000 strips to "0.1" and is replaced by
                        // the TEN_PERCENT constant, while 0.13 stays "0.13".
                        String taxRateStr = taxRateObj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                        if ("0.1".equals(taxRateStr)){
                            taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
                        }
                        getModel().setValue("taxrate", taxRateStr);
                    }
                    getView().setEnable(false,"privilegetype");
                }else{
                    // This path is reached only when the flag is not "0"; setPrivilegeType enables
                    // the policy field only for "1".
                    setPrivilegeType(flag);
                }
                break;

            case "taxrate":
                String newRate = (String) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(newRate)){
                    return;
                }
                String tipMsg = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");

                // The comparison ignores scale, so "0" and "0.00" both count as zero. A zero rate
                // fills in the ordinary-zero-rate policy only while the exemption flag is "0".
                if (BigDecimal.ZERO.compareTo(new BigDecimal(newRate)) == 0){
                    if ("0".equals(getModel().getValue("privilegeflag"))){
                        getModel().setValue("privilegetype",tipMsg);
                        getView().setEnable(false,"privilegetype");
                    }
                }else {
                    // A nonzero rate clears the policy only if it holds the ordinary-zero-rate
                    // text, so any other chosen policy is kept.
                    if (tipMsg.equals(getModel().getValue("privilegetype"))){
                        getModel().setValue("privilegetype","");
                    }
                }
                break;

            case "privilegetype":
                // The dropdown is rebuilt from the tax code currently in the model. A null new
                // policy becomes the string "null" here.
                setRate((DynamicObject)(getModel().getValue("taxcode")),e.getChangeSet()[0].getNewValue()+"");
                break;
            case "material_no":
                // 选择物料，换算率，计量单位，规格默认带出
                setItemViewByRestoreData(getView(), e.getChangeSet()[0]);
                break;
            case SOURCE_TYPE:
                clearRelateField(e.getChangeSet()[0]);
                break;
            case "issueunit":
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (null == newValue) {
                    ChangeData changeData = e.getChangeSet()[0];
                    int editIndex = changeData.getRowIndex();
                    //清空销售单位时，需要根据编辑行的计量单位计算出换算率
                    String targetModelNumRate = GoodsInfoUintController.getViewNumRate(getView(), editIndex, "baseunit");
                    if (null != targetModelNumRate) {
                        // The row's modelnum_rate becomes the reciprocal of the rate returned for
                        // its base unit, rounded HALF_UP to 12 places with trailing zeros
                        // stripped. Example: "4" gives 0.25, and "3" gives 0.333333333333.
                        String  modelNumRate = BigDecimal.ONE.divide(new BigDecimal(targetModelNumRate), 12, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                        //填写值
                        getView().getModel().setValue("modelnum_rate", modelNumRate, editIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    //根据优惠政策设置默认税率或者范围。
    private void setRate(DynamicObject taxcode, String privilegeType){
        //若税编没值，不往下走。
        if(taxcode==null) {
            return;
        }
        // Starts from the rate set that TaxRateUtil gives for the policy; the tax code's own rate
        // may be added to it below.
        Set<String> taxRateSet = TaxRateUtil.setRate(privilegeType);
        //若存在default税率
        BigDecimal taxCodeRate  = taxcode.getBigDecimal("taxrate");
        String tipMsg = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");
        String tipMsg2 = ResManager.loadKDString("免税", "GoodsEditPlugin_1", "imc-bdm-formplugin");
        String tipMsg3 = ResManager.loadKDString("不征税", "GoodsEditPlugin_2", "imc-bdm-formplugin");
        // The tax code's own rate is offered only when it is nonzero and the policy is not exempt,
        // non-taxable or ordinary zero rate.
        if (taxCodeRate != null && !privilegeType.equals(tipMsg2)&& !privilegeType.equals(tipMsg3)&& !privilegeType.equals(tipMsg) && taxCodeRate.compareTo(BigDecimal.ZERO) != 0) {
            taxRateSet.add(TaxRateUtil.convertPercentTaxRate(taxCodeRate.stripTrailingZeros().toPlainString()));
        }
        //对集合数据进行排序处理
        List<String> list = taxRateSet.stream().filter(StringUtils::isNotBlank).sorted(Comparator.comparing(
                (String s) -> Double.parseDouble(s.substring(0, s.length() - 1)))).collect(Collectors.toList());
        //拼成下拉框显示和值的格式
        List<ComboItem> items = new ArrayList<>(list.size());
        // Each item shows the percent form and stores the point form produced by percent2Point,
        // which is the form written to taxrate elsewhere.
        list.forEach(o -> items.add(new ComboItem(new LocaleString(TaxRateUtil.convertPercentTaxRate(o)),
                TaxRateUtil.percent2Point(o))));
        ComboEdit comboEdit = getControl("taxrate");
        // Replaces all existing dropdown items, so choices from an earlier policy do not remain.
        comboEdit.setComboItems(items);
        //按优惠政策设置税率
        setTaxRateValueByPrivilegetype(privilegeType);

        String tipMsg4 = ResManager.loadKDString("简易征收","GoodsEditPlugin_3","imc-bdm-formplugin");
        // Under a simplified-levy policy the rate comes from the policy text, so the rate field is
        // locked; otherwise it is editable.
        if (String.valueOf(getModel().getValue("privilegetype")).contains(tipMsg4)) {
            getView().setEnable(false, "taxrate");
        } else {
            getView().setEnable(true, "taxrate");
        }
    }

    /**
     * 单位不是成品油允许的单位时给出提示
     * @return void
     **/
    protected void isOil(String unit) {
        // A null or unlisted unit shows a two-second tip only; the field is left as entered.
        if(!Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(unit)) {
            getView().showTipNotification(ResManager.loadKDString("请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！","GoodsInfoEditPlugin_19","imc-bdm-formplugin"), 2000);
        }
    }

    //简易征收时按优惠政策带出税率，免税或不征税时税率置0；返回是否为简易征收
    private boolean setTaxRateValueByPrivilegetype(String privilegeType){
        String tipMsg = ResManager.loadKDString("简易征收","GoodsEditPlugin_3","imc-bdm-formplugin");
        String tipMsg2 = ResManager.loadKDString("简易征收减按","GoodsEditPlugin_4","imc-bdm-formplugin");
        String tipMsg3 = ResManager.loadKDString("按","GoodsEditPlugin_5","imc-bdm-formplugin");
        String tipMsg4 = ResManager.loadKDString("%简易征收","GoodsEditPlugin_6","imc-bdm-formplugin");
        // Example: "3%简易征收" loses "按" and "%简易征收", leaving "3", which becomes 0.03. Any text
        // containing "简易征收减按" maps to 1.5, which becomes 0.015.
        if (privilegeType.contains(tipMsg)){
            //根据选择的优惠政策来带出税率3%,5%,1.5%
            getModel().setValue("privilegetype", privilegeType);
            //"简易征收减按1.5%计征"
            if(privilegeType.contains(tipMsg2)){
                privilegeType = "1.5";
            }else {
                // "3%简易征收"
                privilegeType = privilegeType.replace(tipMsg3, "");
                privilegeType = privilegeType.replace(tipMsg4, "");
            }
            // If what remains is not numeric, the rate is left unchanged, but the method still
            // reports a simplified-levy match.
            if (BigDecimalUtil.isNumber(privilegeType)) {
                // Dividing by 100 always terminates, so the BigDecimal divide without a scale
                // cannot throw here.
                String rateValue = new BigDecimal(privilegeType).divide(new BigDecimal("100")).toPlainString();
                getModel().setValue("taxrate", rateValue);
            }
            return true;
        }
        String tipMsg5 = ResManager.loadKDString("免税","GoodsEditPlugin_1","imc-bdm-formplugin");
        String tipMsg6 = ResManager.loadKDString("不征税","GoodsEditPlugin_2","imc-bdm-formplugin");
        // Exempt and non-taxable need an exact match, unlike the substring test used for
        // simplified levy.
        if (tipMsg5.equals(privilegeType) || tipMsg6.equals(privilegeType)){
            getModel().setValue("taxrate", "0");
        }
        return false;
    }

    private void setPrivilegeType(String privilegeFlag){
        //是否享受免税政策  0 否  ；  1 是
        if("1".equals(privilegeFlag)){
            // The else branch handles every flag value other than "1"; propertyChanged calls this
            // only when the flag is not "0".
            getView().setEnable(true,"privilegetype");
        }else{
            //零税率时优惠政策下拉值设为普通零税率
            String taxRate = (String)getModel().getValue("taxrate");
            // A blank rate skips parsing and takes the clearing branch.
            if (StringUtils.isNotBlank(taxRate) && BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
                ComboEdit comboEdit = getControl("privilegetype");
                String tipMsg = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");
                // The policy dropdown is cut down to this single item, so after this only ordinary
                // zero rate can be chosen until the items are rebuilt.
                comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(tipMsg), tipMsg)));
                getModel().setValue("privilegetype", tipMsg);
            } else {
                //优惠政策清空
                getModel().setValue("privilegetype","");
            }
            //锁定该字段
            getView().setEnable(false, "privilegetype");
        }

    }

    private void setJAJZ(String zzstsgl){
        String tipMsg = ResManager.loadKDString("简易征收","GoodsEditPlugin_3","imc-bdm-formplugin");
        if (StringUtils.isBlank(zzstsgl) || !zzstsgl.contains(tipMsg)) {
            return;
        }
        String[] arr = zzstsgl.split("、");
        for (String item : arr) {
            if (setTaxRateValueByPrivilegetype(item)){
                return;
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        if ("baseunit".equals(key) || "issueunit".equals(key)) {
            // The lookup's selected rows, the typed input values, the grid's current row and the
            // field key are all passed on; the controller decides what to write.
            GoodsInfoUintController.setSelectBasisUint(getView(), event.getListSelectedRowCollection(), event.getInputValues(), getModel().getEntryCurrentRowIndex(ENTRYENTITY), key);
        }
    }

    /**
     * 物料变更时带出或清空分录的物料信息
     * @param view
     * @param changeData
     */
    public void setItemViewByRestoreData(IFormView view, ChangeData changeData){
        DynamicObject material = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = view.getModel();
        // Clearing the material resets name, spec, base unit and rate on the changed row, but
        // leaves issueunit and the source type as they are.
        if (material == null) {
            model.setValue("material_name", "", rowIndex);
            model.setValue("material_modelnum", "", rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("modelnum_rate", "", rowIndex);
        } else {
            // The source type is set to the literal "0" here, while the unit lookup checks against
            // the MATERIAL enum code.
            model.setValue(SOURCE_TYPE, "0", rowIndex);
            model.setValue("material_name", material.getString("name"), rowIndex);
            model.setValue("material_modelnum", material.getString("modelnum"), rowIndex);
            //计量单位，换算率，规格默认带出
            model.setValue("baseunit", material.get("baseunit"), rowIndex);
            model.setValue("issueunit", material.get("baseunit"), rowIndex);
            // The issue unit is set to the base unit, so the conversion rate starts at 1.
            model.setValue("modelnum_rate", "1", rowIndex);
            DynamicObjectCollection items = view.getModel().getEntryEntity(ENTRYENTITY);

            // Header fields are filled only when the grid has exactly one row. The name is kept if
            // already filled, while specifications and unit are overwritten.
            if (items.getRowCount() == 1) {
                OrmLocaleValue goodsName = (OrmLocaleValue) getModel().getValue("name");
                if (goodsName == null || StringUtils.isBlank(goodsName.toString())) {
                    model.setValue("name", material.getString("name"));
                }
                model.setValue("specifications", material.getString("modelnum"));
                model.setValue("unit", material.getString("baseunit.name"));
            }
        }
    }

    private void clearRelateField(ChangeData changeData) {
        //清空物资/服务名称,销售单位,销售单位换算率
        String sourceType = (String) changeData.getNewValue();
        IDataModel model = getModel();
        //来源类型变为物料时，清空相关字段
        if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
            model.setValue("material_name", "");
            model.setValue("modelnum_code", "");
            model.setValue("modelnum_unit", "");
            model.setValue("modelnum_rate", "");
        }
    }

}
