/*
 * Imports QR-code issue settings as new records only, checking each row just before it is saved.
 * beforeSave runs the base step, then checkData walks the rows with an iterator. For each row it
 * fills a random number, the current update date and an extend flag, then checks the invoice type,
 * the organization found by tax number, goods data and the business-system code. Rows whose
 * scantype is "1" also get device, display-flag, guidance-length and renewal checks. Any exception
 * in a row is logged against that row's start index, and the row is dropped from the list, so
 * failed rows are not saved.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * <p/>Description:二维码设置数据导入
 */
public class DynamicQRCodeSettingImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(DynamicQRCodeSettingImportPlugin.class);
    private static final String BUTTON_SCANVOICE_SETTING_SAVE = "gsave";
    private static final String BUTTON_SCANVOICE_SETTING_SAVE2 = "gsave2";
    private static final String BUTTON_SYNC_TO_ISMC = "synctoimac";
    private static final String INVSM_GOODSINFO_SETTING = "invsm_goodsinfo_setting";
    private static final String INVSM_GOODSINFO_SETTING2 = "invsm_goodsinfo_setting2";

    /**
     * Every import through this plugin defaults to the "new" import type.
     */
    @Override
    public String getDefaultImportType() {
        return "new";
    }

    /**
     * Names keyfields and importtype as the import settings locked by default, which keeps the
     * user on the new-record import chosen above.
     */
    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("importtype");
        return lockKeys;
    }

    /**
     * The base beforeSave runs first. checkData then removes failing rows from this same billdatas
     * list, so the list left after the call holds only rows that passed.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas,logger);
        checkData(billdatas,logger);
    }

    /**
     * Rows are removed through the iterator, not the list, so the list can shrink during the loop
     * without a concurrent-modification error.
     */
    private void checkData(List<ImportBillData> rowdatas, ImportLogger logger) {

        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject jsonObject = rowdata.getData();
            // The 10-character random number is not checked against existing records, so
            // uniqueness depends only on chance.
            jsonObject.put("number", RandomStringUtils.randomAlphanumeric(10));
            jsonObject.put("updatedate",new Date());
            jsonObject.put("extendflag", Boolean.TRUE);
            String taxNo = jsonObject.getString("eqinfotaxno");
            String devNo = jsonObject.getString("eqinfono");
            // Messages show a one-based row number, while the logger gets the raw start index. For
            // example, a start index of 4 is reported as row 5 in the message text.
            int index = rowdata.getStartIndex() + 1;
            try {
                if (StringUtils.isBlank(jsonObject.getString("invoicetype"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“发票类型”不能为空。", "DynamicQRCodeSettingPlugin_2", "imc-bdm-formplugin", new Object[0]), index));
                }
                // 根据数据中包含的税号获取对应的税号的组织信息
                DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                // A tax number with no matching organization rejects the row. The organization id
                // found here scopes the goods lookup below.
                if (orgDynamicObject == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行税号\"%2$s\"未找到对应组织，请检查企业信息配置。", "DynamicQRCodeSettingImportPlugin_3", "imc-bdm-formplugin", new Object[0]), index, taxNo));
                }
                Long orgId = orgDynamicObject.getLong("id");


                String goodsCode = jsonObject.getString("goodscode");
                // The goods code is optional. When one is given, the goods record is looked up
                // within that organization, and its name, price and tax rate overwrite whatever
                // the row had. A blank code leaves the imported values as they are.
                if (StringUtils.isNotBlank(goodsCode)) {
                    QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
                    DynamicObject goodsInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "name,price,taxrate", new QFilter[]{orgFilter, new QFilter("number", "=", goodsCode)});
                    if (goodsInfo == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“商品编码”不存在。", "DynamicQRCodeSettingImportPlugin_1", "imc-bdm-formplugin", new Object[0]), index));
                    }
                    jsonObject.put("goodsname", goodsInfo.getString("name"));
                    jsonObject.put("price", goodsInfo.getString("price"));
                    jsonObject.put("taxrate", goodsInfo.getString("taxrate"));
                }

                // This check runs after the goods lookup, so a name filled in from the goods code
                // counts as present.
                if (StringUtils.isBlank(jsonObject.getString("goodsname"))
                        && jsonObject.getBooleanValue("defaultgoods")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“商品名称”为空时，默认开票项不可开启。", "DynamicQRCodeSettingPlugin_3", "imc-bdm-formplugin", new Object[0]), index));
                }
                if (StringUtils.isBlank(jsonObject.getString("systemcode"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“业务系统编码”不能为空。", "DynamicQRCodeSettingPlugin_4", "imc-bdm-formplugin", new Object[0]), index));
                }
                // The business-system code must match a code in invsm_app_access_config.
                DynamicObject systemcode = BusinessDataServiceHelper.loadSingle("invsm_app_access_config", "code", new QFilter("code", "=", jsonObject.getString("systemcode")).toArray());
                if (systemcode == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“系统编码”不存在。", "DynamicQRCodeSettingImportPlugin_2", "imc-bdm-formplugin", new Object[0]), index));
                }
                // Only rows whose scantype equals the string "1" get the remaining checks. Other
                // rows are kept after the system-code check.
                if (!"1".equals(jsonObject.get("scantype"))) {
                    continue;
                }
                // The invoice types are split on commas and trimmed, so "a, b" becomes [a, b].
                List<String> invoiceArray = Arrays.stream(jsonObject.getString("invoicetype").split(",")).map(String::trim).collect(Collectors.toList());
                // If every listed type is an electronic invoice type, the device number is
                // cleared. Otherwise it is required and must match equipment under the same tax
                // number that has authstatus "1" and disen "1".
                if (!InvoiceUtils.getAllEInvoiceType().containsAll(invoiceArray)) {
                    if (StringUtils.isBlank(devNo)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“扫码类型”为“扫码开票”且“发票种类”包含非数电票时，“设备编号”不能为空。", "DynamicQRCodeSettingPlugin_5", "imc-bdm-formplugin", new Object[0]), index));
                    }
                    QFilter qFilter = new QFilter("epinfo.number", "=", taxNo)
                            .and("authstatus", "=", "1")
                            .and("disen", "=", "1")
                            .and("equipmentno", "=", devNo);

                    DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment", true),
                            qFilter.toArray());
                    if (null == equipment) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“设备编号”不存在。", "DynamicQRCodeSettingImportPlugin_0", "imc-bdm-formplugin", new Object[0]), index));
                    }
                }else{
                    jsonObject.put("eqinfono", "");
                }
                // A field that is not displayed cannot be required. The same rule applies to
                // email, and the remark tips must be blank when the remark is hidden.
                if (!jsonObject.getBooleanValue("phonedisplayflag")){
                    if(jsonObject.getBooleanValue("phonerequiredflag")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“手机号码”不显示时，“手机号码”不能设置为必填。", "DynamicQRCodeSettingPlugin_6", "imc-bdm-formplugin", new Object[0]), index));
                    }
                }
                if (!jsonObject.getBooleanValue("emaildisplayflag")){
                    if(jsonObject.getBooleanValue("emailrequiredflag")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“电子邮箱”不显示时，“电子邮箱”不能设置为必填。", "DynamicQRCodeSettingPlugin_7", "imc-bdm-formplugin", new Object[0]), index));
                    }
                }
                if (!jsonObject.getBooleanValue("remarkdisplayflag")){
                    if(StringUtils.isNotBlank(jsonObject.getString("remarktips"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“备注”不显示时，“备注提示”不需要填写。", "DynamicQRCodeSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), index));
                    }
                }
                String scanGuidence = jsonObject.getString("scanguidence");
                // String.valueOf turns a missing guidance into "null", which has length 4, so a
                // blank value passes this 200-character limit.
                if (String.valueOf(scanGuidence).length() >200){
                    throw new KDBizException(String.format(ResManager.loadKDString("扫码开票设置第%1$s行“配置异常处理指引”长度超长（限制200字符）。", "DynamicQRCodeSettingPlugin_13", "imc-bdm-formplugin", new Object[0]), index));
                }

                // 是否允许换开与换开单据时限(天) 校验
                boolean isAllowRenew = jsonObject.getBooleanValue("isallowrenew");
                String renewLimitDateStr = jsonObject.getString("renewlimitdate");

                // 1. 如果"是否允许换开"为"是"时，"换开单据时限（天）"不能为空
                if (isAllowRenew && StringUtils.isBlank(renewLimitDateStr)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行\"是否允许换开\"为是时，\"换开单据时限（天）\"不能为空。", "DynamicQRCodeSettingImportPlugin_6", "imc-bdm-formplugin", new Object[0]), index));
                }
                // 2. 如果填写了"换开单据时限（天）"，则必须为数字，且取值范围为1-999
                if (StringUtils.isNotBlank(renewLimitDateStr)) {
                    int renewLimitDate;
                    try {
                        renewLimitDate = Integer.parseInt(renewLimitDateStr.trim());
                    } catch (NumberFormatException nfe) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行\"换开单据时限（天）\"必须为数字，且取值范围为1-999。", "DynamicQRCodeSettingImportPlugin_4", "imc-bdm-formplugin", new Object[0]), index));
                    }
                    if (renewLimitDate < 1 || renewLimitDate > 999) {
                        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行\"换开单据时限（天）\"超出取值范围1-999。", "DynamicQRCodeSettingImportPlugin_5", "imc-bdm-formplugin", new Object[0]), index));
                    }
                }
            }catch (Exception e){
                logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
                iterator.remove();
            }

        }
    }
}
