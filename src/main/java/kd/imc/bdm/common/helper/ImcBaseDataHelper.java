/*
 * Builds the goods-info visibility filter: rows whose use org is the given org, or whose control
 * strategy is 5.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料的可见范围
 */
public class ImcBaseDataHelper {

    /**
     * 组织可用的开票项：本组织使用的，或全局共享（控制策略 5）的
     */
    public static QFilter getGoodsInfoFilter(long orgId) {
        return new QFilter("useorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
