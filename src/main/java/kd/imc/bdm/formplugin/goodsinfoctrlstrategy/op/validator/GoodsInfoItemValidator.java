/*
 * Rejects goods info records whose item rows repeat each other or clash with rows of other records
 * in the same org and priority. checkItems first runs checkRestoreRow, which validates each row's
 * unit conversion rate and finds repeats within the record. It then walks the rows in batches of
 * 200. For each batch, getItemFilterAndSetMessages builds an OR of per-source-type row conditions
 * plus a list of display messages, and any matching stored record sends the batch to showErrorTip,
 * which always throws. Each KDBizException is caught in validate and becomes that record's error
 * message, so later records are still checked.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.formplugin.goodsinfo.message.GoodsInfoItemMessage;

/**
 * 商品信息校验器
 *
 */
public class GoodsInfoItemValidator extends AbstractValidator {

    /**
     * Logs when a batch stops at its 200-row cap, and logs each clashing message reported by
     * showErrorTip.
     */
    private static final Log LOGGER = LogFactory.getLog(GoodsInfoItemValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject goodsInfo = dataEntity.getDataEntity();
            try {
                checkItems(goodsInfo);
            } catch (KDBizException e) {
                // The first failed check of a record ends that record's validation, and the
                // message is attached to that record only.
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * Order matters: in-record repeats and bad conversion rates are reported before any database
     * query runs, and the first batch that finds a clash throws, so later batches are never
     * queried.
     */
    private void checkItems(DynamicObject goodsInfo) {
        // 验证一
        DynamicObjectCollection items = goodsInfo.getDynamicObjectCollection("bdm_goods_info_item");
        // A record with no item rows passes without any check.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // 验证二：单位转换率及分录重复校验
        checkRestoreRow(items);
        // 验证三
        long id = goodsInfo.getLong("id");
        Long priority = goodsInfo.getLong("priority");
        //分批处理：每200条分录构造一次查询
        int loopTime = items.size() / 200 + (items.size() % 200 > 0 ? 1 : 0);
        //循环分批构造查询语句和提示语
        for (int i = 0; i < loopTime; i++) {
            // Built fresh for each batch, so an error names only rows of the current batch.
            List<GoodsInfoItemMessage> messageList = Lists.newArrayListWithExpectedSize(items.size());
            QFilter itemFilter = getItemFilterAndSetMessages(items, messageList, i);
            // A batch with no row of a handled source type has nothing to clash with.
            if (itemFilter == null) {
                continue;
            }
            //查询
            QFilter filter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.get("org")));
            filter.and("priority", "=", priority);
            // A nonzero id keeps the record from matching its own stored copy; a zero id adds no
            // exclusion.
            if (id != 0) {
                filter.and("id", "!=", id);
            }
            filter.and(itemFilter);
            String selectProperties = "id,bdm_goods_info_item.sourcetype,bdm_goods_info_item.material_name,bdm_goods_info_item.materialtype,bdm_goods_info_item.material_no,bdm_goods_info_item.material_modelnum,bdm_goods_info_item.modelnum_code,bdm_goods_info_item.expenseitem";
            DynamicObject[] infos = BusinessDataServiceHelper.load("bdm_goods_info", selectProperties, filter.toArray());
            // Any loaded record means at least one row clashes, and showErrorTip then throws.
            if (infos.length > 0) {
                showErrorTip(messageList, infos);
            }
        }
    }

    /**
     * 根据查询结果查找重复的提示拼接成提示消息
     */
    private void showErrorTip(List<GoodsInfoItemMessage> messageList, DynamicObject[] infos) {
        //相同的只提示一次
        Set<GoodsInfoItemMessage> messageSet = Sets.newHashSet();
        StringBuilder sb = new StringBuilder();
        // Rebuilds messages from every row of the clashing records, shaped like those
        // getItemFilterAndSetMessages made for the current rows, so the two can be compared by set
        // membership.
        for (DynamicObject info : infos) {
            // 验证三
            // 判断
            DynamicObjectCollection infoItems = info.getDynamicObjectCollection("bdm_goods_info_item");
            for (DynamicObject infoItem : infoItems) {
                // A blank or "0" source type takes the plain material branch below; within this
                // branch, types other than 1, 2 and 5 add nothing.
                if (!("0".equals(infoItem.getString("sourcetype"))) && !StringUtils.isBlank(infoItem.getString("sourcetype"))) {
                    if ("1".equals(infoItem.getString("sourcetype"))) {
                        // 物料分类
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getDynamicObject("materialtype").getString("name")));

                    } else if ("2".equals(infoItem.getString("sourcetype"))) {
                        // 商品 名称&编码
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"), infoItem.getString("material_modelnum")));
                        String modelCode = infoItem.getString("modelnum_code");
                        if (StringUtils.isNotBlank(modelCode)) {
                            // A goods code gets its own message with empty name and model,
                            // matching the separate code message built for the current rows.
                            messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), "", "", modelCode));
                        }
                    } else if ("5".equals(infoItem.getString("sourcetype"))) {
                        //费用项目
                        messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("expenseitem".concat(".name"))));
                    }
                } else {
                    //物料
                    messageSet.add(new GoodsInfoItemMessage(infoItem.getString("sourcetype"), infoItem.getString("material_name"), infoItem.getString("material_modelnum")));
                }
            }
        }

        // Only current-batch messages that are also in messageSet are named, in the batch's row
        // order. A message with a code is shown by that code; any other is shown by its source
        // type label and name. The model number is appended when present.
        for (int i = 0; i < messageList.size(); i++) {
            GoodsInfoItemMessage message = messageList.get(i);
            String name = message.getName();
            //来源类型
            String type = GoodsInfoConstant.SourceTypeEnum.getValueByCode(message.getSourceType()).getValue();
            //规格型号
            String modelUnit = message.getModelUnit();
            String modelCode = message.getModelCode();
            if (messageSet.contains(message)) {
                if (StringUtils.isNotBlank(modelCode)) {
                    String tipMsg = ResManager.loadKDString("商品编码:", "GoodsInfoItemValidator_13", "imc-bdm-formplugin", new Object[0]);
                    sb.append(tipMsg).append(modelCode);
                } else {
                    sb.append(type).append(':').append(name);
                }
                if (StringUtils.isNotBlank(modelUnit)) {
                    String tipMsg = String.format(ResManager.loadKDString("%1$s规格型号:%2$s", "GoodsInfoItemValidator_14", "imc-bdm-formplugin", new Object[0]), ",", modelUnit);
                    sb.append(tipMsg);
                }
                // A separator is appended after each named entry unless it is the batch's last
                // message.
                if (i < messageList.size() - 1) {
                    sb.append('，');
                }
                LOGGER.info(message.toString());
            }
        }

        // Throws on every call, so any loaded record fails the whole record being validated.
        throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"优先级已存在，请修改后重新提交。", "GoodsInfoItemValidator_3", "imc-bdm-formplugin", new Object[0]), sb));

    }

    /**
     * 校验单位转换率，并检查分录之间的重复行
     */
    private void checkRestoreRow(List<DynamicObject> items) {
        // 分录去重复
        Set<GoodsInfoItemMessage> messagesSet = Sets.newHashSetWithExpectedSize(items.size());
        // Rows are compared in order, and the first repeat found throws, naming the key of the
        // later row.
        for (DynamicObject item : items) {
            GoodsInfoConstant.SourceTypeEnum sourceType = GoodsInfoConstant.SourceTypeEnum.getValueByCode(item.getString("sourcetype"));
            String modelnumRate = item.getString("modelnum_rate");
            if (StringUtils.isNotBlank(modelnumRate)) {
                try {
                    // A rate that does not parse, or that BigDecimalUtil.lessZero flags, is
                    // rejected with the same text: the inner KDBizException is caught by the catch
                    // below and rethrown with that same message.
                    BigDecimal bigDecimal = new BigDecimal(modelnumRate);
                    if (BigDecimalUtil.lessZero(bigDecimal)) {
                        throw new KDBizException(ResManager.loadKDString("“单位转换率”只能填写正数数字。", "GoodsInfoItemValidator_4", "imc-bdm-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("“单位转换率”只能填写正数数字。", "GoodsInfoItemValidator_4", "imc-bdm-formplugin", new Object[0]));
                }
            }
            // Plain material rows and unhandled source types get no in-record repeat check here.
            switch (sourceType) {
                case MATERIAL_TYPE:
                    // The material type key is name:number, so two types that share a name but not
                    // a number are not repeats.
                    String materialTypeName = item.getString("materialtype".concat(".name")) + ":" + item.getString("materialtype".concat(".number"));
                    GoodsInfoItemMessage message = new GoodsInfoItemMessage(item.getString("sourcetype"), materialTypeName);
                    if (messagesSet.contains(message)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("物料分类“%s”已重复。", "GoodsInfoItemValidator_5", "imc-bdm-formplugin", new Object[0]), message.getName()));
                    }
                    messagesSet.add(message);
                    break;
                case GOODS_NAME:
                    // 需要规格型号
                    message = new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum"));
                    if (messagesSet.contains(message)) {
                        StringBuilder tip = new StringBuilder(ResManager.loadKDString("商品名称:", "GoodsInfoItemValidator_6", "imc-bdm-formplugin", new Object[0]));
                        tip.append(message.getName());
                        appendModelUnit(message.getModelUnit(), tip);
                        tip.append(ResManager.loadKDString("已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin", new Object[0]));
                        throw new KDBizException(tip.toString());
                    }
                    messagesSet.add(message);
                    // 商品编码
                    String modelnumCode = item.getString("modelnum_code");
                    if (StringUtils.isNotBlank(modelnumCode)) {
                        // A filled goods code is also checked on its own, so two goods rows with
                        // different names but the same code are repeats.
                        message = new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", modelnumCode);
                        if (messagesSet.contains(message)) {
                            StringBuilder tip = new StringBuilder(ResManager.loadKDString("商品编码:", "GoodsInfoItemValidator_1", "imc-bdm-formplugin", new Object[0]));
                            tip.append(message.getModelCode());
                            tip.append(ResManager.loadKDString("已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin", new Object[0]));
                            throw new KDBizException(tip.toString());
                        }
                        messagesSet.add(message);
                    }


                    break;
                case EXPENSE_ITEM:
                    // The expense key is number_name.
                    String name = item.getString("expenseitem".concat(".number")) + "_" + item.getString("expenseitem".concat(".name"));
                    message = new GoodsInfoItemMessage(item.getString("sourcetype"), name);
                    if (messagesSet.contains(message)) {
                        StringBuilder tip = new StringBuilder(ResManager.loadKDString("费用项目:", "GoodsInfoItemValidator_8", "imc-bdm-formplugin", new Object[0]));
                        tip.append(message.getName());
                        tip.append(ResManager.loadKDString("已重复", "GoodsInfoItemValidator_7", "imc-bdm-formplugin", new Object[0]));
                        throw new KDBizException(tip.toString());
                    }
                    messagesSet.add(message);
                    break;
                default:
                    break;
            }
        }
    }

    private void appendModelUnit(String modelUnit, StringBuilder tip) {
        if (StringUtils.isNotBlank(modelUnit)) {
            tip.append(",").append(ResManager.loadKDString("规格型号:", "GoodsInfoItemValidator_2", "imc-bdm-formplugin", new Object[0])).append(modelUnit);
        }
    }

    /**
     * Builds the OR filter and display messages for batch seq, covering up to 200 rows starting at
     * row 200*seq. Each handled row must have its key field, or the batch throws. Material and
     * goods rows add an equality condition tied to their source type code, material type rows add
     * their primary key to one "in" list, and expense rows add their expense item id. Returns null
     * when the batch has no row of a handled type.
     */
    private QFilter getItemFilterAndSetMessages(List<DynamicObject> items, List<GoodsInfoItemMessage> messageList, int seq) {
        List<Long> materialTypePks = Lists.newArrayListWithCapacity(items.size());
        QFilter materialFilter = null;
        QFilter goodsNameFilter = null;
        QFilter modelCodeFilter = null;
        QFilter expenseFilter = null;
        QFilter itemFilter = null;
        //seq是循环构造查询语句，跳过前seq个批次的分录
        int start = 200 * seq;
        int count = 0;
        for (int i = start; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            //count用于限制每批最多处理200条分录
            if (count >= 200) {
                LOGGER.info("getItemFilterAndSetMessages:" + seq);
                break;
            }
            count = count + 1;
            String sourceTypeCode = item.getString("sourcetype");
            GoodsInfoConstant.SourceTypeEnum sourceTypeEnum = GoodsInfoConstant.SourceTypeEnum.getValueByCode(sourceTypeCode);
            switch (sourceTypeEnum) {
                case MATERIAL:
                    if (StringUtils.isBlank(item.get("material_no"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为\"物料\"时，物料不能为空", "GoodsInfoItemValidator_9", "imc-bdm-formplugin", new Object[0]));
                    }
                    materialFilter = getMaterialFilter(materialFilter, item);
                    // Every handled row appends its message in row order, and showErrorTip later
                    // walks them in that order.
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));
                    break;
                case MATERIAL_TYPE:
                    if (Objects.isNull(item.get("materialtype")) || StringUtils.isBlank(item.get("sourcetype"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为“物料分类”时，“物料分类”不能为空。", "GoodsInfoItemValidator_10", "imc-bdm-formplugin", new Object[0]));
                    }
                    // The primary key is read through its string form into a long for the "in"
                    // condition.
                    materialTypePks.add(Long.parseLong(String.valueOf(item.getDynamicObject("materialtype").getPkValue())));
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getDynamicObject("materialtype").getString("name")));
                    break;
                case GOODS_NAME:
                    if (Objects.isNull(item.get("material_name")) || StringUtils.isBlank(item.get("material_name"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为“商品”时,“商品名称”不能为空。", "GoodsInfoItemValidator_11", "imc-bdm-formplugin", new Object[0]));
                    }
                    goodsNameFilter = getGoodsNameFilter(goodsNameFilter, item);

                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("material_name"), item.getString("material_modelnum")));
                    // A goods code adds a second condition and a second message, so one row can
                    // yield two entries in messageList.
                    if (StringUtils.isNotBlank(item.get("modelnum_code"))) {
                        modelCodeFilter = getModelCodeFilter(modelCodeFilter, item);
                        messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), "", "", item.getString("modelnum_code")));
                    }
                    break;
                case EXPENSE_ITEM:
                    if (Objects.isNull(item.get("expenseitem")) || StringUtils.isBlank(item.get("expenseitem"))) {
                        throw new KDBizException(ResManager.loadKDString("来源类型为“费用项目”时,“费用项目”不能为空。", "GoodsInfoItemValidator_12", "imc-bdm-formplugin", new Object[0]));
                    }
                    expenseFilter = getExpenseFilter(expenseFilter, item);
                    messageList.add(new GoodsInfoItemMessage(item.getString("sourcetype"), item.getString("expenseitem".concat(".name"))));
                    break;
                default:
                    break;
            }

        }
        // Groups are joined by OR in a fixed order: material, material type, goods name, goods
        // code, expense.
        if (materialFilter != null) {
            itemFilter = orFilter(itemFilter, materialFilter);
        }
        if (!CollectionUtils.isEmpty(materialTypePks)) {
            QFilter materialTypeFilter = new QFilter("bdm_goods_info_item.materialtype", "in", materialTypePks);
            itemFilter = orFilter(itemFilter, materialTypeFilter);
        }
        if (null != goodsNameFilter) {
            itemFilter = orFilter(itemFilter, goodsNameFilter);
            // Code conditions come only from goods rows, so whenever modelCodeFilter is set,
            // goodsNameFilter is set too.
            if (modelCodeFilter != null) {
                itemFilter = orFilter(itemFilter, modelCodeFilter);
            }
        }
        if (null != expenseFilter) {
            itemFilter = orFilter(itemFilter, expenseFilter);
        }
        return itemFilter;

    }

    /**
     * The first group becomes the filter as is; each later one is OR'd on, and the result is
     * returned for reassignment.
     */
    private static QFilter orFilter(QFilter itemFilter, QFilter groupFilter) {
        if (null == itemFilter) {
            itemFilter = groupFilter;
        } else {
            itemFilter = itemFilter.or(groupFilter);
        }
        return itemFilter;
    }


    /**
     * Each material row contributes three conditions: material id equal, stored source type "0"
     * and, when present, model number equal. Rows after the first are OR'd onto the same filter
     * object, which is returned.
     */
    private QFilter getMaterialFilter(QFilter materialFilter, DynamicObject item) {
        if (null == materialFilter) {
            materialFilter = new QFilter("bdm_goods_info_item.material_no", "=", item.getDynamicObject("material_no").getLong("id"));
            materialFilter.and("bdm_goods_info_item.sourcetype", "=", "0");
            setModelNumFilter(item, materialFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_no", "=", item.getDynamicObject("material_no").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", "=", "0");
            setModelNumFilter(item, qFilter);
            materialFilter.or(qFilter);
        }
        return materialFilter;
    }

    /**
     * Follows the same pattern as getMaterialFilter, matching on goods name with stored source
     * type "2".
     */
    private QFilter getGoodsNameFilter(QFilter goodsNameFilter, DynamicObject item) {
        if (null == goodsNameFilter) {
            goodsNameFilter = new QFilter("bdm_goods_info_item.material_name", "=", item.get("material_name"));
            goodsNameFilter.and("bdm_goods_info_item.sourcetype", "=", "2");
            setModelNumFilter(item, goodsNameFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.material_name", "=", item.get("material_name"));
            qFilter.and("bdm_goods_info_item.sourcetype", "=", "2");
            setModelNumFilter(item, qFilter);
            goodsNameFilter.or(qFilter);
        }
        return goodsNameFilter;
    }

    /**
     * Matches the goods code against stored goods rows (source type "2"), also requiring the model
     * number when this row has one.
     */
    private QFilter getModelCodeFilter(QFilter modelCodeFilter, DynamicObject item) {
        if (null == modelCodeFilter) {
            modelCodeFilter = new QFilter("bdm_goods_info_item.modelnum_code", "=", item.get("modelnum_code"));
            modelCodeFilter.and("bdm_goods_info_item.sourcetype", "=", "2");
            setModelNumFilter(item, modelCodeFilter);
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.modelnum_code", "=", item.get("modelnum_code"));
            qFilter.and("bdm_goods_info_item.sourcetype", "=", "2");
            setModelNumFilter(item, qFilter);
            modelCodeFilter.or(qFilter);
        }
        return modelCodeFilter;
    }

    /**
     * Expense rows match only on expense item id and stored source type "5"; model number plays no
     * part.
     */
    private QFilter getExpenseFilter(QFilter expenseFilter, DynamicObject item) {
        if (null == expenseFilter) {
            expenseFilter = new QFilter("bdm_goods_info_item.expenseitem", "=", item.getDynamicObject("expenseitem").getLong("id"));
            expenseFilter.and("bdm_goods_info_item.sourcetype", "=", "5");
        } else {
            QFilter qFilter = new QFilter("bdm_goods_info_item.expenseitem", "=", item.getDynamicObject("expenseitem").getLong("id"));
            qFilter.and("bdm_goods_info_item.sourcetype", "=", "5");
            expenseFilter.or(qFilter);
        }
        return expenseFilter;
    }

    /**
     * Without a model number the condition stays open, so the row clashes with stored rows of any
     * model number.
     */
    private void setModelNumFilter(DynamicObject item, QFilter qFilter) {
        String modelNum = item.getString("material_modelnum");
        if (StringUtils.isNotBlank(modelNum)) {
            qFilter.and("bdm_goods_info_item.material_modelnum", "=", modelNum);
        }
    }


}
