// Stand-in for the host platform's API (kd.bos): the editor of a drop-down field; shows its items.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        show("items " + items + " of");
    }
}
