/*
 * Resolves the enterprise bound to an organization through the epinfo reference on bdm_org, in
 * both directions. From an org id it returns the enterprise base info, the qualification record or
 * the tax number; from a tax number it returns the org. When no binding exists, every lookup
 * returns null instead of throwing.
 */
package kd.imc.bdm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 纳税主体工具
 */
public class TaxUtils {

    /**
     * 组织绑定的企业信息（bdm_enterprise_baseinfo），未绑定时为 null
     */
    public static DynamicObject getEnterpriseDynamicObjectByOrg(long orgId) {
        // Only epinfo is read; an id of 0 means the org has no bound enterprise.
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null || org.getLong("epinfo") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(org.getLong("epinfo"), "bdm_enterprise_baseinfo");
    }

    /**
     * 组织所绑定企业的资质信息（bdm_enterprise_info），没有时为 null
     */
    public static DynamicObject getEpInfoByOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        // The org is loaded with just its epinfo field and then handed to the DynamicObject
        // overload.
        return org == null ? null : getEpInfoByOrg(org);
    }

    /**
     * 组织所绑定企业的资质信息（bdm_enterprise_info），没有时为 null
     */
    public static DynamicObject getEpInfoByOrg(DynamicObject org) {
        // DynamicObjectUtil turns the epinfo value into an id; 0 means unbound, so no query is
        // made.
        Long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epInfoId == 0L) {
            return null;
        }
        // The qualification row is found by its own epinfo field matching the base-info id, not by
        // its primary key.
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "", new QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * 企业资质是否卷烟企业：1 卷烟生产，2 卷烟批发
     */
    public static boolean isTobaccoMark(String tobaccoMark) {
        // A null or any other mark gives false.
        return "1".equals(tobaccoMark) || "2".equals(tobaccoMark);
    }

    /**
     * 当前登录组织绑定企业的税号，未绑定时为 null
     */
    public static String getCurrentOrgTaxNo() {
        // The org comes from the current request context, and the dotted field reads the bound
        // enterprise's number through the reference in one query.
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo.number",
                new QFilter("id", "=", RequestContext.get().getOrgId()).toArray());
        return org == null ? null : org.getString("epinfo.number");
    }

    /**
     * 绑定了该税号企业的组织（bdm_org，含 id），没有时为 null
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        // A blank tax number returns null without querying.
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        return QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray());
    }
}
