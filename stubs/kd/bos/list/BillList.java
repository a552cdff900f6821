// Stand-in for the host platform's API (kd.bos): the grid of a list; it acts on its view.
package kd.bos.list;

import host.HostView;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView view;
    private FilterParameter filterParameter = new FilterParameter();

    public void setView(IListView view) {
        this.view = view;
    }

    public void clearSelection() {
        view.getSelectedRows().clear();
        show("selection cleared:");
    }

    public void refresh() {
        view.refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return view.getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return view.getCurrentSelectedRowInfo();
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** Shows the rows under the filter parameter set on the grid. */
    public void refreshData() {
        ((HostView) view).refresh(filterParameter.getFilter(), filterParameter.getOrderBy());
    }
}
