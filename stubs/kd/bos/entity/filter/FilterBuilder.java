// Stand-in for the host platform's API (kd.bos): turns a filter grid's condition into a query
// filter over an entity; like the host, it fails on a field the entity does not have.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /**
     * Only validates field names; unlike the host's buildFilter, it produces no query filter.
     */
    public void buildFilter() {
        List<String> fields = type.getFields();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (!fields.contains(row.getFieldName().split("\\.")[0])) {
                throw new IllegalArgumentException("no field " + row.getFieldName() + " in " + type.getName());
            }
        }
    }
}
