/*
 * An immutable set of four strings that identifies an invoice item line for comparison. equals and
 * hashCode cover all four fields, with nulls included, so instances can serve as HashMap or
 * HashSet keys to find matching or duplicate lines.
 */
package kd.imc.bdm.formplugin.goodsinfo.message;

import java.util.Objects;

/**
 * 开票项明细的比对信息：来源类型、名称、规格型号、商品编码
 */
public class GoodsInfoItemMessage {

    private final String sourceType;

    private final String name;

    private final String modelUnit;

    private final String modelCode;

    /**
     * The shorter constructors leave the omitted fields null, and null only equals null, so a
     * two-field message never equals one that has a model unit.
     */
    public GoodsInfoItemMessage(String sourceType, String name) {
        this(sourceType, name, null, null);
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit) {
        this(sourceType, name, modelUnit, null);
    }

    public GoodsInfoItemMessage(String sourceType, String name, String modelUnit, String modelCode) {
        this.sourceType = sourceType;
        this.name = name;
        this.modelUnit = modelUnit;
        this.modelCode = modelCode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getName() {
        return name;
    }

    public String getModelUnit() {
        return modelUnit;
    }

    public String getModelCode() {
        return modelCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class check lets a subclass instance compare equal to this
        // type.
        if (!(o instanceof GoodsInfoItemMessage)) {
            return false;
        }
        GoodsInfoItemMessage that = (GoodsInfoItemMessage) o;
        return Objects.equals(sourceType, that.sourceType) && Objects.equals(name, that.name)
                && Objects.equals(modelUnit, that.modelUnit) && Objects.equals(modelCode, that.modelCode);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal messages always hash alike.
        return Objects.hash(sourceType, name, modelUnit, modelCode);
    }

    @Override
    public String toString() {
        return "GoodsInfoItemMessage{sourceType=" + sourceType + ", name=" + name + ", modelUnit=" + modelUnit
                + ", modelCode=" + modelCode + "}";
    }
}
