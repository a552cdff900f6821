// Stand-in for the host platform's API (kd.bos): the grid of an entry; its selected row is the
// entry's focused row (the runner's "focus" step; row -1: none selected).
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * Gives at most the one focused row here, whereas the platform's grid returns every row the
     * user selected.
     */
    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(getKey());
        return row >= 0 && row < view.getModel().getEntryRowCount(getKey()) ? new int[]{row} : new int[0];
    }

    /** Hides buttons of an operation column in one row. */
    public void hideOperateItems(String columnKey, int row, java.util.List<String> items) {
        host.Seen.add("hidden in " + columnKey + "[" + row + "]: " + String.join(",", items));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public static class EntryData {
        private final DynamicObject[] rows;

        EntryData(DynamicObject[] rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows;
        }
    }
}
