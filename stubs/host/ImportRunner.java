// Part of the host stand-in: an Excel import, {"plugin": ..., "form": <entity>, "import": "file.xlsx"}.
// Reads the first sheet as the host does (the first row holds the field keys, "entry.field" for an
// entry's; each following row is one bill, a row with entry fields only one more entry row of the
// bill above), runs the import plug-in's hooks, then saves the rows it kept as new bills, or over
// the stored bill with the same key fields when the import type is "override".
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * Each kept sheet row becomes one ImportBillData tagged with its sheet row number, and rows
 * holding only entry fields join the last bill instead. The plug-in's fireBeforeSave hook may
 * change the whole list before anything is stored. In an override import, the single default key
 * field picks the first stored bill with an equal value. That bill is changed in place, and a bill
 * with no match is saved as new.
 */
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
                JSONObject entryRow = new JSONObject(true);
                String entry = null;
                for (Cell key : keys) {
                    Cell cell = row.getCell(key.getColumnIndex());
                    if (cell != null && cell.getCellType() != CellType.BLANK) {
                        Object value = cell.getCellType() == CellType.BOOLEAN ? (Object) cell.getBooleanCellValue() : text.formatCellValue(cell);
                        String[] name = key.getStringCellValue().split("\\.", 2); // "entry.field": a field of an entry row
                        entry = name.length == 2 ? name[0] : entry;
                        (name.length == 2 ? entryRow : data).put(name[name.length - 1], value);
                    }
                }
                if (data.isEmpty() && !bills.isEmpty()) { // a row with entry fields only: one more row of the bill above
                    bills.get(bills.size() - 1).getData().getJSONArray(entry).add(entryRow);
                    continue;
                }
                if (entry != null) {
                    data.put(entry, new com.alibaba.fastjson.JSONArray(new ArrayList<>(List.of(entryRow))));
                }
                bills.add(new ImportBillData(data, r));
            }
        }
        Seen.add("import " + plugin.getDefaultImportType() + " of " + bills.size() + " rows, locked " + plugin.getDefaultLockUIs());
        plugin.fireBeforeSave(bills, new ImportLogger());
        for (ImportBillData bill : bills) {
            DynamicObject target = "override".equals(plugin.getDefaultImportType()) ? existing(entity, plugin.getDefaultKeyFields(), bill.getData()) : null;
            Store.save(target == null ? Runner.toObject(entity, bill.getData()) : override(entity, target, bill.getData()));
        }
    }

    /** The stored bill with the imported bill's key field values, or null. */
    private static DynamicObject existing(String entity, String keyField, JSONObject data) {
        return Store.all(entity).stream().filter(o -> java.util.Objects.equals(o.getString(keyField), data.getString(keyField))).findFirst().orElse(null);
    }

    /** An override import: the imported fields replace the stored ones; an entry row with an id updates that row. */
    private static DynamicObject override(String entity, DynamicObject target, JSONObject data) {
        for (String key : data.keySet()) {
            if (!(data.get(key) instanceof com.alibaba.fastjson.JSONArray)) {
                target.set(key, Runner.toObject(entity, new JSONObject(java.util.Map.of(key, data.get(key)))).get(key));
                continue;
            }
            kd.bos.dataentity.entity.DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
            for (Object r : data.getJSONArray(key)) {
                JSONObject in = (JSONObject) r;
                DynamicObject row = rows.stream().filter(o -> in.get("id") != null && in.getLong("id").equals(o.getPkValue())).findFirst().orElse(null);
                row = row == null ? rows.addNew() : row;
                for (String field : in.keySet()) {
                    if (!"id".equals(field)) {
                        row.set(field, in.get(field));
                    }
                }
            }
        }
        return target;
    }
}
