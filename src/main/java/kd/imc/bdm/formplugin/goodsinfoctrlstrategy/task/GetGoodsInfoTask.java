/*
 * Scheduled task that collects invoicing items (开票项) from invoices and saves them as
 * bdm_goods_info records for the current organization. execute takes a per-organization lock,
 * splits the requested date range into days, and loads each day's invoices. Image-intake invoices
 * come from three rim tables and are first converted by createInvoiceByRim; other invoices come
 * from sim_vatinvoice. Each invoice then goes through addGoodsInfo, which uses checkItemInfo and
 * buildFilter to decide whether to create or overwrite a record through buildNewGoodsInfo. One
 * StringBuilder is passed down through the whole run to collect save errors, and it is returned
 * with the final result.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GetGoodsInfoConstant;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 实现类，自动获取开票项的定时任务
 *
 */
public class GetGoodsInfoTask extends AbstractTask {

    /**
     * Used only to log how many invoices each rim table returned for a day.
     */
    private static final Log LOGGER = LogFactory.getLog(GetGoodsInfoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Reports 0% before any work. Per-day progress messages follow inside the loop.
        feedbackProgress(0, ResManager.loadKDString("开始获取开票项", "GetGoodsInfoPlugin_0", "imc-bdm-formplugin"), null);
        // The task parameters arrive nested under the "request" key; every option below is read
        // from this inner map.
        Map<String, Object> request = (Map<String, Object>) map.get("request");

        // The lock name includes the org id, so only runs for the same organization block each
        // other. try-with-resources closes the lock on every exit path, including the early
        // return.
        try (DLock lock = DLock.create("GoodsInfoTaskLock" + RequestContext.get().getOrgId())) {
            Map<String, Object> result = new HashMap<>();

            // If the lock is not obtained within the tryLock(1000) call, the result carries
            // success=false and a message naming the org id, and no invoice is read.
            if (!lock.tryLock(1000)) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("组织“%s”正在“获取开票项”，请“获取”完成后再进行操作。", "GetGoodsInfoPlugin_1", "imc-bdm-formplugin"),
                        RequestContext.get().getOrgId()));
                feedbackCustomdata(result);
                return;
            }

            // 是否覆盖已有开票项
            boolean isCover = "1".equals(request.get("cover"));
            // Only "2" selects the image-intake (rim) branch. Any other value, including null,
            // falls through to the sim_vatinvoice branch.
            String method = (String) request.get("method");
            String endDate = (String) request.get("endDate");
            String startDate = (String) request.get("startDate");

            String taxNoString = (String) request.get("taxNoString");
            // For rim invoices these are matched as buyer tax numbers; for sim invoices they are
            // matched as seller tax numbers.
            List<String> taxNos = (List<String>) request.get("taxNos");
            // 重复判断依据，逗号分隔
            String repeat = request.get("repeat") == null ? "" : (String) request.get("repeat");

            // Each element is a {start, end} pair. The filters below use start as exclusive and
            // end as inclusive, so adjacent days do not overlap.
            List<Date[]> list = DateUtils.splitByDay(startDate, endDate, true);

            // 发票查询条件构建
            QFilter qFilter;
            boolean isRimInvoice = "2".equals(method);

            if (isRimInvoice) {
                // 影像进项
                qFilter = new QFilter("type", "=", "0");
                // Rim invoices are selected by buyer. The optional seller list below narrows them
                // further.
                qFilter.and("buyer_tax_no", "in", taxNos);
                // 销方纳税人识别号
                if (StringUtils.isNotBlank(taxNoString)) {
                    // The comma-separated seller list is not trimmed, so "A, B" yields " B", which
                    // only matches a value with that leading space.
                    String[] splitTaxNos = taxNoString.split(",");
                    qFilter.and("saler_tax_no", "in", splitTaxNos);
                }
            } else {
                // 100发票
                qFilter = new QFilter("issuetype", "=", "0");
                qFilter.and("salertaxno", "in", taxNos);
            }
            // num is the 1-based index of the day being processed; it drives both the progress
            // percentage and the message.
            int num = 1;
            // Shared by every invoice in the run; buildNewGoodsInfo appends one line per save
            // error.
            StringBuilder returnMsg = new StringBuilder();
            for (Date[] dayRange : list) {
                // For example, with 3 days the progress values are 33, 66 and 100, from integer
                // division in calculateProgress.
                feedbackProgress(calculateProgress(num, list.size()),
                        String.format(ResManager.loadKDString("共处理%1$s天发票，正在处理第%2$s天发票", "GetGoodsInfoPlugin_4", "imc-bdm-formplugin"), list.size(), num),
                        null);
                if (isRimInvoice) {
                    // 按照type把对应的表转成DynamicObject，再转成100格式，再走公共构建逻辑 普票rim_inv_ordinary 专票rim_inv_special 电子rim_inv_electric
                    QFilter timeFilter = new QFilter("invoice_date", ">", dayRange[0]).and("invoice_date", "<=", dayRange[1]).and(qFilter);
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_inv_ordinary", PropertieUtil.getAllPropertiesSplitByComma("rim_inv_ordinary", true),
                            timeFilter.toArray());
                    LOGGER.info("GetGoodsInfoTask Rim rim_inv_ordinary 发票数量：{}", invoices.length);
                    rimInvoiceAddGoodsInfo(invoices, isCover, repeat, returnMsg);

                    invoices = BusinessDataServiceHelper.load("rim_inv_special", PropertieUtil.getAllPropertiesSplitByComma("rim_inv_special", true),
                            timeFilter.toArray());
                    LOGGER.info("GetGoodsInfoTask Rim rim_inv_special 发票数量：{}", invoices.length);
                    rimInvoiceAddGoodsInfo(invoices, isCover, repeat, returnMsg);

                    invoices = BusinessDataServiceHelper.load("rim_inv_electric", PropertieUtil.getAllPropertiesSplitByComma("rim_inv_electric", true),
                            timeFilter.toArray());
                    LOGGER.info("GetGoodsInfoTask Rim rim_inv_electric 发票数量：{}", invoices.length);
                    rimInvoiceAddGoodsInfo(invoices, isCover, repeat, returnMsg);
                } else {
                    // 100发票直接走公共构建逻辑
                    QFilter timeFilter = new QFilter("issuetime", ">", dayRange[0]).and("issuetime", "<=", dayRange[1]);
                    // Loads every property so that items and their fields are available to
                    // addGoodsInfo.
                    DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                            timeFilter.and(qFilter).toArray());
                    for (DynamicObject invoice : invoices) {
                        // Source "1" marks records created from sim invoices; the rim path passes
                        // "2".
                        addGoodsInfo(invoice, isCover, repeat, returnMsg, "1");
                    }
                }
                num++;
            }
            // success is true even when some items failed; those failures are reported only
            // through errMsg.
            result.put("success", Boolean.TRUE);
            result.put("errMsg", returnMsg.toString());
            feedbackCustomdata(result);
        }
    }

    /**
     * Converts each rim invoice into an unsaved sim_vatinvoice-shaped object so that addGoodsInfo
     * can read the same field names in both branches.
     */
    private void rimInvoiceAddGoodsInfo(DynamicObject[] invoices, boolean isCover, String repeat, StringBuilder returnMsg) {
        for (DynamicObject rimInvoice : invoices) {
            DynamicObject invoice = createInvoiceByRim(rimInvoice);
            addGoodsInfo(invoice, isCover, repeat, returnMsg, "2");
        }
    }

    /**
     * Integer percentage. The caller only invokes it inside the day loop, so size is at least 1
     * here.
     */
    private int calculateProgress(int num, int size) {
        return num * 100 / size;
    }

    /**
     * For each usable item, looks up existing goods infos that match buildFilter. If none match,
     * or none has a tax code equal to the item's goods code, a new record is created. If one
     * matches, it is overwritten only when isCover is set; otherwise the item is left alone.
     */
    private void addGoodsInfo(DynamicObject invoice, boolean isCover, String repeat, StringBuilder returnMsg, String source) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            return;
        }

        // When any item has seq 0, numbering is treated as zero-based, and error messages add 1 to
        // report row numbers from 1.
        boolean isStartZero = items.stream().anyMatch((item) -> {
            return item.getInt("seq") == 0;
        });
        // Kept only for error messages, so a failure can be traced to its invoice.
        String invoiceNo = invoice.getString("invoiceno");

        for (DynamicObject item : items) {
            // Items rejected by checkItemInfo are skipped silently and produce no message.
            if (checkItemInfo(item)) {
                continue;
            }
            QFilter qFilter = buildFilter(item, repeat);
            DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_goods_info", true), qFilter.toArray());

            if (goodsInfos.length == 0) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
                buildNewGoodsInfo(dynamicObject, item, true, invoiceNo, returnMsg, isStartZero, source);
                continue;
            }

            // 输入后的编码和数据库里某条开票项的编码匹配
            DynamicObject goodsCodeInfo = null;
            for (DynamicObject goodsInfo : goodsInfos) {
                // goodscode is non-blank here, because checkItemInfo skipped items where it is
                // blank.
                String goodsCode = item.getString("goodscode");
                String taxCode = goodsInfo.getDynamicObject("taxcode").getString("mergecode");
                // The first candidate whose tax classification merge code equals the item's goods
                // code wins. Later candidates are ignored.
                if (goodsCode.equals(taxCode)) {
                    goodsCodeInfo = goodsInfo;
                    break;
                }
            }
            if (null == goodsCodeInfo) {
                // 编码未匹配到 新增
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_goods_info");
                buildNewGoodsInfo(dynamicObject, item, true, invoiceNo, returnMsg, isStartZero, source);
            } else {
                // 允许覆盖 直接覆盖原位置
                if (isCover) {
                    // Reuses the loaded record with isNew=false, so its org, creator, status and
                    // number stay as they are.
                    buildNewGoodsInfo(goodsCodeInfo, item, false, invoiceNo, returnMsg, isStartZero, source);
                }
            }
        }
    }

    /**
     * Returns true when the item must be skipped: the goods code or tax rate is blank, or the
     * preference flag and policy type disagree. A null taxpremark counts as "0". For example,
     * taxpremark "1" with a blank zzstsgl is skipped, and so is a present zzstsgl with taxpremark
     * null.
     */
    private boolean checkItemInfo(DynamicObject item) {
        String taxPreMark = item.getString("taxpremark") == null ? "0" : item.getString("taxpremark");
        return StringUtils.isBlank(item.getString("goodscode")) ||
                StringUtils.isBlank(item.getString("taxrate")) ||
                (StringUtils.isBlank(item.getString("zzstsgl")) && taxPreMark.equals("1")) ||
                (!StringUtils.isBlank(item.getString("zzstsgl")) && taxPreMark.equals("0"));
    }

    /**
     * Matches whole comma-separated codes after trimming, so "specification, unit" still matches
     * the unit code despite the space.
     */
    private boolean repeatCheck(String repeat, String fieldCode) {
        return Arrays.stream(repeat.split(",")).map(String::trim).anyMatch(part -> part.equals(fieldCode));
    }

    /**
     * Name, tax rate, preference flag and policy type always take part in the match.
     * Specification, unit and unit price are added only when their codes appear in the repeat
     * list.
     */
    private QFilter buildFilter(DynamicObject item, String repeat) {
        // 名字前可能有*分隔的前缀，取最后一个*号之后的部分
        String goodsName = item.getString("goodsname");
        // For example, "*运输服务*客运" is matched as "客运". A name without '*' is used whole, because
        // lastIndexOf returns -1 and substring(0) keeps everything.
        QFilter qFilter = new QFilter(GetGoodsInfoConstant.RepeatConditionEnum.GOODS_NAME.getBaseField(), "=", goodsName.substring(goodsName.lastIndexOf('*') + 1));
        // 税率
        String taxRate = item.getString("taxrate");
        qFilter.and(GetGoodsInfoConstant.RepeatConditionEnum.TAX_RATE.getBaseField(), "=", taxRate);
        // 优惠标志
        String privilegeFlag = item.getString("taxpremark");
        qFilter.and(GetGoodsInfoConstant.RepeatConditionEnum.PRIVILEGE_FLAG.getBaseField(), "=", privilegeFlag);
        // 优惠政策类型
        String privilegeType = item.getString("zzstsgl");
        qFilter.and(GetGoodsInfoConstant.RepeatConditionEnum.PRIVILEGE_TYPE.getBaseField(), "=", privilegeType);

        if (repeatCheck(repeat, GetGoodsInfoConstant.RepeatConditionEnum.SPECIFICATION.getCode())) {
            // 规格型号
            String specification = item.getString("specification");
            qFilter.and(GetGoodsInfoConstant.RepeatConditionEnum.SPECIFICATION.getBaseField(), "=", specification);
        }
        if (repeatCheck(repeat, GetGoodsInfoConstant.RepeatConditionEnum.UNIT.getCode())) {
            // 单位
            String unit = item.getString("unit");
            qFilter.and(GetGoodsInfoConstant.RepeatConditionEnum.UNIT.getBaseField(), "=", unit);
        }
        if (repeatCheck(repeat, GetGoodsInfoConstant.RepeatConditionEnum.UNIT_PRICE.getCode())) {
            // 单价 含税or不含
            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
            // 不含
            QFilter unitPriceFilter = new QFilter(GetGoodsInfoConstant.RepeatConditionEnum.UNIT_PRICE.getBaseField(), "=", unitPrice).and("isinclusive", "=", "0");
            // 含
            QFilter taxUnitPriceFilter = new QFilter(GetGoodsInfoConstant.RepeatConditionEnum.UNIT_PRICE.getBaseField(), "=", taxUnitPrice).and("isinclusive", "=", "1");
            qFilter.and(unitPriceFilter.or(taxUnitPriceFilter));
        }
        return qFilter;
    }

    /**
     * Fills the record from the item, then saves it. isNew controls whether organization, creator,
     * status, control strategy, enable flag and number are set; these are needed only for records
     * that do not exist yet.
     */
    private void buildNewGoodsInfo(DynamicObject dynamicObject, DynamicObject item, boolean isNew, String invoiceNo, StringBuilder returnMsg, boolean isStartZero, String source) {
        // 名字前可能有*分隔的前缀，取最后一个*号之后的部分
        dynamicObject.set("name", item.getString("goodsname").substring(item.getString("goodsname").lastIndexOf('*') + 1));
        dynamicObject.set("specifications", item.getString("specification"));
        dynamicObject.set("unit", item.getString("unit"));
        // Always the tax-exclusive unit price, which is why isinclusive is fixed to "0" on the
        // next line.
        dynamicObject.set("price", item.getString("unitprice"));
        dynamicObject.set("isinclusive", "0");
        dynamicObject.set("taxrate", item.getString("taxrate"));
        dynamicObject.set("privilegeflag", item.getString("taxpremark"));
        dynamicObject.set("privilegetype", item.getString("zzstsgl"));
        // 新增的获取的开票项默认优先
        dynamicObject.set("priority", "1");
        dynamicObject.set("createsource", source);

        // Looks up the tax classification by the item's goods code. If none exists, the method
        // returns before saving, and nothing is written to returnMsg.
        DynamicObject[] taxCodes = BusinessDataServiceHelper.load("er_taxclasscode", "", new QFilter("mergecode", "=", item.getString("goodscode")).toArray());
        if (taxCodes.length == 0) {
            return;
        }
        dynamicObject.set("taxcode", taxCodes[0]);

        if (isNew) {
            long orgId = RequestContext.get().getOrgId();
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            // Only the id is set; this is a reference to the current organization, used for the
            // create, owning and using org fields.
            org.set("id", orgId);
            dynamicObject.set("createorg", org);
            dynamicObject.set("org", org);
            dynamicObject.set("useorg", org);
            dynamicObject.set("creator", RequestContext.get().getUserId());
            dynamicObject.set("status", "C");
            dynamicObject.set("ctrlstrategy", "7");
            dynamicObject.set("enable", "1");
            // 生成编号
            dynamicObject.set("number", generateKpxSerial());
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bdm_goods_info", new DynamicObject[] {dynamicObject}, null);
        // Only validation errors are collected. Each one becomes a line naming the invoice number
        // and row.
        if (!operationResult.isSuccess()) {
            // For example, an item with seq 0 on a zero-based invoice is reported as row 1. Rim
            // items are numbered from 1 by createInvoiceByRim, so they are reported unchanged.
            int seq = isStartZero ? item.getInt("seq") + 1 : item.getInt("seq");
            Optional.ofNullable(operationResult.getValidateResult().getValidateErrors()).orElseGet(Collections::emptyList)
                    .stream()
                    .flatMap(v -> v.getAllErrorInfo().stream())
                    .map(e -> formatError(e, invoiceNo, seq))
                    .forEach(line -> {
                        // A separator is added only between messages, so the text has no leading
                        // blank line.
                        if (returnMsg.length() > 0) {
                            returnMsg.append(System.lineSeparator());
                        }
                        returnMsg.append(line);
                    });
        }
    }

    /**
     * Builds one localized line: invoice number, 1-based row, and the validation message.
     */
    private static String formatError(OperateErrorInfo e, String invoiceNo, int seq) {
        return String.format(
                ResManager.loadKDString("发票号码[%1$s]第[%2$s]行明细添加开票项失败，失败原因：%3$s", "GetGoodsInfoPlugin_5", "imc-bdm-formplugin"),
                invoiceNo,
                seq,
                e.getMessage());
    }

    // 生成开票项编号：KPX + 日期 + 4位随机串
    public static String generateKpxSerial() {
        // 获取当前日期，格式为 yyyyMMdd
        String datePart = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // 生成长度为 4 的随机字符串
        String randomPart = RandomString.nextString(4, false, false).toUpperCase();
        // 拼接日期部分和随机部分
        return "KPX" + datePart + randomPart;
    }

    /**
     * Maps rim header and item fields onto a new, unsaved sim_vatinvoice object. Pair row types,
     * the list-invoice mark and the special type are derived here; the special type, drawer and
     * buyer property are then overridden from any saved sim invoice with the same invoice number.
     */
    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("issuetime", rimInvoice.get("invoice_date"));
        DynamicObject invoiceType = rimInvoice.getDynamicObject("invoice_type");
        if (invoiceType != null) {
            invoice.set("invoicetype", InvoiceType.getInvoiceTypeCodeByBaseCode(invoiceType.getString("number")));
        }
        invoice.set("salertaxno", rimInvoice.get("saler_tax_no"));
        invoice.set("salername", rimInvoice.get("saler_name"));

        // The electric table's type name is used to skip bank and address fields that are read
        // only from the other rim tables.
        String name = rimInvoice.getDynamicObjectType().getName();
        if (!"rim_inv_electric".equals(name)) {
            invoice.set("salerbank", rimInvoice.get("saler_account"));
            invoice.set("saleraddr", rimInvoice.get("saler_address_phone"));
            invoice.set("buyerbank", rimInvoice.get("buyer_account"));
            invoice.set("buyeraddr", rimInvoice.get("buyer_address_phone"));
        }

        invoice.set("buyertaxno", rimInvoice.get("buyer_tax_no"));
        invoice.set("buyerproperty", "0");
        invoice.set("buyername", rimInvoice.get("buyer_name"));

        invoice.set("totalamount", rimInvoice.get("total_amount"));
        invoice.set("totaltax", rimInvoice.get("total_tax_amount"));
        invoice.set("invoiceamount", rimInvoice.get("invoice_amount"));
        // Only copied when the rim object's type has an invoice_code field.
        if (DynamicObjectUtil.checkDynamicObjectHasField(rimInvoice, "invoice_code")) {
            invoice.set("invoicecode", rimInvoice.get("invoice_code"));
        }
        invoice.set("invoiceno", rimInvoice.get("invoice_no"));

        // Each converted invoice gets a fresh bill number, because the object is built new rather
        // than loaded.
        invoice.set("billno", UUID.getBatchNumber());

        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(rimInvoice.getDynamicObject("org")));
        // 默认不含税
        invoice.set("hsbz", "0");
        invoice.set("remark", rimInvoice.get("remark"));

        // 明细
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        DynamicObjectCollection rimItems = rimInvoice.getDynamicObjectCollection("items");

        // Stays "00" unless some item's goods code starts with the toll prefix. A saved invoice
        // found below can still replace it.
        String specialType = "00";
        for (int i = 0; i < rimItems.size(); i++) {
            DynamicObject rimItem = rimItems.get(i);
            DynamicObject item = invoiceItems.addNew();
            // Numbering starts at 1, so addGoodsInfo sees no seq 0 for rim invoices and reports
            // rows unchanged.
            item.set("seq", i + 1);
            item.set("goodsname", rimItem.get("goods_name"));
            item.set("goodscode", rimItem.get("goods_code"));
            item.set("specification", rimItem.get("spec_model"));
            item.set("unitprice", rimItem.get("unit_price"));
            BigDecimal num = rimItem.getBigDecimal("num");
            item.set("num", num);
            // Removes trailing zeros so the stored rate compares by text, e.g. 0.130 becomes
            // "0.13".
            item.set("taxrate", rimItem.getBigDecimal("tax_rate").stripTrailingZeros().toString());
            item.set("unit", rimItem.get("unit"));
            item.set("amount", rimItem.get("detail_amount"));
            item.set("tax", rimItem.get("tax_amount"));
            // Tax-inclusive amount is amount plus tax, e.g. 100 + 13 = 113. It feeds the
            // unit-price division below.
            item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));

            if (num != null && num.compareTo(BigDecimal.ZERO) != 0) {
                // Scale 8 with rounding HALF_UP: 113 / 3 gives 37.66666667. A null or
                // zero quantity leaves taxunitprice unset.
                item.set("taxunitprice", item.getBigDecimal("taxamount").divide(num, 8, RoundingMode.HALF_UP));
            }

            // 车辆通行费 1030402
            if (item.getString("goodscode").startsWith("1030402")) {
                specialType = "11";
            }

            // A positive amount is a normal row "0". A zero or negative amount is marked "1" and
            // the row before it, if any, becomes "2", pairing the two rows.
            if (item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0) {
                item.set("rowtype", "0");
            } else {
                item.set("rowtype", "1");
                if (i > 0) {
                    invoiceItems.get(i - 1).set("rowtype", "2");
                }
            }

            // Preference flag and policy type are copied as-is. The check below defaults the flag
            // to "0" only when both are blank, which lets checkItemInfo accept such items.
            item.set("taxpremark", rimItem.get("preferential_policy"));
            item.set("zzstsgl", rimItem.get("vat_exception"));

            if (StringUtils.isBlank(item.getString("zzstsgl")) && StringUtils.isBlank(item.getString("taxpremark"))) {
                item.set("taxpremark", "0");
            }
        }

        // 明细超过8行时标记为清单发票
        if (invoiceItems.size() > 8) {
            invoice.set("inventorymark", "1");
        } else {
            invoice.set("inventorymark", "0");
        }
        invoice.set("specialtype", specialType);

        // 按发票号码取已有的发票信息覆盖
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "specialtype", "drawer", "buyerproperty"),
                new QFilter("invoiceno", "=", rimInvoice.get("invoice_no")).toArray());
        if (blueInvoice != null) {
            invoice.set("specialtype", blueInvoice.getString("specialtype"));
            invoice.set("drawer", blueInvoice.getString("drawer"));
            invoice.set("buyerproperty", blueInvoice.getString("buyerproperty"));
        }

        // The returned object is never saved here. It only feeds addGoodsInfo.
        return invoice;
    }
}
