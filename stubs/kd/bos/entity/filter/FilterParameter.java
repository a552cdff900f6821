// Stand-in for the host platform's API (kd.bos): the filter and order a list shows its rows by.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;
    private String orderBy;
    private java.util.List<QFilter> qFilters = new java.util.ArrayList<>();

    public java.util.List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(java.util.List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
