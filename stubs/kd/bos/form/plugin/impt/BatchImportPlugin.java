// Stand-in for the host platform's API (kd.bos): an Excel import plug-in. The runner's import
// scenario (host.ImportRunner) reads the sheet and calls its hooks as the host does.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {
    public String getDefaultImportType() {
        return "new";
    }

    public List<String> getDefaultLockUIs() {
        return new java.util.ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The host's call of beforeSave before it saves the rows left in the list. */
    public final void fireBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
