/*
 * Configures a form that records building-service or real-estate details, and stores a saved
 * filter over "sim_original_bill" records. beforeBindData builds the filter grid's columns from
 * eight fixed keys plus any keys read from configuration. On save, the grid's condition is
 * serialized into the "filter_tag" field. afterBindData parses that string back into the grid, so
 * the grid columns must already exist when it runs. The "estatetype" value, on new data and on
 * each change, decides which fields are cleared, which are required and which captions the two
 * address fields show.
 */
package kd.imc.bdm.formplugin.estatelease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class EstateLeaseFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the "tbmain" toolbar; itemClick only passes events to the
        // base class.
        this.addClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filtercontrol = getView().getControl("filtercontrol");
        List<String> fieldKeys = new ArrayList<>();
        // Fixed field keys of "sim_original_bill" that the filter grid offers as columns.
        Collections.addAll(fieldKeys,"creator.name","systemsource","textfield1","textfield5","textfield2","textfield3","textfield4","buyername");
        // Extra keys come as one comma-separated config value: "a,b" appends "a" and "b" after the
        // eight fixed keys, and a blank value leaves only the eight.
        String fields = ImcConfigUtil.getValue("matchBuildingExtraField", "originalBillFields");
        if (StringUtils.isNotBlank(fields)) {
            try {
                String[] originalExtraFields = fields.split(",");
                Collections.addAll(fieldKeys,originalExtraFields);
            } catch (Exception ignored) {
            }
        }
        // The grid columns must be set up here, before afterBindData assigns the saved condition.
        SchemeHelper.initializeFilterGrid(filtercontrol,fieldKeys,"sim_original_bill");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the save operation is checked and stores the filter; other operations pass
        // unchanged.
        if (StringUtils.equalsIgnoreCase("save", formOperate.getOperateKey())) {
            Object crosscitytaxverifyno = this.getModel().getValue("crosscitytaxverifyno");
            Object crosscitysign = this.getModel().getValue("crosscitysign");
            // A verification number combined with cross-city sign "0" cancels the save with a tip.
            // The filter string below is written to the model in both cases.
            if(StringUtils.isNotBlank(crosscitytaxverifyno) && "0".equals(crosscitysign)){
                getView().showTipNotification(ResManager.loadKDString("当“跨地（市）标志”为否时，不需要填写“跨区域涉税事项报验管理编号”。",
                        "EstateLeaseFormPlugin_4",
                        "imc-bdm-formplugin"));
                args.setCancel(true);
            }

            //通过控件和过滤数据获取过滤条件

            FilterGrid filtercontrol = getView().getControl("filtercontrol");
            // The string stored in "filter_tag" is what afterBindData later reads back as a JSON
            // FilterCondition.
            String filterStr = SchemeHelper.getFilterStr(filtercontrol);
            this.getModel().setValue("filter_tag", filterStr);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records get the captions and required flags that match their initial estate type.
        estateTypeChange();
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        String filter = (String)getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        // A blank "filter_tag" leaves filterCondition null, so the grid keeps no preset condition.
        if (StringUtils.isNotBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);

        }

        if (filterCondition != null) {
            FilterGrid filtercontrol = getView().getControl("filtercontrol");
            filtercontrol.SetValue(filterCondition);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "estatetype":
                // Reapplies the clearing, caption and required-field rules each time the estate
                // type changes.
                estateTypeChange();
            default:
                break;
        }
    }

    /**
     * Fields required per estate type. cancelMustInput lists all of them so every flag can be
     * reset before a type applies its own.
     */
    private static final String[] BUILD_INFO_MUST_INPUT = {"buildingname"};
    private static final String[] ESTATE_LEASE_INFO_MUST_INPUT = {"estateid", "areaunit"};
    private static final String[] cancelMustInput = {"buildingname", "estateid", "areaunit"};

    public void estateTypeChange() {
        //将必录字段去除
        for (String s : cancelMustInput) {
            changeMustInput(s, false);
        }
        Object estatetype = getModel().getValue("estatetype");
        // Three type values are handled. estateSaleInfo makes no field required, and any other
        // value only resets the required flags.
        switch (estatetype.toString()) {
            case "buildInfo":
                // Clears values of fields that belong to the other estate types.
                clearFields(new String[]{"estateid","areaunit","estatecode","onlinecontracteno","approvedprice","actualturnover"});
                changeName("simpleaddress",
                        ResManager.loadKDString("建筑服务发生地",
                                "EstateLeaseFormPlugin_0",
                                "imc-bdm-formplugin"));
                changeName("detailaddress",
                        ResManager.loadKDString("具体地址",
                                "EstateLeaseFormPlugin_1",
                                "imc-bdm-formplugin"));
                for (String s : BUILD_INFO_MUST_INPUT) {
                    changeMustInput(s, true);
                }
                break;
            case "estateLeaseInfo":
                // Lease records drop building and cross-city data as well as the sale price and
                // contract fields.
                clearFields(new String[]{"buildingname","crosscitytaxverifyno","landtaxno","estatecode","onlinecontracteno","approvedprice","actualturnover"});
                changeName("simpleaddress",
                        ResManager.loadKDString("不动产地址",
                                "EstateLeaseFormPlugin_2",
                                "imc-bdm-formplugin"));
                changeName("detailaddress",
                        ResManager.loadKDString("不动产详细地址",
                                "EstateLeaseFormPlugin_3",
                                "imc-bdm-formplugin"));
                for (String mustInput : ESTATE_LEASE_INFO_MUST_INPUT) {
                    changeMustInput(mustInput, true);
                }
                break;
            case "estateSaleInfo":
                // Sale keeps the estate id, price and contract fields and clears only the
                // building-service ones.
                clearFields(new String[]{"buildingname","crosscitytaxverifyno"});
                changeName("simpleaddress",
                        ResManager.loadKDString("不动产地址",
                                "EstateLeaseFormPlugin_2",
                                "imc-bdm-formplugin"));
                changeName("detailaddress",
                        ResManager.loadKDString("不动产详细地址",
                                "EstateLeaseFormPlugin_3",
                                "imc-bdm-formplugin"));
                break;
            default:
                break;
        }
    }
    public void changeName(String id, String name) {
        // Expects the key to name a FieldEdit control; the caption is wrapped in a LocaleString.
        FieldEdit control = this.getControl(id);
        control.setCaption(new LocaleString(name));
    }

    public void changeMustInput(String id, Boolean flag) {
        FieldEdit control = this.getControl(id);
        control.setMustInput(flag);
    }

    /**
     * Each listed field is set to null in the model one by one.
     */
    private void clearFields(String[] fieldIds) {
        for (String fieldId : fieldIds) {
            this.getModel().setValue(fieldId, null);
        }
    }
}
