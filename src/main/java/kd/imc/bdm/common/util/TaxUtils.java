package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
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
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null || org.getLong("epinfo") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(org.getLong("epinfo"), "bdm_enterprise_baseinfo");
    }
}
