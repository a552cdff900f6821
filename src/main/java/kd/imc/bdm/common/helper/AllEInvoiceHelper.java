/*
 * Reads issuing accounts from the all-electronic invoice account table, matched by tax number.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数电开票账号（bdm_alleinvoice_account）
 */
public class AllEInvoiceHelper {

    /**
     * 组织所绑定税号下的数电开票账号
     */
    public static List<String> queryIssueAllEAccount(DynamicObject org) {
        List<String> accounts = new ArrayList<>();
        // The tax number comes from the number of the org's linked enterprise. When it is blank,
        // an empty list is returned and no query runs.
        String taxNo = org.getString("epinfo.number");
        if (StringUtils.isBlank(taxNo)) {
            return accounts;
        }
        // Loads only the account field of every row with that tax number, keeping the order in
        // which load returns them.
        for (DynamicObject account : BusinessDataServiceHelper.load("bdm_alleinvoice_account", "alleinvoiceaccount",
                new QFilter("taxno", QCP.equals, taxNo).toArray())) {
            accounts.add(account.getString("alleinvoiceaccount"));
        }
        return accounts;
    }

    /**
     * 税号下的某个数电开票账号，没有时为 null
     */
    public static DynamicObject queryAccount(String taxNo, String account) {
        // Only a blank account short-circuits to null; a blank taxNo with a real account still
        // queries.
        if (StringUtils.isBlank(account)) {
            return null;
        }
        // Both conditions are combined, so a row is returned only when its tax number and account
        // both match.
        return BusinessDataServiceHelper.loadSingle("bdm_alleinvoice_account", "alleinvoiceaccount",
                new QFilter("taxno", QCP.equals, taxNo).and("alleinvoiceaccount", QCP.equals, account).toArray());
    }
}
