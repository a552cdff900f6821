// Stand-in for the host platform's API (kd.bos): the editor of a drop-down field; shows its items.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private kd.bos.entity.property.ComboProp property;

    public kd.bos.entity.property.ComboProp getProperty() {
        return property;
    }

    public void setProperty(kd.bos.entity.property.ComboProp property) {
        this.property = property;
    }

    public void setComboItems(List<ComboItem> items) {
        show("items " + items + " of");
    }
}
