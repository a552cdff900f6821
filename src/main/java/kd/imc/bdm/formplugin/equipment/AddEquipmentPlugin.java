/*
 * Routes tax-equipment form events to one AddEquipmentControl. A change of equipmenttype lets the
 * control adjust the form. On the tbmain toolbar, synclimit syncs limits for the current type and
 * number, and refreshactive refreshes activation state.
 */
package kd.imc.bdm.formplugin.equipment;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.formplugin.equipment.control.AddEquipmentControl;

/**
 * 税控设备表单（bdm_tax_equipment）：切换设备类型、同步限额、刷新激活状态
 */
public class AddEquipmentPlugin extends AbstractFormPlugin {

    /**
     * One control per plugin instance, shared by both handlers.
     */
    private final AddEquipmentControl control = new AddEquipmentControl();

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("equipmenttype".equals(e.getProperty().getName())) {
            control.changeEquipmentType(e, this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("synclimit".equals(evt.getItemKey())) {
            // Type and number are read from the model when the button is clicked, so edits not yet
            // saved are used.
            control.syncDevLimit((String) getModel().getValue("equipmenttype"), (String) getModel().getValue("equipmentno"), this);
        } else if ("refreshactive".equals(evt.getItemKey())) {
            control.getLYIsActive();
        }
    }
}
