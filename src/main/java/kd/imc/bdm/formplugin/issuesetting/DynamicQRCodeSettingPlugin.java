/*
 * Edits the stored bdm_scaninvoice_setting rows on a settings form with two entries. The first
 * entry holds rows limited to a set of enterprise tax numbers, and the second holds every row
 * whose scantype is "2". The org filter offers only orgs the user may see that are also bdm_org
 * records. A search turns the chosen orgs into tax numbers and reloads both entries. The page
 * cache keys filterOrgIds and filterTaxNoSet carry the last selection and the tax-number scope
 * between events, and saveDefaultGoods reads the scope to decide which stored rows it replaces.
 * Each save deletes and re-inserts its rows inside one new transaction.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.issuesetting.scan.ScanQrkeyVo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * Receives events through two click overloads: the search-click one is registered on the filter
 * container in initialize, and the EventObject one is registered on controls in registerListener.
 * Toolbar items reach itemClick, and F7 list results come back through closedCallBack.
 */
public class DynamicQRCodeSettingPlugin extends AbstractFormPlugin implements ClickListener, FilterContainerInitListener, AfterSearchClickListener, BeforeFilterF7SelectListener {

    /**
     * Written to only when saveDefaultGoods fails, before that failure is rethrown as a business
     * message.
     */
    private static final Log LOGGER = LogFactory.getLog(DynamicQRCodeSettingPlugin.class);

    /**
     * 保存
     */
    private static final String BUTTON_SCANVOICE_SETTING_SAVE = "gsave";
    /**
     * Toolbar item that saves the second entry through saveBillCenterConfig, as opposed to gsave,
     * which saves the first entry.
     */
    private static final String BUTTON_SCANVOICE_SETTING_SAVE2 = "gsave2";
    /**
     * 同步按钮
     */
    private static final String BUTTON_SYNC_TO_ISMC = "synctoimac";
    /**
     * 批量导入按钮
     */
    private static final String BUTTON_BATCH_IMPORT = "batchimport";
    /**
     * 单据体标识
     */
    private static final String  INVSM_GOODSINFO_SETTING= "invsm_goodsinfo_setting";
    /**
     * Key of the second entry, whose fields carry a "2" suffix (billguidence for the guide) and
     * map back to plain stored field names on save.
     */
    private static final String  INVSM_GOODSINFO_SETTING2="invsm_goodsinfo_setting2";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        OrgHelper.checkOrgIsImport(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // Looks up the valid org ids once and uses them both for the combo items and for checking
        // whether the login org can be the default.
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        List<Long> validOrgIds = getValidOrgIds();
        // With no valid orgs the combo is left with no items, so no org is offered.
        if (!validOrgIds.isEmpty()) {
            List<ComboItem> comboItems = new ArrayList<>(validOrgIds.size());
            // Names come from bos_org for the ids that passed getValidOrgIds. The item value is
            // the id as a string, which is how a selection comes back in the search event's Value
            // list.
            DynamicObject[] sysOrgs = BusinessDataServiceHelper.load("bos_org", "id,name",
                    new QFilter("id", "in", validOrgIds.toArray()).toArray());
            for (DynamicObject org : sysOrgs) {
                ComboItem item = new ComboItem();
                item.setValue(String.valueOf(org.getPkValue()));
                item.setCaption(new LocaleString(org.getString("name")));
                comboItems.add(item);
            }
            orgfilterap.setComboItems(comboItems);

        } else {
            orgfilterap.setComboItems(new ArrayList<>());
        }
        // 恢复上次选择的组织筛选
        String cachedOrgIds = this.getPageCache().get("filterOrgIds");
        // A null cache means no search has happened yet. An empty string means the last accepted
        // search had no org chosen, so "all permitted orgs" is shown as an empty selection. For
        // example, after a search on orgs 101 and 102 the cache holds "101,102" and both are
        // selected again.
        if (cachedOrgIds == null) {
            // 首次进入：优先默认当前登录组织，无权限则置空
            Long loginOrgId = RequestContext.get().getOrgId();
            if (validOrgIds.contains(loginOrgId)) {
                orgfilterap.setDefaultValue(String.valueOf(loginOrgId));
            } else {
                orgfilterap.setDefaultValue(null);
            }
        } else if (StringUtils.isNotBlank(cachedOrgIds)) {
            // 恢复缓存中的组织
            List<String> orgIds = Arrays.asList(cachedOrgIds.split(","));
            orgfilterap.setDefaultValues(new ArrayList(orgIds));
        } else {
            // 缓存为空（如用户清空筛选）：置空
            orgfilterap.setDefaultValue(null);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only the container is null-checked. The two filter columns are used directly, so both
        // controls must exist on the form.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        // Binding the common column to orgbasedatafield makes its selections arrive in the search
        // event under the field name "orgbasedatafield.id", which click(SearchClickEvent) looks
        // for.
        orgfilterap.setFieldName("orgbasedatafield");
        SchemeFilterColumn orgfilterschemeap = this.getControl("orgfilterschemeap");
        orgfilterschemeap.setFieldName("orgbasedatafield.name");
        if (filterContainer != null) {
            // The container takes its filter metadata from bdm_dynamic_qrcode. Without these
            // listener registrations, filterContainerInit, the search click and beforeF7Select
            // would never run.
            filterContainer.setBillFormId("bdm_dynamic_qrcode");
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addAfterSearchClickListener(this);
            filterContainer.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 筛选 F7 过滤：覆盖所有 orgbasedatafield 前缀的字段
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent args) {
        // 字段以 orgbasedatafield 开头时追加权限过滤
        if (args.getFieldName() != null && args.getFieldName().startsWith("orgbasedatafield")) {
            // The prefix test covers both orgbasedatafield and orgbasedatafield.name, so F7 lists
            // from the common column and from the scheme column are narrowed to the same org ids.
            List<Long> validOrgIds = getValidOrgIds();
            // An empty list matches no org, so the F7 offers none.
            args.addCustomQFilter(new QFilter("id", "in", validOrgIds.toArray()));
        }
    }

    /**
     * 获取用户有权限且属于 bdm_org 的组织 ID 列表
     */
    private List<Long> getValidOrgIds() {
        // The empty filter array loads every bdm_org id. Each call runs this query plus a
        // permission lookup, and the method is called from filter init, from every org F7 and from
        // searches with no org chosen.
        DynamicObject[] bdmOrgs = BusinessDataServiceHelper.load("bdm_org", "id", new QFilter[]{});
        Set<Long> bdmOrgIds = Arrays.stream(bdmOrgs)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());

        // The request context holds the user id as a string, so it is parsed to a long for the
        // permission service.
        HasPermOrgResult permResult = PermissionServiceHelper.getUserHasPermOrgs(
                Long.parseLong(RequestContext.get().getUserId()));

        if (permResult.hasAllOrgPerm()) {
            // 拥有全部组织权限时仍需按 bdm_org 过滤，否则会返回非 bdm_org 的组织
            return new ArrayList<>(bdmOrgIds);
        }

        List<Long> result = new ArrayList<>();
        // Permitted ids are converted through String to Long so that contains() compares Long with
        // Long. For example, permitted {1, 2, 3} against bdm_org {2, 3, 4} gives [2, 3], in the
        // order the permission result lists them.
        for (Object permOrgId : permResult.getHasPermOrgs()) {
            Long id = Long.valueOf(String.valueOf(permOrgId));
            if (bdmOrgIds.contains(id)) {
                result.add(id);
            }
        }
        // Empty when the user has no permitted bdm_org; callers then offer no org.
        return result;
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        // Combines org ids from the common filter and from the scheme filter into orgSet. It
        // rejects the search if any of those orgs lacks a tax number, then turns the orgs into tax
        // numbers, caches both, and reloads both entries.
        Set<Object> orgSet = new HashSet<>();
        boolean hasSchemeFilter = false;
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        // 组织 筛选器过滤
        List<Map<String, List<Object>>> customlist = filterValues.get("customfilter");
        // 方案过滤
        List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");
        if (customlist != null) {
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> customFilter = customlist.get(i);
                List<Object> listValue = customFilter.get("Value");
                List<Object> listFieldName = customFilter.get("FieldName");
                // Each common-filter map pairs a FieldName list with a Value list. When any field
                // name is orgbasedatafield.id, the whole Value list is added.
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("orgbasedatafield.id")) {
                        orgSet.addAll(listValue);
                    }
                }
            }
        }
        if (schemelist != null) {
            // hasSchemeFilter becomes true whenever the scheme has any QFilter, even if no bdm_org
            // row matches later. Filters on org.id are renamed to id in place, so they can run
            // against bdm_org, whose own id is the org id.
            List<QFilter> qFilters = filterParameter.getQFilters();
            if (!CollectionUtils.isEmpty(qFilters)) {
                hasSchemeFilter = true;
                // 将 org.id 映射为 bdm_org 的 id 以匹配查询
                for (QFilter qFilter : qFilters) {
                    if ("org.id".equals(qFilter.getProperty())) {
                        qFilter.setProperty("id");
                    }
                }
                // Only ids that bdm_org actually returns enter orgSet, so a scheme that matches no
                // bdm_org record leaves orgSet empty.
                DynamicObjectCollection orgList = QueryServiceHelper.query("bdm_org",
                        "id", qFilters.toArray(new QFilter[]{}));
                for (DynamicObject org : orgList) {
                    orgSet.add(org.getLong("id"));
                }
            }
        }

        // Drops null and blank values, such as an empty combo selection, which would otherwise
        // make Long.valueOf throw NumberFormatException in the loops below.
        orgSet.removeIf(o -> (o == null || "".equals(String.valueOf(o).trim())));

        // 检查所有选中的组织是否都有对应的企业税号，缺失则提示并停止筛选
        if (!orgSet.isEmpty()) {
            // Every org is checked before anything changes. If one or more orgs have no bdm_org
            // record or no bound epinfo, their names are shown together and the search is
            // abandoned.
            List<String> invalidOrgNames = new ArrayList<>();
            for (Object orgIdObj : orgSet) {
                Long orgId = Long.valueOf(String.valueOf(orgIdObj));
                String taxNo = getTaxNoByOrgId(orgId);
                if (StringUtils.isBlank(taxNo)) {
                    DynamicObject sysOrg = BusinessDataServiceHelper.loadSingle("bos_org", "name",
                            new QFilter("id", "=", orgId).toArray());
                    // Falls back to the numeric id when bos_org has no row, so the message still
                    // names every failing org.
                    String orgName = sysOrg != null ? sysOrg.getString("name") : String.valueOf(orgId);
                    invalidOrgNames.add(orgName);
                }
            }
            if (!invalidOrgNames.isEmpty()) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("以下组织未引入或未绑定企业税号，本次筛选不生效，请先配置企业信息：%s。", "DynamicQRCodeSettingPlugin_22",
                                "imc-bdm-formplugin", new Object[0]), String.join("、", invalidOrgNames)));
                // 恢复为上次选择的组织筛选
                restoreOrgFilter();
                // Returning here leaves the entries and both cache keys as they were. filterOrgIds
                // therefore still holds the previous selection that restoreOrgFilter just put
                // back.
                return;
            }
        }

        // 根据选中的组织获取企业税号：指定组织取对应税号，未指定（全部）取所有有权限组织的税号
        Set<String> taxNoSet = new HashSet<>();
        // Every org here has passed the check above, so each yields a tax number. Two orgs sharing
        // one tax number produce a single entry in the set.
        if (!orgSet.isEmpty()) {
            for (Object orgIdObj : orgSet) {
                Long orgId = Long.valueOf(String.valueOf(orgIdObj));
                String taxNo = getTaxNoByOrgId(orgId);
                if (StringUtils.isNotBlank(taxNo)) {
                    taxNoSet.add(taxNo);
                }
            }
        } else {
            // 全部：加载所有有权限组织的税号
            for (Long permOrgId : getValidOrgIds()) {
                String taxNo = getTaxNoByOrgId(permOrgId);
                if (StringUtils.isNotBlank(taxNo)) {
                    taxNoSet.add(taxNo);
                }
            }
        }
        // 缓存组织 ID 和税号用于后续加载
        this.getPageCache().put("filterOrgIds", orgSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // A scheme that matched no bdm_org leaves both entries empty and the tax scope "". With
        // that scope, saveDefaultGoods falls back to the tax numbers of the rows on the page.
        if (hasSchemeFilter && orgSet.isEmpty()) {
            //存在方案过滤但是抽取不到需要的组织，直接清空所有数据
            this.getModel().deleteEntryData(INVSM_GOODSINFO_SETTING);
            this.getModel().deleteEntryData(INVSM_GOODSINFO_SETTING2);
            this.getPageCache().put("filterTaxNoSet", "");
            return;
        }
        // Stored as a comma-joined list in HashSet order. afterCreateNewData, afterAddRow and
        // saveDefaultGoods split it on commas again.
        this.getPageCache().put("filterTaxNoSet", String.join(",", taxNoSet));
        // 清空并重新加载数据
        this.getModel().deleteEntryData(INVSM_GOODSINFO_SETTING);
        this.getModel().deleteEntryData(INVSM_GOODSINFO_SETTING2);
        // 按税号加载数据
        initDefaultGoodsInfo(taxNoSet);
        loadBillCenterConfig(taxNoSet);
    }

    /**
     * 根据组织 ID 获取对应的企业税号
     */
    private String getTaxNoByOrgId(Long orgId) {
        // Every bdm_org property is loaded so the epinfo reference is filled. The result is null
        // when the org is not in bdm_org or has no epinfo, and each call is a separate load.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_org"),
                new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        DynamicObject epinfo = org.getDynamicObject("epinfo");
        if (epinfo == null) {
            return null;
        }
        return epinfo.getString("number");
    }

    /**
     * 恢复组织筛选为上次选择的值
     */
    private void restoreOrgFilter() {
        // A non-empty cache restores that list of org ids. A null or empty cache falls back to the
        // login org id.
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        String cachedOrgIds = this.getPageCache().get("filterOrgIds");
        if (cachedOrgIds != null && !cachedOrgIds.isEmpty()) {
            List<String> orgIds = Arrays.asList(cachedOrgIds.split(","));
            orgfilterap.setDefaultValues(new ArrayList(orgIds));
        } else {
            orgfilterap.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items from these three bars reach itemClick, and the three field controls open
        // F7 lists in click(EventObject).
        this.addItemClickListeners(new String[]{"goodstool", "goodstool2", "drtool"});
        this.addClickListeners(new String[]{"eqinfono", "goodsname", "systemcode"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The taxno field keeps the login org's tax number. The no-arg initDefaultGoodsInfo reads
        // it, and the device F7 uses it when a row has no tax number of its own.
        String taxNo = TaxUtils.getCurrentOrgTaxNo();
        this.getModel().setValue("taxno", taxNo);
        // 初始化默认商品信息
        // 如果筛选器有加载过，则不查本地企业税号（指定组织或全部有权限组织）
        String cached = this.getPageCache().get("filterTaxNoSet");
        // Any non-null cache, "" included, means a scope was already set by a search or an earlier
        // pass. An empty scope loads nothing into the first entry.
        if (cached != null) {
            Set<String> taxNoSet = new HashSet<>();
            if (StringUtils.isNotBlank(cached)) {
                taxNoSet.addAll(Arrays.asList(cached.split(",")));
            }
            initDefaultGoodsInfo(taxNoSet);
            loadBillCenterConfig(taxNoSet);
        } else {
            // On the first pass the login org's tax number becomes the scope, so a later save
            // deletes only that tax number's stored rows.
            if (StringUtils.isNotBlank(taxNo)) {
                // 未加载过筛选器，使用当前登录组织税号作为过滤值
                this.getPageCache().put("filterTaxNoSet", taxNo);
            } else {
                // 未配置税号，缓存为空串
                this.getPageCache().put("filterTaxNoSet", "");
            }
            initDefaultGoodsInfo();
            loadBillCenterConfig();
        }
    }

    /**
     * 初始化商品信息默认行：默认加载当前组织的企业税号对应的数据
     */
    private void initDefaultGoodsInfo() {
        // The field may hold several comma-separated numbers, each becoming a set member. For
        // example, "A,B" gives {A, B}.
        String taxno = String.valueOf(this.getModel().getValue("taxno"));
        Set<String> taxNoSet = new HashSet<>(Arrays.asList(taxno.split(",")));
        initDefaultGoodsInfo(taxNoSet);
    }

    /**
     * 初始化商品信息默认行：根据指定税号查询对应数据
     * @param taxNoSet 要查询的企业税号集合，为空时不加载数据
     */
    private void initDefaultGoodsInfo(Set<String> taxNoSet) {
        // Returning leaves the entry untouched, so no rows are added and no query runs.
        if (taxNoSet == null || taxNoSet.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("eqinfotaxno", "in", taxNoSet.toArray());
        DynamicObjectCollection qrKeyList = QueryServiceHelper.query("bdm_scaninvoice_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                filter.toArray());
        if (CollectionUtils.isEmpty(qrKeyList)) {
            return;
        }
        // Appends qrKeyList.size() rows, then writes row i from query row i. The two line up only
        // when the entry was empty beforehand.
        this.getModel().batchCreateNewEntryRow(INVSM_GOODSINFO_SETTING, qrKeyList.size());
        for (int i = 0; i < qrKeyList.size(); i++) {
            // These calls set the enable state of each row from its display flags. Any value they
            // clear is then overwritten by setModelValue with the stored value.
            setCheckBoxEnable(qrKeyList.get(i).getString("phonedisplayflag"), i, "phonerequiredflag");
            setCheckBoxEnable(qrKeyList.get(i).getString("emaildisplayflag"), i, "emailrequiredflag");

            setInputEnable(qrKeyList.get(i).getString("remarkdisplayflag"), i, "remarktips");

            DynamicObject qrKeyObj = qrKeyList.get(i);
            this.getModel().setValue("scanguidence", qrKeyObj.getString("scanguidence"), i);

            DynamicObject qrKey = qrKeyList.get(i);
            // Copies each named property from the stored row to the same-named entry field at row
            // i, so every key must exist on both.
            setModelValue(qrKey, i, "number", "invoicetype", "eqinfono", "eqinfotaxno",
                    "goodsname", "goodscode", "price", "taxrate", "defaultgoods",
                    "scantype", "qrcodevalidity", "systemcode", "phonedisplayflag", "phonerequiredflag",
                    "emaildisplayflag", "emailrequiredflag", "renewconfig", "renewlimitdate", "renewapprove",
                    "remarkdisplayflag", "remarktips", "buyerinfoabled");
            // isallowrenew is written only when the stored value is non-blank, leaving the entry
            // default otherwise.
            String isAllowRenew = qrKey.getString("isallowrenew");
            if (StringUtils.isNotBlank(isAllowRenew)) {
                this.getModel().setValue("isallowrenew", qrKey.get("isallowrenew"), i);
            }
        }
    }

    /**
     * 账单配置加载：默认加载全部
     */
    private void loadBillCenterConfig() {
        loadBillCenterConfig(null);
    }

    /**
     * 账单配置加载：加载全部扫码类型为 2 的配置，不按税号过滤
     * @param taxNoSet 企业税号集合（未使用）
     */
    private void loadBillCenterConfig(Set<String> taxNoSet) {
        // Matches scantype "2" for every tax number. Rows are appended one at a time, so a caller
        // that has not cleared the entry gets duplicates.
        QFilter filter = new QFilter("scantype", "=", "2");
        DynamicObjectCollection qrKeyList = QueryServiceHelper.query("bdm_scaninvoice_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"),
                filter.toArray());
        for (DynamicObject obj : qrKeyList) {
            int index = this.getModel().createNewEntryRow(INVSM_GOODSINFO_SETTING2);
            // Maps stored fields to the "2"-suffixed entry fields, and scanguidence to
            // billguidence. saveBillCenterConfig maps them back the same way.
            this.getModel().setValue("invoicetype2", obj.getString("invoicetype"), index);
            this.getModel().setValue("phonedisplayflag2", obj.getString("phonedisplayflag"), index);
            this.getModel().setValue("phonerequiredflag2", obj.getString("phonerequiredflag"), index);
            this.getModel().setValue("emaildisplayflag2", obj.getString("emaildisplayflag"), index);
            this.getModel().setValue("emailrequiredflag2", obj.getString("emailrequiredflag"), index);
            this.getModel().setValue("remarkdisplayflag2", obj.getString("remarkdisplayflag"), index);
            this.getModel().setValue("remarktips2", obj.getString("remarktips"), index);
            this.getModel().setValue("billguidence",obj.getString("scanguidence"), index);
        }
    }

    /**
     * Writes each key's value from qrKey into the same-named entry field at row i, in the order
     * the keys are given.
     */
    private void setModelValue(DynamicObject qrKey, int i, String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, qrKey.get(key), i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        //单据视图控件的按钮被点击后动作
        String key = evt.getItemKey();
        // Each branch calls PermissionHelper.checkPermission before acting. Sync uses the save
        // permission item and import uses the import item.
        switch (key){
            case BUTTON_SCANVOICE_SETTING_SAVE2:
                PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_SAVE);
                saveBillCenterConfig(true);
                break;
            case BUTTON_SCANVOICE_SETTING_SAVE:
                PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_SAVE);
                saveDefaultGoods(true);
                break;
            case BUTTON_SYNC_TO_ISMC:
                PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_SAVE);
                sync2IMAC();
                break;
            case BUTTON_BATCH_IMPORT:
                PermissionHelper.checkPermission(this,ImcPermItemEnum.ITEM_IMPORT);
                batchImport();
                break;
            default:
                break;
        }
    }

    private void batchImport() {
        // Opens bos_importstart modally against bdm_scaninvoice_setting, with
        // DynamicQRCodeSettingImportPlugin named both as ImportPlugin and in the plugins array.
        // Closing it returns the batchimport action id, and closedCallBack answers that with a
        // refresh.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, BUTTON_BATCH_IMPORT));
        param.setFormId("bos_importstart");
        param.getCustomParams().put("BillFormId", "bdm_scaninvoice_setting");
        param.getCustomParams().put("ListName", ResManager.loadKDString("扫码开票设置（原默认开票项）", "DynamicQRCodeSettingPlugin_20", "imc-bdm-formplugin", new Object[0]));
        param.getCustomParams().put("ImportPlugin", "kd.imc.bdm.formplugin.issuesetting.DynamicQRCodeSettingImportPlugin");
        param.getCustomParams().put("OperateKey", "importdata");
        param.getCustomParams().put("ImportPlugin_type", "0");
        param.getCustomParams().put("CurFormIdImport", "bdm_scaninvoice_setting");
        // The plugins array has a single enabled, non-inherited entry that points at the same
        // import class, with Type and RowKey "0".
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("FPK","");
        jsonObject.put("Type","0");
        jsonObject.put("Description", ResManager.loadKDString("动态二维码导入插件", "DynamicQRCodeSettingPlugin_21", "imc-bdm-formplugin", new Object[0]));
        jsonObject.put("RowKey","0");
        jsonObject.put("ClassName","kd.imc.bdm.formplugin.issuesetting.DynamicQRCodeSettingImportPlugin");
        jsonObject.put("DisplayName","");
        jsonObject.put("Inherit",false);
        jsonObject.put("Enabled",true);
        jsonObject.put("BizAppId","");

        jsonArray.add(jsonObject);
        param.getCustomParams().put("plugins", jsonArray);
        this.getView().showForm(param);
    }

    /**
     * Replace-all for the second entry: every stored scantype "2" row is deleted and the entry
     * rows are saved, in one new transaction, so a failed save rolls the delete back. The length
     * check throws before the delete, so an over-long row leaves stored data untouched.
     */
    private void saveBillCenterConfig(boolean isSave) {
        DynamicObjectCollection qrKeyList = this.getModel().getEntryEntity("invsm_goodsinfo_setting2");
        List<DynamicObject> goodsInfo = Lists.newArrayListWithCapacity(qrKeyList.size());
        for (int i = 0; i < qrKeyList.size(); i++) {
            DynamicObject qrKeyDynamicObject = qrKeyList.get(i);
            String scanGuidence = qrKeyDynamicObject.getString("billguidence");
            // String.valueOf turns a null guide into "null", which is four characters and passes.
            // The row number in the message is one-based, so a 201-character guide in the third
            // row reports row 3.
            if(String.valueOf(scanGuidence).length()>200){
                throw new KDBizException(String.format(ResManager.loadKDString("账单中心开票设置第%1$s行“配置异常处理指引”长度超长（限制200字符）。", "DynamicQRCodeSettingPlugin_18", "imc-bdm-formplugin", new Object[0]), i + 1));
            }
            // Every entry row becomes a new object marked scantype "2", stamped with the current
            // time, and flagged with extendflag true.
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_scaninvoice_setting");
            obj.set("scantype","2");
            obj.set("invoicetype", qrKeyDynamicObject.getString("invoicetype2"));
            obj.set("phonedisplayflag", qrKeyDynamicObject.get("phonedisplayflag2"));
            obj.set("phonerequiredflag", qrKeyDynamicObject.get("phonerequiredflag2"));
            obj.set("emaildisplayflag", qrKeyDynamicObject.get("emaildisplayflag2"));
            obj.set("emailrequiredflag", qrKeyDynamicObject.get("emailrequiredflag2"));
            obj.set("remarkdisplayflag", qrKeyDynamicObject.get("remarkdisplayflag2"));
            obj.set("remarktips", qrKeyDynamicObject.get("remarktips2"));
            obj.set("scanguidence", qrKeyDynamicObject.get("billguidence"));
            obj.set("updatedate", new Date());
            obj.set("extendflag", Boolean.TRUE);
            goodsInfo.add(obj);
        }
        QFilter filter = new QFilter("scantype", "=", "2");
        TXHandle tx = TX.requiresNew();
        try {
            DeleteServiceHelper.delete("bdm_scaninvoice_setting", filter.toArray());
            // The delete runs even when the entry is empty, so saving an empty second entry
            // removes every stored scantype "2" row.
            if (qrKeyList.size() > 0) {
                ImcSaveServiceHelper.save(goodsInfo);
            }
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // Runs only after the transaction is closed. With isSave false, the save is silent.
        this.getView().invokeOperation("refresh");
        if (isSave) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存“扫码开票项”成功。", "DynamicQRCodeSettingPlugin_1", "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

    /**
     * 同步到IMAC
     */
    private void sync2IMAC() {
        DynamicObjectCollection qrKeyList = this.getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
        // An empty first entry stops the sync before anything is saved or sent.
        if (qrKeyList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("单据体分录不能为空，请先新增一条分录。",
                    "DynamicQRCodeSettingPlugin_0", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        // Persists the first entry before sending. A validation or save failure throws, so nothing
        // is sent.
        saveDefaultGoods(false);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < qrKeyList.size(); i++) {
            // Each row is validated again, converted to ScanQrkeyVo, and added as JSON. The whole
            // array goes out in a single syncQrKey call.
            checkItems(i, qrKeyList.get(i));
            ScanQrkeyVo scanQrkeyVo = (ScanQrkeyVo) DynamicObjectUtil.dynamicObject2Bean(ScanQrkeyVo.class, qrKeyList.get(i));
            jsonArray.add(JSONObject.toJSON(scanQrkeyVo));
        }
        MsgResponse msgResponse = SendMsg2Imac.syncQrKey(jsonArray);
        // Success is judged only by the error code. The response message is shown in either case.
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            this.getView().showSuccessNotification(msgResponse.getErrorMsg());
        } else {
            this.getView().showErrorNotification(msgResponse.getErrorMsg());
        }
    }

    /**
     * 保存“扫码开票项”
     */
    private void saveDefaultGoods(boolean isSave) {
        // Every row passes checkItems before any delete or save, so the first invalid row throws
        // and leaves stored data unchanged.
        DynamicObjectCollection qrKeyList = this.getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
        List<DynamicObject> goodsInfo = Lists.newArrayListWithCapacity(qrKeyList.size());
        for (int i = 0; i < qrKeyList.size(); i++) {
            DynamicObject qrKeyDynamicObject = qrKeyList.get(i);
            checkItems(i, qrKeyDynamicObject);
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_scaninvoice_setting");
            // The entry row's fields are copied into a new bdm_scaninvoice_setting object, so the
            // save inserts fresh records.
            DynamicObjectUtil.copyDynamicObject(qrKeyDynamicObject, obj);
            obj.set("updatedate", new Date());
            obj.set("extendflag", Boolean.TRUE);
            goodsInfo.add(obj);
        }

        // 缓存的过滤税号（指定组织或全部有权限组织的税号）
        String cached = this.getPageCache().get("filterTaxNoSet");
        // 保存的数据的税号集合（用于有条件时删除范围）
        Set<String> taxNoSet = new HashSet<>();
        // The cached scope wins over the page's rows. For example, with scope "A,B" and only A
        // rows on the page, stored B rows are deleted and only the A rows are saved.
        if (StringUtils.isNotEmpty(cached)) {
            // 有缓存：只删除缓存中对应税号的旧数据，避免误删其他税号数据（含全部有权限组织）
            taxNoSet.addAll(Arrays.asList(cached.split(",")));
        } else {
            // 无缓存：从当前页数据中获取税号
            for (int i = 0; i < qrKeyList.size(); i++) {
                String taxNo = qrKeyList.get(i).getString("eqinfotaxno");
                if (StringUtils.isNotEmpty(taxNo)) {
                    taxNoSet.add(taxNo);
                }
            }
        }
        QFilter[] filter;
        // With no tax numbers at all, nothing is deleted and the rows on the page are inserted
        // next to the existing ones.
        if (taxNoSet.isEmpty()) {
            // 无税号范围：不删除已有数据
            filter = null;
        } else {
            // 按税号范围删除（有缓存时为缓存税号，无缓存时为当前页数据税号）
            filter = new QFilter[]{new QFilter("eqinfotaxno", "in", taxNoSet.toArray())};
        }
        // The delete and the save commit together. Any exception marks a rollback, is logged with
        // its cause, and reaches the user only as a generic business exception.
        TXHandle tx = TX.requiresNew();
        try {
            if (filter != null) {
                DeleteServiceHelper.delete("bdm_scaninvoice_setting", filter);
            }
            if (!goodsInfo.isEmpty()) {
                ImcSaveServiceHelper.save(goodsInfo);
            }
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("save fail:", e);
            throw new KDBizException(ResManager.loadKDString("保存动态二维码设置失败。",
                    "DynamicQRCodeSettingPlugin_23", "imc-bdm-formplugin", new Object[0]));
        } finally {
            tx.close();
        }

        this.getView().invokeOperation("refresh");
        if (isSave) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存“扫码开票项”成功。", "DynamicQRCodeSettingPlugin_1", "imc-bdm-formplugin", new Object[0]), 2000);
        }
    }

    private void checkItems(int i, DynamicObject qrKeyDynamicObject) {
        // One-based row number used in every message below.
        int index = i + 1;
        String invoiceTypes = qrKeyDynamicObject.getString("invoicetype");
        if(StringUtils.isBlank(invoiceTypes)) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“发票类型”不能为空。", "DynamicQRCodeSettingPlugin_2", "imc-bdm-formplugin", new Object[0]), index));
        }

        // defaultgoods may be on only when the row has a goods name.
        if(StringUtils.isBlank(qrKeyDynamicObject.getString("goodsname"))
                && qrKeyDynamicObject.getBoolean("defaultgoods")) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“商品名称”为空时，默认开票项不可开启。", "DynamicQRCodeSettingPlugin_3", "imc-bdm-formplugin", new Object[0]), index));
        }

        if(StringUtils.isBlank(qrKeyDynamicObject.getString("systemcode"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“业务系统编码”不能为空。", "DynamicQRCodeSettingPlugin_4", "imc-bdm-formplugin", new Object[0]), index));
        }

        // get returns the raw value, so only the exact string "1" goes on to the checks below.
        // Other scan types stop after the three common checks.
        if (!"1".equals(qrKeyDynamicObject.get("scantype"))) {//判断是否为扫码开票
            return;
        }
        // Trims and drops empty parts, so "a, ,b" becomes [a, b]. A device number is then required
        // unless every listed type is in getAllEInvoiceType. An empty list needs no device.
        List<String> invoiceArray = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(invoiceTypes);
        if(StringUtils.isBlank(qrKeyDynamicObject.getString("eqinfono"))
                && !InvoiceUtils.getAllEInvoiceType().containsAll(invoiceArray)){
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“扫码类型”为“扫码开票”且“发票种类”包含非数电票时，“设备编号”不能为空。", "DynamicQRCodeSettingPlugin_5", "imc-bdm-formplugin", new Object[0]), index));
        }

        // A field marked required must also be displayed. The same rule is applied to email below.
        if(!qrKeyDynamicObject.getBoolean("phonedisplayflag") && qrKeyDynamicObject.getBoolean("phonerequiredflag")){
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“手机号码”不显示时，“手机号码”不能设置为必填。", "DynamicQRCodeSettingPlugin_6", "imc-bdm-formplugin", new Object[0]), index));
        }

        if(!qrKeyDynamicObject.getBoolean("emaildisplayflag") && qrKeyDynamicObject.getBoolean("emailrequiredflag")){
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“电子邮箱”不显示时，“电子邮箱”不能设置为必填。", "DynamicQRCodeSettingPlugin_7", "imc-bdm-formplugin", new Object[0]), index));
        }

        if(!qrKeyDynamicObject.getBoolean("remarkdisplayflag") && StringUtils.isNotBlank(qrKeyDynamicObject.getString("remarktips"))){
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“备注”不显示时，“备注提示”不需要填写。", "DynamicQRCodeSettingPlugin_8", "imc-bdm-formplugin", new Object[0]), index));
        }
        String scanGuidence = qrKeyDynamicObject.getString("scanguidence");
        // As in saveBillCenterConfig, a null guide becomes "null" and passes the 200-character
        // limit.
        if(String.valueOf(scanGuidence).length()>200){
            throw new KDBizException(String.format(ResManager.loadKDString("扫码开票设置第%1$s行“配置异常处理指引”长度超长（限制200字符）。", "DynamicQRCodeSettingPlugin_13", "imc-bdm-formplugin", new Object[0]), index));
        }

        boolean isAllowRenew = qrKeyDynamicObject.getBoolean("isallowrenew");
        if (isAllowRenew) {
            String renewConfig = qrKeyDynamicObject.getString("renewconfig");
            // Any occurrence of "0" in renewconfig turns on the range check, which allows 1 to 999
            // inclusive. For example, 0 or 1000 fails.
            if (StringUtils.isNotBlank(renewConfig) && renewConfig.contains("0")) {
                int renewLimitDate = qrKeyDynamicObject.getInt("renewlimitdate");
                if (renewLimitDate < 1 || renewLimitDate > 999) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“换开单据时限（天）”填写不合法。", "DynamicQRCodeSettingPlugin_9", "imc-bdm-formplugin", new Object[0]), index));
                }
            }
            // renewapprove is required whenever isallowrenew is on, whatever renewconfig holds.
            String renewapprove = qrKeyDynamicObject.getString("renewapprove");
            if (StringUtils.isBlank(renewapprove)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“换开初始状态填写不合法。", "DynamicQRCodeSettingPlugin_10", "imc-bdm-formplugin", new Object[0]), index));
            }
        }
    }
    @Override
    public void click(EventObject evt) {
        // Opens an F7 list for the clicked control and passes the control key as the last
        // argument. closedCallBack handles the same three keys when the list returns a selection.
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "eqinfono":
                //设备编号
                int devRowIndex = this.getModel().getEntryCurrentRowIndex(INVSM_GOODSINFO_SETTING);
                String devRowTaxNo = (String) this.getModel().getValue("eqinfotaxno", devRowIndex);
                // Uses the current row's tax number, or the form's taxno field when the row has
                // none.
                String devTaxNo = StringUtils.isNotBlank(devRowTaxNo) ? devRowTaxNo : (String) this.getModel().getValue("taxno");
                QFilter filter = new QFilter("epinfo.number", "=", devTaxNo).and("authstatus", "=", "1").and("disen", "=", "1");
                DynamicObjectCollection devNosObj = this.getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
                if ( null != devNosObj ) {
                    // Device numbers already used on any row, the current row's own included, are
                    // excluded. A device therefore cannot be chosen for two rows.
                    Object[] devNos = devNosObj.stream().map(good -> good.getString("eqinfono")).filter(StringUtils::isNotBlank).toArray();
                    if ( devNos.length != 0 ) {
                        filter.and("equipmentno", "not in", devNos);
                    }
                }
                ViewUtil.openListPage(this, filter, "bdm_tax_equipment", "eqinfono");
                break;
            case "goodsname":
                // 根据当前行的税号获取组织上下文，只展示属于该组织的货物信息
                int rowIndex = this.getModel().getEntryCurrentRowIndex(INVSM_GOODSINFO_SETTING);
                String rowTaxNo = (String) this.getModel().getValue("eqinfotaxno", rowIndex);
                // Falls back to the login org when the row has no tax number or no org matches it.
                Long goodsOrgId = RequestContext.get().getOrgId();
                if (StringUtils.isNotBlank(rowTaxNo)) {
                    DynamicObject orgObj = TaxUtils.getOrgDynamicObjectByTaxNo(rowTaxNo);
                    if (orgObj != null) {
                        goodsOrgId = orgObj.getLong("id");
                    }
                }
                ViewUtil.openListPage(this, ImcBaseDataHelper.getGoodsInfoFilter(goodsOrgId), "bdm_goods_info", "goodsname");
                break;
            case "systemcode":
                ViewUtil.openListPage(this, null, "invsm_app_access_config", "systemcode");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After an import the form is refreshed. Any returned data is then treated as an F7
        // selection, and only its first selected row is used.
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // 批量导入
        if (BUTTON_BATCH_IMPORT.equals(actionId)) {
            // 刷新表格
            this.getView().invokeOperation("refresh");
        }
        if (null != returnData) {
            Object sid = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            switch (actionId) {
                case "eqinfono":
                    // 设备编号
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(sid, "bdm_tax_equipment");
                    // setValue is called without a row index, so the model's current row receives
                    // the picked value.
                    getModel().setValue("eqinfono", obj.get("equipmentno"));
                    break;
                case "goodsname":
                    // 添加商品
                    obj = BusinessDataServiceHelper.loadSingle(sid, "bdm_goods_info");
                    getModel().setValue("goodsname", obj.get("name"));
                    getModel().setValue("goodscode", obj.get("number"));
                    getModel().setValue("taxrate", obj.get("taxrate"));
                    // The entry price is the larger of the goods' price and prices, with an empty
                    // string read as 0. For example, price 10.5 and prices 12 give 12.
                    String price = obj.get("price") + "";
                    String prices = obj.get("prices") + "";
                    getModel().setValue("price", Math.max(StringUtils.isEmpty(price) ? 0 : Double.parseDouble(price),
                            StringUtils.isEmpty(prices) ? 0 : Double.parseDouble(prices)));
                    break;
                case "systemcode":
                    obj = BusinessDataServiceHelper.loadSingle(sid, "invsm_app_access_config");
                    getModel().setValue("systemcode", obj.get("code"));
                    break;
                default:
                    // 其他
                    break;
            }
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is used, along with its row index.
        String key = e.getProperty().getName();
        ChangeData[] cs = e.getChangeSet();
        if (cs == null || cs.length == 0) {
            return;
        }
        // String.valueOf makes a null new value "null", so every value other than "true" counts as
        // off in the flag checks below.
        String newValue = String.valueOf(cs[0].getNewValue());
        if ("goodsname".equals(key) && StringUtils.isEmpty(newValue)) {
            // 商品名称为空时，同步清空商品编码、税率、价格
            this.getModel().setValue("goodscode", "");
            this.getModel().setValue("taxrate", "");
            this.getModel().setValue("price", "");
        }
        if ("phonedisplayflag".equals(key)) {
            // Turning phone display off clears and disables the row's required checkbox. Turning
            // it on only re-enables it.
            this.setCheckBoxEnable(newValue, cs[0].getRowIndex(), "phonerequiredflag");
        }
        if("emaildisplayflag".equals(key)){
            this.setCheckBoxEnable(newValue, cs[0].getRowIndex(), "emailrequiredflag");
        }

        if("remarkdisplayflag".equals(key)){
            if(!newValue.equals("true")){
                this.getModel().setValue("remarktips", null);
                this.getView().setEnable(Boolean.FALSE, cs[0].getRowIndex(), "remarktips");
            }else {
                this.getView().setEnable(Boolean.TRUE, cs[0].getRowIndex(), "remarktips");
            }

            this.setInputEnable(newValue, cs[0].getRowIndex(), "remarktips");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only rows added to the first entry get defaults. The new row is taken to be the last
        // one.
        EntryProp pro = e.getEntryProp();
        if (INVSM_GOODSINFO_SETTING.equals(pro.getName())) {
            DynamicObjectCollection goods = this.getModel().getEntryEntity(INVSM_GOODSINFO_SETTING);
            int lastIndex = goods.size() - 1;
            // 筛选结果只有一个税号时使用该税号，否则取当前组织税号
            String cached = this.getPageCache().get("filterTaxNoSet");
            String[] taxNos = StringUtils.isNotBlank(cached) ? cached.split(",") : new String[0];
            // A scope of exactly one tax number is used as is. Otherwise, for example "A,B" or "",
            // the login org's tax number is used.
            String rowTaxNo = taxNos.length == 1 ? taxNos[0] : TaxUtils.getCurrentOrgTaxNo();
            this.getModel().setValue("eqinfotaxno", rowTaxNo, lastIndex);
            // Gives the row a random ten-character alphanumeric number.
            this.getModel().setValue("number", RandomStringUtils.randomAlphanumeric(10), lastIndex);
        }
    }

    /**
     * 是否必填
     */
    private void setCheckBoxEnable(String flag, int rowindex, String labelname) {
        // Anything but the exact string "true", null included, sets the checkbox to false and
        // disables it for that row.
        if (StringUtils.isEmpty(flag) || !flag.equals("true")) {
            this.getModel().setValue(labelname, Boolean.FALSE, rowindex);
            this.getView().setEnable(Boolean.FALSE, rowindex, labelname);
        } else {
            this.getView().setEnable(Boolean.TRUE, rowindex, labelname);
        }
    }

    /**
     *  备注框输入
     */
    private void setInputEnable(String remarkdisplayflag, int rowindex, String labelname) {
        // Same rule as setCheckBoxEnable, but the field is cleared to null instead of false.
        if (StringUtils.isEmpty(remarkdisplayflag) || !remarkdisplayflag.equals("true")) {
            this.getModel().setValue(labelname, null, rowindex);
            this.getView().setEnable(Boolean.FALSE, rowindex, labelname);
        } else {
            this.getView().setEnable(Boolean.TRUE, rowindex, labelname);
        }
    }
}
