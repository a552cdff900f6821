// Stand-in for the host platform's API (kd.bos): a filter grid over an entity's fields.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys;
    private final FilterGridState state = new FilterGridState();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
        show("filter grid over " + entityNumber + " fields " + keys + ":");
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        show("filter grid set " + com.alibaba.fastjson.JSON.toJSONString(condition) + ":");
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** What the user entered in the grid. */
    public static class FilterGridState {
        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition;
        }

        /** What the user enters in the grid. */
        public void setFilterCondition(FilterCondition condition) {
            this.condition = condition;
        }
    }
}
