// Part of the host stand-in: an Excel import, {"plugin": ..., "form": <entity>, "import": "file.xlsx"}.
// Reads the first sheet as the host does (the first row holds the field keys, each following row
// is one bill), runs the import plug-in's hooks, then saves the rows it kept as new bills.
package host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

final class ImportRunner {
    private ImportRunner() {
    }

    static void run(JSONObject scenario) throws Exception {
        BatchImportPlugin plugin = (BatchImportPlugin) Runner.plugins(scenario.get("plugin")).get(0);
        String entity = scenario.getString("form");
        List<ImportBillData> bills = new ArrayList<>();
        DataFormatter text = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(new File(scenario.getString("import")), null, true)) {
            Sheet sheet = book.getSheetAt(0);
            Row keys = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject data = new JSONObject(true);
                for (Cell key : keys) {
                    Cell cell = row.getCell(key.getColumnIndex());
                    if (cell != null && cell.getCellType() != CellType.BLANK) {
                        data.put(key.getStringCellValue(), cell.getCellType() == CellType.BOOLEAN
                                ? (Object) cell.getBooleanCellValue() : text.formatCellValue(cell));
                    }
                }
                bills.add(new ImportBillData(data, r));
            }
        }
        Seen.add("import " + plugin.getDefaultImportType() + " of " + bills.size() + " rows, locked " + plugin.getDefaultLockUIs());
        plugin.fireBeforeSave(bills, new ImportLogger());
        for (ImportBillData bill : bills) {
            Store.save(Runner.toObject(entity, bill.getData()));
        }
    }
}
