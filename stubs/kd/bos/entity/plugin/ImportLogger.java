// Stand-in for the host platform's API (kd.bos): the log of an Excel import; shows each failed row
// by its row number in the sheet.
package kd.bos.entity.plugin;

import host.Seen;

public class ImportLogger {
    private int rowIndex;
    private String message;

    public ImportLogger log(Integer rowIndex, String message) {
        this.rowIndex = rowIndex;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        Seen.add("import row " + (rowIndex + 1) + " failed: " + message);
        return this;
    }
}
