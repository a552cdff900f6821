// Stand-in for the host platform's API (kd.bos): what a look-up returned: the rows picked or the
// values typed in.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection selected;
    private final List<Object> inputValues;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selected, List<Object> inputValues) {
        super(source);
        this.selected = selected;
        this.inputValues = inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selected;
    }

    /** The first row picked, or null when values were typed in. */
    public kd.bos.entity.datamodel.ListSelectedRow getListSelectedRow() {
        return selected == null || selected.isEmpty() ? null : selected.get(0);
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
