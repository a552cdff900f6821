// Stand-in for the host platform's API (kd.bos): builds the parameters to show a list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A list of the entity; a look-up list when lookUp is set. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7ListType, boolean lookUp) {
        ListShowParameter lsp = createShowListForm(entity, multiSelect);
        lsp.setLookUp(lookUp);
        if (!lookUp) {
            lsp.setFormId("bos_list");
        }
        return lsp;
    }

    /** A list of the entity shown as a modal picker. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entity);
        lsp.setMultiSelect(multiSelect);
        lsp.setLookUp(true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }
}
