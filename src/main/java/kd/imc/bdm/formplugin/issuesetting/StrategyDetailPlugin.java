/*
 * Edits one drawer strategy record of type bdm_drawer_strategy, opened either from a list row, as
 * a copy of another strategy, or blank. When the form opens, afterCreateNewData loads the stored
 * strategy into the model fields or generates a number and creator, and afterBindData puts the
 * saved filter JSON, passed through SchemeHelper by editStrategy, into the filter grid. The
 * toolbar save runs under a per-organization distributed lock and one transaction. It checks the
 * fields, the number's uniqueness and priority clashes per organization, rebuilds the organization
 * rows and saves. The page cache flag set when the form opens decides which permission save
 * requires.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.DrawerStrategyEnum;
import kd.imc.bdm.common.enums.PayeeStrategyEnum;
import kd.imc.bdm.common.enums.ReviewerStrategyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * @description:策略详情界面
 */
public class StrategyDetailPlugin extends AbstractFormPlugin {

    /**
     * Model field keys shared by load and save, so both sides read and write the same controls.
     */
    private String KEY_NAME = "name";
    private String KEY_NUMBER = "number";
    private String KEY_CREATOR = "creator";
    private String KEY_ORGS = "orgs";
    private String KEY_PRIORITY = "priority";
    private String KEY_DRAWERSTRATEGY = "drawerstrategy";
    private String KEY_APPOINTDRAWER = "appointdrawer";
    private String KEY_DRAWER_EDIT = "draweredit";
    private String KEY_PAYEE = "payee";
    private String KEY_APPOINTPAYEE = "appointpayee";
    private String KEY_PAYEE_EDIT = "payeeedit";
    private String KEY_REVIEWER = "reviewer";
    private String KEY_APPOINTREVIEWER = "appointreviewer";
    private String KEY_REVIEWER_EDIT = "revieweredit";
    private static final Log LOGGER = LogFactory.getLog(StrategyDetailPlugin.class);
    /**
     * Used as both page cache key and value; only its presence matters, marking an edit opened
     * with an "id" parameter.
     */
    private static final String EDIT = "EDIT";

    @Override
    public void registerListener(EventObject e) {
        // Without this listener itemClick never receives the save and exit buttons of the toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Builds the grid's fields over sim_original_bill before binding; afterBindData then fills
        // in any saved condition on top of these fields.
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any other toolbar key is ignored.
        switch (itemKey) {
            case "save":
                save();
                break;
            case "exit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 保存方案
     */
    private void save() {

        // The flag exists only when the form was opened with "id", so a copy opened with
        // strategyPk alone is checked against the new permission.
        if (StringUtils.isNotBlank(this.getPageCache().get(EDIT))) {
            // 权限校验：如果是修改动作，则需要有修改权限
            PermissionHelper.checkPermission("bdm",
                    "bdm_drawer_strategy", ImcPermItemEnum.ITEM_EDIT);
        } else {
            // 权限校验：如果是新增动作，则需要有新增权限
            PermissionHelper.checkPermission("bdm",
                    "bdm_drawer_strategy", ImcPermItemEnum.ITEM_NEW);
        }
        // One lock per current organization id, so two saves in the same organization run one
        // after another while other organizations are not blocked.
        String lockKey = "DrawerStrategy" + RequestContext.get().getOrgId();
        // The delete of the old item rows and the save below share one transaction, which every
        // failure rolls back.
        TXHandle tx = TX.required();
        try (DLock lock = DLock.create(lockKey)) {
            // If the lock is not obtained within the wait, the else branch throws a
            // KDBizException, which the first catch rolls back and shows as a tip.
            if (lock.tryLock(10000)) {
                //获取model中的数据
                Object number = this.getModel().getValue(KEY_NUMBER);
                // pk is a hidden model field whose string form "0" means an unsaved strategy;
                // editStrategy fills it only for a true edit.
                Object pk = this.getModel().getValue("pk");
                DynamicObject strategy;
                //判断是否存在 pk
                if (!"0".equalsIgnoreCase(String.valueOf(pk))) {
                    strategy = BusinessDataServiceHelper.loadSingle(pk, "bdm_drawer_strategy");
                } else {
                    strategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
                    // Creator and create time are set only on new records, so an edit keeps the
                    // stored values.
                    strategy.set("creator", RequestContext.get().getUserId());
                    strategy.set("createtime", new Date());
                }

                Object name = this.getModel().getValue(KEY_NAME);
                String tipMsg = ResManager.loadKDString("策略名称", "StrategyDetailPlugin_23", "imc-bdm-formplugin");
                // checkEmpty throws on a blank name, ending the save before anything is written.
                checkEmpty(name, tipMsg);
                strategy.set("name", name);
                strategy.set("number", number);
                //判断方案编码是否已存在
                QFilter filter = new QFilter("number", "=", number).and("id", "!=", pk);
                // The number can be changed when editing too, so every save checks it against the
                // other strategies; the strategy being edited is not counted.
                if (QueryServiceHelper.exists("bdm_drawer_strategy", filter.toArray())) {
                    // For a new record pk is "0", so the id condition excludes no real row and any
                    // existing number with this value rejects the save.
                    throw new KDBizException(ResManager.loadKDString("当前方案编码已存在。", "StrategyDetailPlugin_2", "imc-bdm-formplugin"));
                }
                //保存适用组织
                HashMap<Object, Object> orgMap = new HashMap<>();
                // orgMap maps each selected organization's pk to its organization object;
                // checkOrgsRepeatPriority uses it both to spot clashes and to name the
                // organization in the message.
                DynamicObjectCollection itemsNew = dealOrgs(orgMap);

                //保存优先级
                Object priority = this.getModel().getValue(KEY_PRIORITY);
                tipMsg = ResManager.loadKDString("优先级", "StrategyDetailPlugin_24", "imc-bdm-formplugin");
                // For an Integer priority checkEmpty also enforces the range 0 to 9: 9 passes, 10
                // or -1 fails.
                checkEmpty(priority, tipMsg);
                strategy.set("priority", priority);
                //保存规则

                //保存规则-开票人
                Object drawerStrategy = this.getModel().getValue(KEY_DRAWERSTRATEGY);
                // Each role handler checks its own selection and fills the id and name fields of
                // the strategy, or clears them.
                dealDrawer(strategy, drawerStrategy);

                //保存规则-收款人
                Object payee = this.getModel().getValue(KEY_PAYEE);
                dealPayee(strategy, payee);

                //保存规则-复核人
                Object reviewer = this.getModel().getValue(KEY_REVIEWER);
                dealReviewer(strategy, reviewer);
                //保存规则-过滤条件
                dealFilter(strategy);
                //保存规则-规则
                String strategyStr = String.format("%s,%s,%s", drawerStrategy, payee, reviewer);
                strategy.set("drawerstrategy", strategyStr);
                //适用组织中优先级不得重复
                checkOrgsRepeatPriority(number, orgMap, priority);
                //如果字段item存在数据则先删除再重新添加
                Object pkValue = strategy.getPkValue();
                // Only a stored strategy has item rows to remove; it is reloaded so the pks of the
                // rows held in the database are used.
                if (pkValue != null && !Objects.equals(pkValue, 0L)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "bdm_drawer_strategy");
                    DynamicObjectCollection collection = obj.getDynamicObjectCollection("item");
                    // Deletes the old entry rows by their pks inside the transaction, so a later
                    // failure rolls the delete back as well.
                    DeleteServiceHelper.delete(collection.getDynamicObjectType(), collection.stream().map(DataEntityBase::getPkValue).toArray());
                }
                //保存组织
                //取到策略内机构的字段
                DynamicObjectCollection dynamicObjectCollection = strategy.getDynamicObjectCollection("item");
                DynamicObjectCollection orgsCollection = strategy.getDynamicObjectCollection("orgs");

                //先清除数据
                dynamicObjectCollection.clear();
                orgsCollection.clear();

                //遍历除从model 取到的数据
                for (DynamicObject object : itemsNew) {
                    //在策略的组织机构标签页创建一条数据
                    DynamicObject item = dynamicObjectCollection.addNew();
                    DynamicObject sysOrg = object.getDynamicObject("fbasedataid");
                    DynamicObject orgsItem = orgsCollection.addNew();
                    //赋值
                    item.set("useorg", sysOrg.getPkValue());
                    orgsItem.set("fbasedataid", sysOrg.getPkValue());
                }
                //保存数据
                DynamicObject result = (DynamicObject) ImcSaveServiceHelper.save(strategy);
                //给页面赋值回去
                this.getModel().setValue("pk", result.getPkValue());
                //给使用提示
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "StrategyDetailPlugin_4", "imc-bdm-formplugin"), 3000);
            } else {
                // Reached only when the lock could not be obtained in time.
                throw new KDBizException(ResManager.loadKDString("保存失败，请稍后再试", "StrategyDetailPlugin_0", "imc-bdm-formplugin"));
            }
        } catch (KDBizException e) {
            tx.markRollback();
            getView().showTipNotification(e.getMessage(), 3000);
        } catch (MsgException e) {
            tx.markRollback();
            getView().showErrorNotification((e.getErrorMsg()));
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("strategySaveError:" + e.getMessage(), e);
            this.getView().showErrorNotification(ResManager.loadKDString("保存策略失败，请稍后再试。", "StrategyDetailPlugin_5", "imc-bdm-formplugin"));
        } finally {
            // Closing ends the transaction, undoing it when any catch above marked it for
            // rollback.
            tx.close();
        }

    }

    /**
     * 适用组织中优先级不得重复
     * @param number
     * @param orgMap
     * @param priority
     */
    private void checkOrgsRepeatPriority(Object number, HashMap<Object, Object> orgMap, Object priority) {
        // Checks only other strategies with the same priority, told apart by number and by the
        // pk of the strategy being edited, whose number may have changed. Any org shared with one
        // of them rejects the save, and the message names that org from orgMap.
        // Priority is non-null here because checkEmpty ran on it first.
        QFilter allFilter = new QFilter("priority", "=", Integer.parseInt(String.valueOf(priority))).and("number", "!=", number)
                .and("id", "!=", this.getModel().getValue("pk"));
        // All properties are requested so each loaded strategy carries its item entries with
        // useorg filled in.
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_drawer_strategy"
                , PropertieUtil.getAllPropertiesSplitByComma("bdm_drawer_strategy", true)
                , allFilter.toArray());

        // Example: if org pk 100 is selected here and another strategy with priority 3 has an item
        // row whose useorg is 100, the save fails, naming that org and priority 3.
        for (DynamicObject object : array) {
            DynamicObjectCollection items = object.getDynamicObjectCollection("item");
            for (DynamicObject item : items) {
                DynamicObject org = item.getDynamicObject("useorg");
                // Item rows without an organization cannot clash and are skipped.
                if (null == org) {
                    continue;
                }
                Object orgPk = org.getPkValue();
                if (orgMap.containsKey(orgPk)) {
                    throw new MsgException(String.format(
                            ResManager.loadKDString("组织“%1$s”已经存在优先级为“%2$s”的开票人策略","StrategyDetailPlugin_22", "imc-bdm-formplugin")
                            , ((DynamicObject) orgMap.get(orgPk)).getString("name"), priority));
                }
            }
        }
    }

    /**
     * 处理条件
     * @param strategy
     */
    private void dealFilter(DynamicObject strategy) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // A grid with no condition rows stores an empty string, which afterBindData treats as no
        // filter.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            // The condition is kept as JSON in filter_tag; editStrategy hands it to SchemeHelper
            // and afterBindData deserializes it back into the grid.
            String filterStr = SerializationUtils.toJsonString(filterCondition);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber()), filterCondition);
            builder.buildFilter();
            strategy.set("filter_tag", filterStr);
        } else {
            strategy.set("filter_tag", "");
        }
    }

    /**
     * 处理复核人策略
     * @param strategy
     * @param reviewer
     */
    private void dealReviewer(DynamicObject strategy, Object reviewer) {
        // The reviewer code itself is required; the appointed reviewer is not, unlike the drawer.
        String tipMsg = ResManager.loadKDString("复核人", "StrategyDetailPlugin_25", "imc-bdm-formplugin");
        checkEmpty(reviewer, tipMsg);
        // If no appointed reviewer is chosen, neither reviewerid nor reviewer is changed here.
        if (ReviewerStrategyEnum.APPOINT_REVIEWER.getCode().equals(reviewer)) {
            //获取model中的数据
            DynamicObject appointReviewer = (DynamicObject) this.getModel().getValue(KEY_APPOINTREVIEWER);
            if (appointReviewer != null) {
                strategy.set("reviewerid", appointReviewer);
                // The reviewer's name may hold at most 10 characters: 10 pass, 11 fail.
                checkCharLength(appointReviewer.getString("name"), tipMsg, 10);
                strategy.set("reviewer", appointReviewer.getString("name"));
            }
        } else if (ReviewerStrategyEnum.PERSON_EDIT.getCode().equals(reviewer)) {
            String reviewerEdit = (String) this.getModel().getValue(KEY_REVIEWER_EDIT);
            tipMsg = ResManager.loadKDString("手工录入复核人", "StrategyDetailPlugin_26", "imc-bdm-formplugin");
            // Manual entry is limited to 10 characters but, unlike the drawer, is not checked for
            // emptiness first.
            checkCharLength(reviewerEdit, tipMsg, 10);
            strategy.set("reviewer", reviewerEdit);
        } else {
            // Any other code clears both the reference (0) and the stored name.
            strategy.set("reviewerid", 0);
            strategy.set("reviewer", "");
        }
    }

    /**
     * 处理收款人策略-->保存数据
     * 3 种类型 指定  手工 null
     */
    private void dealPayee(DynamicObject strategy, Object payee) {
        //收款人类别
        String tipMsg = ResManager.loadKDString("收款人", "StrategyDetailPlugin_27", "imc-bdm-formplugin");
        // Required code; the three branches below cover appointed, manual entry, and any other
        // code, which clears both fields.
        checkEmpty(payee, tipMsg);
        //指定收款人
        if (PayeeStrategyEnum.APPOINT_PAYEE.getCode().equals(payee)) {
            //获取model中的数据
            DynamicObject appointPayee = (DynamicObject) this.getModel().getValue(KEY_APPOINTPAYEE);
            // As for the reviewer, a missing appointed payee leaves payeeid and payee as they
            // were.
            if (appointPayee != null) {
                strategy.set("payeeid", appointPayee);
                checkCharLength(appointPayee.getString("name"), tipMsg, 10);
                strategy.set("payee", appointPayee.getString("name"));
            }
            //手工录入
        } else if (PayeeStrategyEnum.PERSON_EDIT.getCode().equals(payee)) {
            String payeeEdit = (String) this.getModel().getValue(KEY_PAYEE_EDIT);
            String tipMsg2 = ResManager.loadKDString("手工录入收款人", "StrategyDetailPlugin_28", "imc-bdm-formplugin");
            // Manual payee entry is capped at 10 characters, reported under its own message.
            checkCharLength(payeeEdit, tipMsg2, 10);
            strategy.set("payee", payeeEdit);
        } else {
            strategy.set("payeeid", 0);
            strategy.set("payee", "");
        }
    }

    /**
     * 校验字符长度
     * @param text          对比文本
     * @param propertyName  属性名
     * @param maxLength     最大长度
     */
    private void checkCharLength(String text, String propertyName, int maxLength) {
        // String.valueOf lets a null text through as text, and length counts UTF-16 units, so a
        // name of 10 Chinese characters passes and one of 11 fails.
        int textLength = String.valueOf(text).length();
        if (textLength > maxLength) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%s长度不能大于%d个字符","StrategyDetailPlugin_125", "imc-bdm-formplugin")
                    , propertyName, maxLength));
        }
    }

    /**
     * 处理开票人策略
     */
    private void dealDrawer(DynamicObject strategy, Object drawerStrategy) {
        String tipMsg = ResManager.loadKDString("开票人", "StrategyDetailPlugin_29", "imc-bdm-formplugin");
        String tipMsg2;
        checkEmpty(drawerStrategy, tipMsg);
        // For an appointed drawer the person is required, so an empty selection stops the save
        // here.
        if (DrawerStrategyEnum.APPOINT_DRAWER.getCode().equals(drawerStrategy)) {
            Object appointDrawer = this.getModel().getValue(KEY_APPOINTDRAWER);
            tipMsg2 = ResManager.loadKDString("指定开票人", "StrategyDetailPlugin_30", "imc-bdm-formplugin");
            checkEmpty(appointDrawer, tipMsg2);
            // The reference is stored under the key "DRAWERID", the same key editStrategy reads
            // back.
            strategy.set("DRAWERID", appointDrawer);
            // The variable is reused to hold the name of the chosen person, which is what the
            // drawer field stores.
            appointDrawer = ((DynamicObject) appointDrawer).getString("name");
            checkCharLength((String) appointDrawer, tipMsg, 10);
            strategy.set("drawer", appointDrawer);
        } else if (DrawerStrategyEnum.PERSON_EDIT.getCode().equals(drawerStrategy)) {
            Object drawerEdit = this.getModel().getValue(KEY_DRAWER_EDIT);
            tipMsg2 = ResManager.loadKDString("手工录入开票人", "StrategyDetailPlugin_31", "imc-bdm-formplugin");
            // Manual drawer entry must be non-blank before its length is checked, unlike payee and
            // reviewer.
            checkEmpty(drawerEdit, tipMsg2);
            checkCharLength(drawerEdit.toString(), tipMsg2, 10);
            strategy.set("drawer", drawerEdit);
        } else {
            // Any other code clears both the drawer reference and the name.
            strategy.set("DRAWERID", 0);
            strategy.set("drawer", "");
        }
    }

    /**
     * 保存组织数据
     * @param orgMap
     * @return
     */
    private DynamicObjectCollection dealOrgs(HashMap<Object, Object> orgMap) {
        //适用组织
        Object orgs = this.getModel().getValue(KEY_ORGS);
        String tipMsg = ResManager.loadKDString("适用组织", "StrategyDetailPlugin_32", "imc-bdm-formplugin");
        // A missing or empty multi-select of organizations fails here.
        checkEmpty(orgs, tipMsg);
        DynamicObjectCollection orgCollections = (DynamicObjectCollection) orgs;
        //遍历组织机构数据
        for (DynamicObject org : orgCollections) {
            DynamicObject sysOrg = org.getDynamicObject("fbasedataid");
            // Keys are organization pks, so an organization selected twice gives one map entry.
            orgMap.put(sysOrg.getPkValue(), sysOrg);
        }
        return orgCollections;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A list edit passes "id" and a copy passes "strategyPk"; when strategyPk is present it
        // decides which record is loaded.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 根据CustomParam判断是新增还是修改动作，如果从列表传入了id参数则为修改动作，否则为新增动作
        Object id = parameter.getCustomParams().get("id");
        if (null != id) {
            // Marks the form as an edit so save checks the edit permission instead of the new one.
            this.getView().getPageCache().put(EDIT, EDIT);
        }
        Object strategyPk = parameter.getCustomParams().get("strategyPk");
        if (null != strategyPk) {
            id = strategyPk;
        }
        if (null != id) {
            // A non-null strategyPk makes editStrategy behave as a copy.
            editStrategy(id, strategyPk);
        } else {
            newStrategy();
        }
    }

    private void editStrategy(Object id, Object strategyPk) {
        //修改
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(id, "bdm_drawer_strategy");
        //设置创建人
        this.getModel().setValue("creator", strategy.get("creator"));
        if (null != strategyPk) {
            this.getModel().setValue("creator", RequestContext.get().getUserId());
            // 复制策略时按当前时间生成一个编号
            if (StringUtils.isBlank(this.getModel().getValue(KEY_NUMBER))) {
                String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
                String number = "No" + format;
                this.getModel().setValue(KEY_NUMBER, number);
            }
        } else {
            // 设置编号,名称
            this.getModel().setValue(KEY_NAME, strategy.get(KEY_NAME));
            this.getModel().setValue(KEY_NUMBER, strategy.get(KEY_NUMBER));
        }
        // 设置适用组织
        DynamicObjectCollection collection = strategy.getDynamicObjectCollection("orgs");
        // The form's organization field is filled from a new collection built from the stored org
        // references.
        DynamicObjectCollection orgCollection = new DynamicObjectCollection();
        int rowIndex = 0;
        for (DynamicObject object : collection) {
            DynamicObject org = object.getDynamicObject("fbasedataid");
            if (org != null) {
                orgCollection.add(rowIndex++, org);
            }
        }
        // When the orgs rows are empty the organizations are taken from the useorg values of the
        // item rows instead.
        if (collection.isEmpty()) {
            collection = strategy.getDynamicObjectCollection("item");
            for (DynamicObject object : collection) {
                DynamicObject org = object.getDynamicObject("useorg");
                if (org != null) {
                    orgCollection.add(rowIndex++, org);
                }
            }
        }
        this.getModel().setValue(KEY_ORGS, orgCollection);
        // 设置优先级
        this.getModel().setValue(KEY_PRIORITY, strategy.get(KEY_PRIORITY));
        // 设置策略详情界面的pk 值
        if (null == strategyPk) {
            this.getModel().setValue("pk", strategy.getPkValue());
        }
        // 设置角色：开票人、收款人、复核人
        String strategyStr = strategy.getString("drawerstrategy");
        // Example: "1,2,3" gives drawer code "1", payee code "2" and reviewer code "3"; a string
        // of any other length leaves all role fields unset.
        if (strategyStr.length() == 5) {
            this.getModel().setValue(KEY_DRAWERSTRATEGY, new String(new char[]{strategyStr.charAt(0)}));
            this.getModel().setValue(KEY_APPOINTDRAWER, strategy.get("DRAWERID"));
            this.getModel().setValue(KEY_DRAWER_EDIT, strategy.getString("drawer"));
            this.getModel().setValue(KEY_PAYEE, new String(new char[]{strategyStr.charAt(2)}));
            this.getModel().setValue(KEY_APPOINTPAYEE, strategy.get("payeeid"));
            this.getModel().setValue(KEY_PAYEE_EDIT, strategy.getString("payee"));
            this.getModel().setValue(KEY_REVIEWER, new String(new char[]{strategyStr.charAt(4)}));
            this.getModel().setValue(KEY_APPOINTREVIEWER, strategy.get("reviewerid"));
            this.getModel().setValue(KEY_REVIEWER_EDIT, strategy.getString("reviewer"));
        }
        // 设置过滤条件
        String filter = strategy.getString("filter_tag");
        // Handed to SchemeHelper so afterBindData, which runs later, can read it after the grid
        // has been built.
        SchemeHelper.setLocal(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = null;
        // Reads what editStrategy stored; for a new strategy nothing is set here, so the grid
        // keeps its initial state unless SchemeHelper already holds a value.
        String filterJson = SchemeHelper.getLocal();
        if (StringUtils.isNotBlank(filterJson)) {
            // 将字符串反序列化，转成FilterCondition对象
            filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    private void newStrategy() {
        // 编号为空时按当前时间生成一个编号
        if (StringUtils.isBlank(this.getModel().getValue(KEY_NUMBER))) {
            String format = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            String number = "No" + format;
            this.getModel().setValue(KEY_NUMBER, number);
        }
        // 创建人为空时设为当前用户
        if (StringUtils.isBlank(this.getModel().getValue(KEY_CREATOR))) {
            this.getModel().setValue(KEY_CREATOR, RequestContext.get().getUserId());
        }
        // 编号、创建人不允许修改
        this.getView().setEnable(Boolean.FALSE, KEY_NUMBER, KEY_CREATOR);
    }

    /**
     * 校验
     *
     * @param value
     * @param name
     */
    private void checkEmpty(Object value, String name) {
        // Checks run in order: blank String, Integer outside 0 to 9, null, empty multi-select. Any
        // other non-null value, such as a single DynamicObject, passes.
        if ((value instanceof String) && StringUtils.isBlank(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        }
        // Applies to any Integer passed in, always with the priority message; for example -1 and
        // 10 fail, 0 and 9 pass.
        if ((value instanceof Integer) && ((int) value < 0 || (int) value >= 10)) {
            throw new KDBizException(ResManager.loadKDString("优先级必须为0到9之间的整数。", "StrategyDetailPlugin_20", "imc-bdm-formplugin"));
        }
        if (null == value) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        }
        // Catches an organization multi-select that exists but holds no rows.
        if (value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s必填", "StrategyDetailPlugin_19", "imc-bdm-formplugin"), name));
        }
    }
}
