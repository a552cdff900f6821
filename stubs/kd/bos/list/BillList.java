// Stand-in for the host platform's API (kd.bos): the grid of a list; it acts on its view.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView view;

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
}
