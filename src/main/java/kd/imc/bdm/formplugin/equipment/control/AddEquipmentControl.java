/*
 * Fills in an equipment form from a remote tax-control service: it fetches cabinet lists,
 * refreshes the authorization status of stored devices, and pulls invoice quotas into the form
 * model. syncDevLimit picks a quota source by equipment type. Both quota methods append each
 * invoice type code they find, plus a comma, to one shared StringBuilder, which syncDevLimit trims
 * and writes to the invoicetypes field. changeEquipmentType reacts to a type change by setting or
 * clearing the device number and by showing the cabinet drop-down filled from
 * getCabinetListFromISMC. Each remote call goes through RequestUtils or SynchronizationQuotaHelper
 * and is judged by its error code.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 新增设备表单控件
 */
public class AddEquipmentControl {

    /**
     * 获取同步机柜id接口
     */
    public HashMap<String, String> getCabinetListFromISMC(String type) {
        // The type value is the only request field; changeEquipmentType passes "0" for types
        // isLyServer accepts and "1" for type 8.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        MsgResponse msgResponse;
        // Under unit tests no request is made, and a fixed one-entry list stands in for the
        // response.
        if (UnitTestHelper.isUnitTest()) {
            //单元测试使用模拟数据
            msgResponse = MsgResponse.valueOfSuccess("[{\"name\": \"ssss\", \"id\": \"1232434\"}]");
        } else {
            msgResponse = RequestUtils.doRequest(UUID.next(), "TrusteeServerInfo", jsonObject);
        }
        // The code is compared ignoring case; any other code yields an empty map, which callers
        // read as no cabinets.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            String respData = msgResponse.getRespData();
            JSONArray jsonArray = JSON.parseArray(respData);
            HashMap<String, String> cabinetMap = new HashMap<>();
            for (Object o1 : jsonArray) {
                JSONObject object = (JSONObject) o1;
                // Keys are cabinet names and values their ids, so two cabinets with the same name
                // keep only the id that comes last in the response.
                cabinetMap.put(object.getString("name"), object.getString("id"));
            }
            return cabinetMap;
        }
        return new HashMap<>();
    }

    /**
     * 查询授权状态为2的设备，更新激活状态
     */
    public void getLYIsActive() {
        // Only devices whose authstatus is "2" are checked; others are never sent or changed, and
        // with none found the remote call is skipped.
        QFilter qFilter = new QFilter("authstatus", "=", "2");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno, authstatus", qFilter.toArray());
        if (objects.length < 1) {
            return;

        }
        // The request body is the loaded devices turned into a list of maps holding equipmentno
        // and authstatus.
        MsgResponse msgResponse = RequestUtils.doRequest(UUID.next(), "GetLyActive", DynamicObjectUtil.dynamicObjects2ListMap(objects, true));
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
            String respData = msgResponse.getRespData();
            JSONArray jsonArray = JSON.parseArray(respData);
            for (Object o : jsonArray) {
                JSONObject object = (JSONObject) o;
                // Each response entry is matched against every loaded device by number, so a
                // device with no entry keeps its status, and one matched by several entries takes
                // the status of the last.
                for (DynamicObject dynamicObject : objects) {
                    if (object.getString("devno").equals(dynamicObject.getString("equipmentno"))) {
                        dynamicObject.set("authstatus", object.getString("status"));
                    }
                }
            }
            // All loaded devices are saved, matched or not; nothing is saved when the call fails.
            ImcSaveServiceHelper.update(objects);
        }
    }


    /**
     * 同步设备限额
     */
    public void syncDevLimit(String equipmentType, String devNo, AbstractFormPlugin plugin) {
        StringBuilder invoiceTypes = new StringBuilder();
        // Types "0", "1" and "2" read quotas through the entity key path, types accepted by
        // isLyServer use the server path, and any other type only shows a tip.
        if ("0".equals(equipmentType) || "1".equals(equipmentType) || "2".equals(equipmentType)) {
            //发票限额二次签名同步
            componentSync(equipmentType, devNo, invoiceTypes, plugin);
        } else if (EquipmentType.isLyServer(equipmentType)) {
            //联云服务器限额同步
            synLyServerQuota(devNo, invoiceTypes, plugin);
        } else {
            //暂不支持该类型设备同步限额。
            plugin.getView().showTipNotification(ResManager.loadKDString("暂不支持该类型设备同步限额。", "AddEquipmentControl_0",
                    "imc-bdm-formplugin", new Object[]{}));
        }

        //发票类型复制到表头
        if (invoiceTypes.length() > 0) {
            // Each code was appended with a trailing comma, so the last character is cut:
            // "004,007," becomes "004,007". When no code was found the field is left unchanged.
            plugin.getView().getModel().setValue("invoicetypes"
                    , invoiceTypes.substring(0, invoiceTypes.length() - 1));
        }
    }


    /**
     * 发票限额二次签名同步
     */
    public void componentSync(String equipmentType, String devNo, StringBuilder invoiceTypes, AbstractFormPlugin plugin) {
        try {
            JSONObject resp = SynchronizationQuotaHelper.synEntityUKeyQuota(devNo);
            // Success needs errcode to be the string "0"; any other value goes to the tip branch.
            if ("0".equals(resp.get("errcode"))) {
                JSONObject sjd = resp.getJSONObject("sjd");
                // Each quota key present in sjd adds one invoice code: zyfpkpxe gives 004,
                // ptfpkpxe 007, djdpfpkpxe 026, djdpzyfpkpxe 028.
                if (sjd.containsKey("zyfpkpxe")) {
                    invoiceTypes.append("004,");
                }
                if (sjd.containsKey("ptfpkpxe")) {
                    invoiceTypes.append("007,");
                }
                if (sjd.containsKey("djdpfpkpxe")) {
                    invoiceTypes.append("026,");
                }
                if (sjd.containsKey("djdpzyfpkpxe")) {
                    invoiceTypes.append("028,");
                }
                // The four quota fields are set whether or not their key was present, so a missing
                // key sets the field to null, and the two quotas this path does not supply are
                // blanked.
                plugin.getView().getModel().setValue("paperzticketquota", sjd.get("zyfpkpxe"));
                plugin.getView().getModel().setValue("paperpticketquota", sjd.get("ptfpkpxe"));
                plugin.getView().getModel().setValue("electzticketquota", sjd.get("djdpzyfpkpxe"));
                plugin.getView().getModel().setValue("electpticketquota", sjd.get("djdpfpkpxe"));
                plugin.getView().getModel().setValue("ticketquota", "");
                plugin.getView().getModel().setValue("motorticketquota", "");
            } else {
                ComboEdit equipmentTypeEdit = plugin.getControl("equipmenttype");
                ComboProp prop = (ComboProp) equipmentTypeEdit.getProperty();
                // The first placeholder takes the combo item of the current equipment type and the
                // second the description from the response.
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("请检查%1$s%2$s", "AddEquipmentControl_4",
                        "imc-bdm-formplugin", new Object[]{}), prop.getItemByName(equipmentType), resp.get("description")), 2000);
            }
        } catch (MsgException ex) {
            // Only MsgException is caught and shown; other exceptions pass to the caller.
            plugin.getView().showTipNotification(ex.getErrorMsg());
        }
    }

    /**
     * 同步联云服务器限额
     */
    public void synLyServerQuota(String devNo, StringBuilder invoiceTypes, AbstractFormPlugin plugin) {
        MsgResponse resp = SynchronizationQuotaHelper.synLyServerQuota(devNo);
        if (ErrorType.SUCCESS.getCode().equals(resp.getErrorCode())) {
            String json = resp.getRespData();
            if (StringUtils.isNotEmpty(json)) {
                List<Map> list = JSON.parseArray(json, Map.class);
                for (Map map : list) {
                    // The limit becomes text by string concatenation, so a missing limit becomes
                    // "null".
                    String num = map.get("limit") + "";
                    // Each entry sets one quota field and adds its code; codes appear in response
                    // order and unknown types are skipped without a message. Unlike componentSync,
                    // fields with no entry keep their earlier value.
                    switch (map.get("invoiceType") + "") {
                        case "025":
                            invoiceTypes.append("025,");
                            plugin.getView().getModel().setValue("ticketquota", num);
                            break;
                        case "004":
                            invoiceTypes.append("004,");
                            plugin.getView().getModel().setValue("paperzticketquota", num);
                            break;
                        case "007":
                            invoiceTypes.append("007,");
                            plugin.getView().getModel().setValue("paperpticketquota", num);
                            break;
                        case "028":
                            invoiceTypes.append("028,");
                            plugin.getView().getModel().setValue("electzticketquota", num);
                            break;
                        case "026":
                            invoiceTypes.append("026,");
                            plugin.getView().getModel().setValue("electpticketquota", num);
                            break;
                        case "005":
                            invoiceTypes.append("005,");
                            plugin.getView().getModel().setValue("motorticketquota", num);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                plugin.getView().showTipNotification(ResManager.loadKDString("同步限额失败，联云同步限额返回空。", "AddEquipmentControl_2",
                        "imc-bdm-formplugin", new Object[]{}), 2000);
            }
        } else {
            plugin.getView().showTipNotification(resp.getErrorMsg(), 2000);
        }
    }

    /**
     * 切换设备类型时处理设备编号及机柜下拉框
     */
    public void changeEquipmentType(PropertyChangedArgs e, AbstractFormPlugin plugin) {
        // Only the first changed property is read. Moving to type "3" fills the number with a
        // random 10-character string, and moving away from "3" clears the number.
        if ("3".equals(e.getChangeSet()[0].getNewValue())) {
            plugin.getView().getModel().setValue("equipmentno", RandomString.nextString(10, true, true));
        }
        if ("3".equals(e.getChangeSet()[0].getOldValue())) {
            plugin.getView().getModel().setValue("equipmentno", "");
        }
        //联云设备及类型8显示机柜下拉框
        if (EquipmentType.isLyServer((String) e.getChangeSet()[0].getNewValue())) {
            plugin.getView().setVisible(Boolean.TRUE, "cabinet");
            //控制机柜下拉框可见
            HashMap<String, String> map = getCabinetListFromISMC("0");
            if (map.isEmpty()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("托管机柜列表为空，请先到税控系统云添加机柜信息。", "AddEquipmentControl_3",
                        "imc-bdm-formplugin", new Object[]{}));
            } else {
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        } else if ("8".equals(e.getChangeSet()[0].getNewValue())) {
            plugin.getView().setVisible(Boolean.TRUE, "cabinet");
            //控制机柜下拉框可见
            HashMap<String, String> map = getCabinetListFromISMC("1");
            if (map.isEmpty()) {
                plugin.getView().showTipNotification(ResManager.loadKDString("托管机柜列表为空，请先到税控系统云添加机柜信息。", "AddEquipmentControl_3",
                        "imc-bdm-formplugin", new Object[]{}));
            } else {
                ViewUtil.setDropDownViewData(plugin, "cabinet", map);
            }
        } else {
            //控制机柜下拉框不可见
            plugin.getView().setVisible(Boolean.FALSE, "cabinet");
        }
    }
}
