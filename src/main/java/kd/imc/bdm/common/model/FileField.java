package kd.imc.bdm.common.model;

/**
 * Excel 模板的一列
 */
public class FileField {

    private String fieldCode;

    private String fieldName;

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
}
