/*
 * Describes one column of an Excel import template: the code used as the key in row data maps, the
 * header name shown in error notes, and where the column sits. colIndex is 1-based, while POI cell
 * indexes start at 0.
 */
package kd.imc.bdm.common.model;

/**
 * Excel 模板的一列
 */
public class FileField {

    /**
     * Key under which the column's value is stored in a row data map, as checkNull reads it.
     */
    private String fieldCode;

    private String fieldName;

    /**
     * 在 Excel 中的列号，从 1 开始
     */
    private int colIndex;

    /**
     * 在模板定义中的顺序，从 1 开始
     */
    private int fieldOrder;

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public int getFieldOrder() {
        return fieldOrder;
    }

    public void setFieldOrder(int fieldOrder) {
        this.fieldOrder = fieldOrder;
    }
}
