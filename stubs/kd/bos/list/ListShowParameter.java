// Stand-in for the host platform's API (kd.bos): what list to show, with its parameters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Only stores the values; toString prints the list id, a tree filter that has conditions and a
 * rows filter, each only when it is set.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private boolean lookUp;
    private kd.bos.tree.TreeFilterParameter treeFilterParameter = new kd.bos.tree.TreeFilterParameter();
    private ListFilterParameter listFilterParameter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public kd.bos.tree.TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(kd.bos.tree.TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + (billFormId == null ? "" : " list " + billFormId)
                + (treeFilterParameter.getQFilters().isEmpty() ? "" : " tree " + treeFilterParameter)
                + (listFilterParameter == null ? "" : " rows " + listFilterParameter);
    }
}
