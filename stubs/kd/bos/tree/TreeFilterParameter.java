// Stand-in for the host platform's API (kd.bos): the filter of the tree of a tree list.
package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public TreeFilterParameter() {
    }

    public TreeFilterParameter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public String toString() {
        return qFilters.toString();
    }
}
