/*
 * Loads one tax classification code that can be used for invoicing, excluding summary items.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税收分类编码（er_taxclasscode）校验
 */
public class TaxClassCodeCheckHelper {

    /**
     * 可开票的税收分类编码：不存在或为汇总项（sumitem 为 1）时为 null
     */
    public static DynamicObject geTaxCodeById(Long id) {
        // Null and 0 both mean unset, so no query is made.
        if (id == null || id == 0L) {
            return null;
        }
        // The sumitem condition makes a summary item indistinguishable from a missing one.
        return BusinessDataServiceHelper.loadSingle("er_taxclasscode",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("sumitem", "!=", "1")});
    }
}
