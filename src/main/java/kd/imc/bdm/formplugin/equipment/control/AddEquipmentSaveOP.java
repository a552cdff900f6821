/*
 * Save-operation validator that checks each device's number format by equipment type and then
 * rejects numbers already used by another stored device. A format error ends the checks for that
 * device, and at most one duplicate message is added per device. Types 8 and 4 may share a number
 * with another record of the same tax number when the terminal or extension numbers differ.
 */
package kd.imc.bdm.formplugin.equipment.control;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * @Description: 设备编号校验
 */
public class AddEquipmentSaveOP extends AbstractOperationServicePlugIn {
    /**
     * Allowed lengths for every type other than "3" and "5"; types "1" and "2" must also pass
     * their own 14-digit rule first.
     */
    private static final ImmutableSet<Integer> OTHER_DEV_NO_LENGTHS = ImmutableSet.of(12, 14, 16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // 金税盘14位且以44开头，税控盘14位且以33开头，其他设备长度为12、14、16位
                    String equipmentType = dynamicObject.getString("equipmenttype");
                    String devNo = dynamicObject.getString("equipmentno");
                    // Types "3" and "5" skip all format checks but still go through the duplicate
                    // check below.
                    if (!"3".equals(equipmentType)
                            && !"5".equals(equipmentType)) {
                        // 金税
                        if ("2".equals(equipmentType) && (devNo.length() != 14 || !devNo.startsWith("44"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“设备编号”填写错误，金税盘长度为14位且以“44”开头。", "AddEquipmentSaveOP_0", "imc-bdm-formplugin"));
                            // After a format error the duplicate lookup is skipped for this
                            // device.
                            continue;
                        }
                        // 税控
                        if ("1".equals(equipmentType) && (devNo.length() != 14 || !devNo.startsWith("33"))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“设备编号”填写错误，税控盘长度为14位且以“33”开头。", "AddEquipmentSaveOP_1", "imc-bdm-formplugin"));
                            continue;
                        }
                        // 其他设备编号长度限制为12、14、16位
                        if (!OTHER_DEV_NO_LENGTHS.contains(devNo.length())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("设备编号长度错误（设备编号长度限制为12，14，16位）。", "AddEquipmentSaveOP_2", "imc-bdm-formplugin"));
                            continue;
                        }
                    }
                    // The tax-number reference is read only for types "8" and "4".
                    DynamicObject epInfo = dynamicObject.getDynamicObject("epinfo");
                    // Looks up every stored device with the same number. Comparing primary keys
                    // stops a record being reported as its own duplicate on re-save.
                    DynamicObject[] equipmentDOs = BusinessDataServiceHelper.load("bdm_tax_equipment"
                            , PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment"), new QFilter("equipmentno", "=", devNo).toArray());
                    for (DynamicObject equipmentDO : equipmentDOs) {
                    //设备编号已被其他记录使用时的重复校验
                    if (!Objects.equal(dynamicObject.getPkValue(), equipmentDO.getPkValue())) {
                        // For any type but "8" and "4", every other record holding the number is
                        // an error.
                        if (!"8".equals(equipmentType) && !"4".equals(equipmentType)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("设备编号“%s”已存在。", "AddEquipmentSaveOP_6", "imc-bdm-formplugin"), devNo));
                        } else if (!equipmentDO.getString("epinfo.number").equals(epInfo.getString("number"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("设备编号“%s”已被其他税号使用。", "AddEquipmentSaveOP_3", "imc-bdm-formplugin"), devNo));
                        } else if ("8".equals(equipmentType) && dynamicObject.getString("terminalno").equals(equipmentDO.getString("terminalno"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("终端编号“%s”已存在。", "AddEquipmentSaveOP_4", "imc-bdm-formplugin"), dynamicObject.getString("terminalno")));
                        } else if ("4".equals(equipmentType) && dynamicObject.getString("fjh").equals(equipmentDO.getString("fjh"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("分机号“%s”已存在。", "AddEquipmentSaveOP_5", "imc-bdm-formplugin"), dynamicObject.getString("fjh")));
                        } else {
                            // No conflict with this record, so the next stored record is checked.
                            continue;
                        }
                        // One message per entity is enough.
                        break;
                    }
                    }
                }
            }
        });
    }
}
