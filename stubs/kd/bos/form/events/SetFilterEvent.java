// Stand-in for the host platform's API (kd.bos): a list setting up its filter.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /**
     * In this stub getQFilters returns the very same list as getCustomQFilters, so a filter added
     * through either one shows up in both; on the platform the list's own filters and the
     * plug-in's custom filters are kept apart.
     */
    public List<QFilter> getQFilters() {
        return customQFilters;
    }
}
