// Stand-in for the host platform's API (kd.bos): a common (quick) filter column of a filter panel;
// shows the items offered and the values preset.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends Control {
    public void setFieldName(String fieldName) {
    }

    /**
     * Ignored here; the platform's column keeps the field name it is given.
     */
    public void setComboItems(List<ComboItem> items) {
        show("filter items " + items + ":");
    }

    public void setDefaultValue(String value) {
        show("filter default " + value + ":");
    }

    public void setDefaultValues(List<Object> values) {
        show("filter defaults " + values + ":");
    }
}
