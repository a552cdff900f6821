// Stand-in for the host platform's API (kd.bos): a drop-down field's definition, its items from
// the form's metadata ("combos": {field: {value: caption}}).
package kd.bos.entity.property;

import java.util.Map;

public class ComboProp {
    private final Map<String, String> items;

    public ComboProp(Map<String, String> items) {
        this.items = items;
    }

    /** The caption of the item with the value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
