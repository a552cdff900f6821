/*
 * Supports Excel import and template download from classpath resources. An import reads column
 * definitions with readTemplate, maps header cells to them with getFileFields, then turns data
 * rows into field-code maps with doParse. Problems go through setErrorMessage, which writes a cell
 * comment into the workbook and an entry into errMap. showErrorResult then saves that annotated
 * workbook as a temporary file and opens a modal result form. downloadTemplate prefers a template
 * under the custom subfolder over the plain directory.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.FileField;

/**
 * Excel 模板
 */
public class ExcelHelper {

    /**
     * 读取模板列定义（类路径 dir/json 下的 JSON 数组）
     */
    public static List<FileField> readTemplate(String dir, String json) {
        // Class-loader lookup resolves names from the classpath root, so dir must not start with a
        // slash.
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(dir + "/" + json)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("模板定义不存在：", "ExcelHelper_0", "imc-bdm-common") + json);
            }
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), FileField.class);
        } catch (IOException e) {
            // I/O failures are rethrown as business exceptions that carry only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 定制模板（类路径 dir/custom/file）的路径，没有定制时为空
     */
    public static String getCustomTemplate(String dir, String file) {
        String path = dir + "/custom/" + file;
        // Returns a path only when the resource exists; callers test for blank, not null.
        return ExcelHelper.class.getClassLoader().getResource(path) == null ? "" : path;
    }

    /**
     * 错误文件名：原文件名加“_错误数据”
     */
    public static String getErrorExcelFileName(String path, String suffix) {
        String name = new File(path).getName();
        // Precondition: the name ends with suffix. "a.xlsx" with ".xlsx" becomes "a", then the
        // localized marker, then ".xlsx"; a name shorter than suffix throws
        // StringIndexOutOfBoundsException.
        return name.substring(0, name.length() - suffix.length()) + ResManager.loadKDString("_错误数据", "ExcelHelper_1", "imc-bdm-common") + suffix;
    }

    /**
     * 是否 Excel 文件的后缀
     */
    public static boolean isExcelFile(String suffix) {
        // Case-insensitive, and the suffix must keep its leading dot: "xlsx" alone returns false.
        return ".xlsx".equalsIgnoreCase(suffix) || ".xls".equalsIgnoreCase(suffix);
    }

    /**
     * 按表头行的列名匹配模板字段，记下列号（从 1 开始）和模板中的顺序；模板外的列忽略
     */
    public static List<FileField> getFileFields(Row header, List<FileField> template) {
        // The returned FileField objects are the template's own instances, changed in place rather
        // than copied. Reusing one template list for another header overwrites their column
        // indexes.
        List<FileField> fields = new ArrayList<>();
        if (header == null) {
            return fields;
        }
        DataFormatter formatter = new DataFormatter();
        for (Cell cell : header) {
            String title = formatter.formatCellValue(cell).trim();
            for (int i = 0; i < template.size(); i++) {
                FileField field = template.get(i);
                // Titles are trimmed and the first equal template name wins. A duplicated header
                // title adds the same field object twice, and both entries hold the later column
                // index.
                if (title.equals(field.getFieldName())) {
                    // colIndex is 1-based (column A is 1) and fieldOrder is the template position
                    // plus one. doParse and setErrorMessage subtract 1 to get back to POI's
                    // 0-based column.
                    field.setColIndex(cell.getColumnIndex() + 1);
                    field.setFieldOrder(i + 1);
                    fields.add(field);
                    break;
                }
            }
        }
        return fields;
    }

    /**
     * 从 startRow 行（从 0 开始）起解析第一个工作表：每行一个 Map，键为字段编码（值为文本，日期为 yyyy-MM-dd，
     * 空单元格没有值），"row" 为该行；公式出错的单元格记入 errMap
     *
     * @param skipBlankRow 是否跳过空行
     */
    public static List<Map<String, Object>> doParse(Workbook workbook, List<FileField> fields, int startRow, boolean skipBlankRow, Map<String, String> errMap) {
        List<Map<String, Object>> list = new ArrayList<>();
        Sheet sheet = workbook.getSheetAt(0);
        DataFormatter formatter = new DataFormatter();
        // getLastRowNum is 0-based and inclusive; rows that do not exist in the sheet are skipped
        // whatever skipBlankRow says.
        for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            for (FileField field : fields) {
                Cell cell = row.getCell(field.getColIndex() - 1);
                // A missing or blank cell leaves the key absent rather than mapped to null or an
                // empty string.
                if (cell == null) {
                    continue;
                }
                // An error-typed cell is annotated and recorded in errMap, and the row is still
                // returned without that field.
                if (cell.getCellType() == org.apache.poi.ss.usermodel.CellType.ERROR) {
                    setErrorMessage(row, field, ResManager.loadKDString("单元格内容有误。", "ExcelHelper_2", "imc-bdm-common"), errMap);
                    continue;
                }
                // Date-formatted numbers become yyyy-MM-dd, dropping any time of day. Other cells
                // use DataFormatter, which returns the text Excel displays rather than the raw
                // value.
                String value = cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)
                        ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue()) : formatter.formatCellValue(cell).trim();
                if (StringUtils.isNotBlank(value)) {
                    data.put(field.getFieldCode(), value);
                }
            }
            // The blank test must run before "row" is added, since data is never empty after that.
            if (skipBlankRow && data.isEmpty()) {
                continue;
            }
            // The POI Row is kept in the map so later validation can pass it to setErrorMessage.
            data.put("row", row);
            list.add(data);
        }
        return list;
    }

    /**
     * 在行的字段单元格上批注错误信息，并记入 errMap（键：第几行|字段顺序）；字段不在表中时批注在首列
     */
    public static void setErrorMessage(Row row, FileField field, String msg, Map<String, String> errMap) {
        // A null field puts the comment on column A and leaves the order part of the errMap key
        // empty.
        int col = field == null ? 0 : field.getColIndex() - 1;
        setEpRepeatErrorMessage(row, msg, errMap, col, col, field == null ? "" : String.valueOf(field.getFieldOrder()));
    }

    /**
     * 在行的两列单元格上批注同一错误信息，并记入 errMap（键：第几行|key）
     */
    public static void setEpRepeatErrorMessage(Row row, String msg, Map<String, String> errMap, int col1, int col2, String key) {
        comment(row, col1, msg);
        if (col2 != col1) {
            comment(row, col2, msg);
        }
        // The key is the localized 1-based row label and key joined by "|". A second error with
        // the same row and key replaces the earlier errMap message, while the cell comment keeps
        // both.
        errMap.put(String.format(ResManager.loadKDString("第%s行", "ExcelHelper_3", "imc-bdm-common"), row.getRowNum() + 1) + "|" + key, msg);
    }

    private static void comment(Row row, int col, String msg) {
        // The cell is created if absent so that a comment can attach to an empty position.
        Cell cell = row.getCell(col) == null ? row.createCell(col) : row.getCell(col);
        CreationHelper factory = row.getSheet().getWorkbook().getCreationHelper();
        Comment comment = cell.getCellComment();
        if (comment == null) {
            ClientAnchor anchor = factory.createClientAnchor();
            // A new comment box spans three rows and three columns starting at the cell.
            anchor.setRow1(row.getRowNum());
            anchor.setRow2(row.getRowNum() + 3);
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            comment = row.getSheet().createDrawingPatriarch().createCellComment(anchor);
            cell.setCellComment(comment);
        } else {
            // An existing comment gets the new message appended on a new line, so several errors
            // on one cell accumulate.
            msg = comment.getString().getString() + "\n" + msg;
        }
        comment.setString(factory.createRichTextString(msg));
    }

    /**
     * 导入有失败时：带批注的错误文件存为临时文件，弹出导入结果（总数、成功、失败、错误文件及各行错误）
     *
     * @param entityId     下载错误文件时校验权限的实体
     * @param resultFormId 导入结果表单
     */
    public static void showErrorResult(Workbook workbook, int total, int success, Map<String, String> errMap, String errFileName,
            AbstractFormPlugin plugin, String entityId, String resultFormId) throws IOException {
        String url;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The written workbook includes every comment added during parsing and validation, and
            // the temporary file URL is kept with a cache timeout of 7200.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(errFileName, new ByteArrayInputStream(out.toByteArray()), 7200);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(resultFormId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityid", entityId);
        parameter.setCustomParam("total", total);
        parameter.setCustomParam("success", success);
        // fail is derived as total minus success, so success must not exceed total.
        parameter.setCustomParam("fail", total - success);
        parameter.setCustomParam("url", url);
        // TreeMap sorts errors by the key text, so "第10行" sorts before "第2行".
        parameter.setCustomParam("errors", new TreeMap<>(errMap));
        plugin.getView().showForm(parameter);
    }

    /**
     * 下载模板：有定制模板（dir/custom/file）时用定制的，存为临时文件后打开下载
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String dir, String file) {
        String path = getCustomTemplate(dir, file);
        // Falls back to dir/file when no custom template exists.
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(StringUtils.isBlank(path) ? dir + "/" + file : path)) {
            if (in == null) {
                throw new KDBizException(ResManager.loadKDString("模板文件不存在：", "ExcelHelper_4", "imc-bdm-common") + file);
            }
            // The download keeps the template's file name.
            plugin.getView().openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file, in, 7200));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
