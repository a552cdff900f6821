package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织（bdm_org）树
 */
public class OrgHelper {

    /**
     * 组织的全部下级组织（按 parent 逐级查找）
     *
     * @param orgId       组织
     * @param includeSelf 是否包含组织本身
     */
    public static List<Long> getChildrenOrgIds(Long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(orgId);
        }
        List<Long> parents = Collections.singletonList(orgId);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id", new QFilter("parent", "in", parents).toArray())) {
                children.add(org.getLong("id"));
            }
            orgIds.addAll(children);
            parents = children;
        }
        return orgIds;
    }
}
