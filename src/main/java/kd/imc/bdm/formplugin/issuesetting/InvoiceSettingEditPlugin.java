/*
 * Edits a single sim_invoice_setting record, driven by the custom params it is opened with: "id"
 * for an existing record, "taxno" for the tax number, and initial field values. When the form is
 * created, an existing record's filter_tag is handed to SchemeHelper.setLocal; beforeBindData sets
 * up the filter grid fields, and afterBindData reads the tag back through getLocal to restore the
 * grid. On btnok the input lengths are checked, four text fields are trimmed and the record is
 * saved. If the record is marked default while another setting with the same taxno is already
 * default, the record is parked in the page cache behind a confirm box, and confirmCallBack
 * finishes the save.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSettingEditPlugin extends AbstractFormPlugin {

    /**
     * Key of the filter grid control; its condition is saved as filter_tag and restored from it.
     */
    public static final String FILTER_GRIDAP = "filtergridap";

    /**
     * 发票设置编辑界面 保存默认设置缓存标示
     */
    public static final String CACHE_KEY_SAVE_DEFAULT = "cache_key_save_default";

    private static final String SHOP_NO = "shop_no";

    // 门店简称字段
    private static final String SHOP_REFERRED = "shop_referred";

    private static final String INVOICE_ADDR = "invoiceaddr";

    private static final String OPEN_USERBANK = "openuserbank";

    // 需要去空格的字段
    private static final String[] DATAS = {
            SHOP_NO,
            SHOP_REFERRED,
            INVOICE_ADDR,
            OPEN_USERBANK};

    @Override
    public void afterCreateNewData(EventObject e) {
        // The same param map also carries "id". ModelUtil pushes every param into the model first;
        // the explicit setValue calls then give shop_no and shop_referred an empty-string default
        // and ischeck a false default when the caller passed nothing.
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object pkValue = getView().getFormShowParameter().getCustomParam("id");
        ModelUtil.setModelValueFromMap(map, this);
        getModel().setValue(SHOP_NO, map.getOrDefault(SHOP_NO, ""));
        getModel().setValue(SHOP_REFERRED, map.getOrDefault(SHOP_REFERRED, ""));
        getModel().setValue("ischeck", map.getOrDefault("ischeck", Boolean.FALSE));
        getView().setVisible(Boolean.FALSE, "priority");
        //细粒度过滤
        setFilterGrid(pkValue);
    }

    /**
     * Acts only for an existing record that loads and has a non-blank filter_tag. The tag goes to
     * SchemeHelper.setLocal so that bindFilterGridData can restore it after binding, while new
     * records leave the grid empty.
     */
    private void setFilterGrid(Object pkValue) {
        if (pkValue != null){
            DynamicObject invoiceSetting = BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");
            if (Objects.nonNull(invoiceSetting)){
                String filterTag = invoiceSetting.getString("filter_tag");
                if (StringUtils.isNotBlank(filterTag)){
                    SchemeHelper.setLocal(filterTag);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // 校验输入数据
            checkInvoiceSetting();

            // Validation runs on the untrimmed values, so surrounding spaces count toward the
            // limits: a 30-character shop number with one trailing space is 31 long and is
            // rejected.
            for (String data : DATAS) {
                getModel().setValue(data, getModel().getValue(data).toString().trim());
            }
            // 保存
            saveInvoiceSetting();
        }
    }

    /**
     * 校验发票设置的输入数据
     **/
    private void checkInvoiceSetting() {
        // 校验门店编号的长度
        String shopNo = (String) getModel().getValue("shop_no");
        // Blank values skip the check. With a limit of 30, length 30 passes and 31 throws
        // KDBizException, which ends click before the trim and the save.
        if (StringUtils.isNotBlank(shopNo)) {
            int len = 30;
            if (shopNo.length() > len) {
                String errorMsg = String.format(ResManager
                        .loadKDString("\u95e8\u5e97\u7f16\u53f7\u7684\u957f\u5ea6\u5e94\u5c0f\u4e8e\u7b49\u4e8e%s\u4e2a\u5b57\u7b26", "InvoiceSettingEditPlugin_7", "imc-bdm-formplugin", new Object[0]), len);
                throw new KDBizException(errorMsg);
            }
        }
        // 校验地址电话长度
        String invoiceAddr = (String) getModel().getValue(INVOICE_ADDR);
        if (StringUtils.isNotBlank(invoiceAddr)) {
            // Same rule with a 120-character limit, so 121 characters throws.
            int len = 120;
            if (invoiceAddr.length() > len) {
                String errorMsg = String.format(
                        ResManager.loadKDString("\u5730\u5740\u7535\u8bdd\u7684\u957f\u5ea6\u5e94\u5c0f\u4e8e\u7b49\u4e8e%s\u4e2a\u5b57\u7b26",
                        "InvoiceSettingEditPlugin_5", "imc-bdm-formplugin", new Object[0]), len);
                throw new KDBizException(errorMsg);
            }
        }

        // 校验银行账号长度
        String openUseBank = (String) getModel().getValue(OPEN_USERBANK);
        // The bank field allows up to 150 characters and goes through the same blank-skipping
        // check.
        int openUseBankLen = 150;
        if (StringUtils.isNotBlank(openUseBank) && openUseBank.length() > openUseBankLen) {
            String errorMsg = String.format(
                    ResManager.loadKDString("\u201c\u94f6\u884c\u8d26\u53f7\u201d\u7684\u957f\u5ea6\u8d85\u8fc7%s\u4e2a\u5b57\u7b26\u3002",
                    "InvoiceSettingEditPlugin_6", "imc-bdm-formplugin", new Object[0]),
                    openUseBankLen);
            throw new KDBizException(errorMsg);
        }

        if (StringUtils.isNotBlank(openUseBank) && openUseBank.length() > openUseBankLen) {
            String errorMsg = String.format(
                    ResManager.loadKDString("\u201c\u94f6\u884c\u8d26\u53f7\u201d\u7684\u957f\u5ea6\u8d85\u8fc7%s\u4e2a\u5b57\u7b26\u3002",
                    "InvoiceSettingEditPlugin_6", "imc-bdm-formplugin", new Object[0]),
                    openUseBankLen);
            throw new KDBizException(errorMsg);
        }

    }

    /**
     * 保存发票设置信息
     **/
    private void saveInvoiceSetting() {
        // A non-null id means the record is being edited, and the taxno param limits the search
        // for an existing default.
        Object pkValue = getView().getFormShowParameter().getCustomParam("id");
        boolean hasDefault = false;
        QFilter qFilter = new QFilter("taxno", "=",
                getView().getFormShowParameter().getCustomParam("taxno"));
        DynamicObject obj;
        if (pkValue != null) {
            // Leaving the record itself out of the search means that re-saving the current default
            // is not reported as a conflict with itself.
            qFilter.and("id", "!=", Long.valueOf(pkValue.toString()));
            obj = BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");
        } else {
            // 标明新增记录
            obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("ischeck", "0");
            // A new record takes its taxno from the params because the form model does not carry
            // it. The ischeck set just above is replaced later from the model.
            obj.set("taxno", getView().getFormShowParameter().getCustomParam("taxno"));

        }
        // The collection stays empty when the record is not marked default, so hasDefault stays
        // false and the save goes ahead directly.
        DynamicObjectCollection ids = new DynamicObjectCollection();
        if (Boolean.parseBoolean(getModel().getValue("ischeck").toString())) {
            qFilter.and("ischeck", "=", "1");
            // Looks for other settings with the same taxno whose ischeck is "1".
            ids = QueryServiceHelper.query("sim_invoice_setting", "id", qFilter.toArray());
        }
        if (!ids.isEmpty()) {
            hasDefault = true;
        }

        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        filterGrid.addClickListener(this);
        // The grid's current condition is serialized and stored below as filter_tag.
        String filterStr = SchemeHelper.getFilterStr(filterGrid);

        // 设置值
        obj.set(INVOICE_ADDR, getModel().getValue(INVOICE_ADDR));
        obj.set(OPEN_USERBANK, getModel().getValue(OPEN_USERBANK));
        obj.set(SHOP_NO, getModel().getValue(SHOP_NO));
        obj.set(SHOP_REFERRED, getModel().getValue(SHOP_REFERRED));
        obj.set("filter_tag", filterStr);
        // ischeck is stored as the string "1" or "0": a model value whose toString is "true" gives
        // "1", and anything else gives "0".
        obj.set("ischeck", Boolean.parseBoolean(getModel().getValue("ischeck").toString()) ? "1" : "0");


        // On a conflict the save is put off. The record as JSON and its taxno go into the page
        // cache, and the confirm box's callback id sim_save_default leads to confirmCallBack.
        // Returning here leaves the dialog open.
        if (hasDefault) {
            obj.set("ischeck", "1");
            // 作为缓存 触发其他事件
            getPageCache().put(CACHE_KEY_SAVE_DEFAULT, DynamicObjectUtil.dynamicObject2Json(obj).toJSONString());
            getPageCache().put("taxno", obj.getString("taxno"));
            ViewUtil.openNormalConfirm(this, ResManager
                    .loadKDString("\u5df2\u5b58\u5728\u9ed8\u8ba4\u8bbe\u7f6e\uff0c\u662f\u5426\u66ff\u6362?", "InvoiceSettingEditPlugin_4", "imc-bdm-formplugin", new Object[0]), "sim_save_default");
            return;
        }
        // With no conflict the record is saved at once, the parent is told to refresh, and the
        // dialog closes.
        ImcSaveServiceHelper.save(obj);
        this.getView().returnDataToParent("refresh");
        this.getView().close();
    }

    /**
     * 确认框回调 回调后保存全局默认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();

        // Only a Yes answer to sim_save_default does anything. Any other answer leaves the cache
        // entry and the form as they are.
        if (callBackId.equals("sim_save_default") && event.getResult() == MessageBoxResult.Yes) {
            String objString = getPageCache().get(CACHE_KEY_SAVE_DEFAULT);
            JSONObject jsonObject = JSONObject.parseObject(objString);
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            // The record is rebuilt from the cached JSON into a fresh DynamicObject, including its
            // item data.
            DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, object);
            // 构建相同税号的过滤对象 其中有默认设置的全部设置为false
            QFilter taxNoFilter = new QFilter("taxno", "=", getPageCache().get("taxno"));
            // Only ischeck is loaded for every setting with that taxno, and each is reset to "0".
            // The update runs before the cached record is saved, so the bulk reset cannot
            // overwrite that record's ischeck "1", and it ends up as the only default.
            DynamicObject[] sameTaxNoSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", taxNoFilter.toArray());
            for (DynamicObject obj : sameTaxNoSettings) {
                obj.set("ischeck", "0");
            }
            SaveServiceHelper.update(sameTaxNoSettings);
            ImcSaveServiceHelper.save(object);
            // The cache entry is dropped only after both saves succeed.
            getPageCache().remove(CACHE_KEY_SAVE_DEFAULT);
            this.getView().returnDataToParent("refresh");
            this.getView().close();
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        // The grid is set up only if the form has it, with field keys from SchemeHelper against
        // the sim_original_bill entity.
        if (Objects.nonNull(filterGrid)) {
            List<String> fieldKeys = SchemeHelper.getFieldKeys();
            SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        bindFilterGridData();
    }

    private void bindFilterGridData() {
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);

        FilterCondition filterCondition = null;
        // This value was stored by setFilterGrid when the form was created. A blank value leaves
        // the grid unset; otherwise the JSON is deserialized into a FilterCondition and applied.
        String filterJson = SchemeHelper.getLocal();

        if (StringUtils.isNotBlank(filterJson)){
            filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        }

        if (filterCondition != null){
            filterGrid.SetValue(filterCondition);
        }
    }
}
