/*
 * Recomputes on a background task which organizations each equipment with a given device number is
 * linked to. It scans every bdm_org's comma-separated devlist_tag for the equipment id and writes
 * the matching org ids back to relateorg.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 税控设备
 */
public class EquipmentHelper {

    /**
     * 异步刷新设备关联的组织（relateorg：设备授权给的组织 id，逗号分隔，来自组织的 devlist_tag）
     */
    public static void asyncRefreshEuipmentRelateOrg(String devNo) {
        // The work is handed to ThreadPools, so relateorg may not be updated yet when this method
        // returns.
        ThreadPools.executeOnce("refreshEquipmentRelateOrg", () -> {
            DynamicObject[] equipments = BusinessDataServiceHelper.load("bdm_tax_equipment", "id,relateorg",
                    new QFilter("equipmentno", "=", devNo).toArray());
            for (DynamicObject equipment : equipments) {
                List<String> orgIds = new ArrayList<>();
                String id = equipment.getString("id");
                for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id,devlist_tag",
                        new QFilter("devlist_tag", "like", "%" + id + "%").toArray())) {
                    if (Arrays.asList(org.getString("devlist_tag").split(",")).contains(id)) {
                        orgIds.add(org.getString("id"));
                    }
                }
                // An equipment that no org lists gets an empty string, which clears relateorg.
                equipment.set("relateorg", String.join(",", orgIds));
            }
            // All equipments found for the device number are saved in one update call.
            ImcSaveServiceHelper.update(equipments);
        });
    }
}
