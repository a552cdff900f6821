// Stand-in for the host platform's API (kd.bos): a search in a filter panel: the values of its
// common filters ("customfilter") and scheme ("schemefilter"), and the scheme's filters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterParameter filterParameter;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues, FilterParameter filterParameter) {
        super(source);
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
