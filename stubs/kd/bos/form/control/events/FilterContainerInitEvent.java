// Stand-in for the host platform's API (kd.bos): a filter panel being initialised.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
