/*
 * Fills form fields with tax-control devices and terminals for an organization by querying
 * bdm_tax_equipment. bindDevNoByOrg fills the device drop-down from the organization's authorized
 * ids. showOrgEditTerminalNo then looks up the chosen device under a tax number. It shows a
 * terminal drop-down only when the device type is "8", and otherwise hides and clears the field.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备工具
 */
public class EquipmentUtil {

    /**
     * 百望服务器：一个设备编号下有多个终端
     */
    private static final String TYPE_BW_SERVER = "8";

    /**
     * 设备下拉框填入组织已授权的设备（bdm_org.devlist_tag），并选中默认设备
     *
     * @param devNo 选中的设备编号，为空时取组织的默认设备
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String fieldKey, Long orgId, String devNo) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        List<Long> ids = new ArrayList<>();
        // devlist_tag holds comma-separated primary keys. Blank pieces, as in "1,,2" or a trailing
        // comma, are skipped, while non-numeric pieces throw NumberFormatException.
        for (String id : StringUtils.isBlank(org.getString("devlist_tag")) ? new String[0] : org.getString("devlist_tag").split(",")) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        Map<String, String> devNos = new LinkedHashMap<>();
        for (DynamicObject equipment : BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno",
                new QFilter("id", QCP.in, ids).toArray())) {
            // The equipment number serves as both key and label, so devices that share a number
            // collapse into one option.
            devNos.put(equipment.getString("equipmentno"), equipment.getString("equipmentno"));
        }
        ViewUtil.setDropDownViewData(plugin, fieldKey, devNos);
        // Only null falls back to the organization's default device; an empty string is set as it
        // is.
        plugin.getModel().setValue(fieldKey, devNo == null ? org.getString("defaultdev") : devNo);
    }

    /**
     * 默认设备为百望服务器时显示其终端供选择，否则隐藏并清空终端
     *
     * @param init 是否初始化：是则选中组织的默认终端，否则清空
     */
    public static void showOrgEditTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo, String fieldKey,
            DynamicObject org, boolean init) {
        // A blank device number skips the query and goes straight to the hide-and-clear branch.
        DynamicObject[] equipments = StringUtils.isBlank(devNo) ? new DynamicObject[0] : getEquipmentListByDevNo(devNo, taxNo);
        // Only the first record's type is checked to decide whether terminals are shown.
        if (equipments.length == 0 || !TYPE_BW_SERVER.equals(equipments[0].getString("equipmenttype"))) {
            plugin.getView().setVisible(Boolean.FALSE, fieldKey);
            plugin.getModel().setValue(fieldKey, null);
            return;
        }
        Map<String, String> terminals = new LinkedHashMap<>();
        for (DynamicObject equipment : equipments) {
            // Terminal numbers serve as both key and label, so duplicates collapse and options
            // follow the query's order.
            terminals.put(equipment.getString("terminalno"), equipment.getString("terminalno"));
        }
        plugin.getView().setVisible(Boolean.TRUE, fieldKey);
        ViewUtil.setDropDownViewData(plugin, fieldKey, terminals);
        // When init is true but org is null, the value is cleared, just as when init is false.
        plugin.getModel().setValue(fieldKey, init && org != null ? org.getString("defaultterminal") : null);
    }

    /**
     * 税号下该设备编号的设备（百望服务器每个终端一条）
     */
    public static DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        // Matching both the equipment number and the enterprise tax number keeps devices with the
        // same number from other enterprises out of the result.
        QFilter filter = new QFilter("equipmentno", QCP.equals, devNo).and("epinfo.number", QCP.equals, taxNo);
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,equipmenttype,terminalno", filter.toArray());
    }

    /**
     * 组织所绑定企业的设备
     */
    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) {
        // Devices are matched by enterprise primary key, and an organization without epinfo
        // filters on key 0.
        QFilter filter = new QFilter("epinfo", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,authstatus", filter.toArray());
    }
}
