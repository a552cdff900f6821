/*
 * Tax device types keyed by a string code. The codes skip 5 to 7, so a code is not an ordinal.
 */
package kd.imc.bdm.common.constant;

/**
 * 税控设备类型
 */
public enum EquipmentType {
    TAX_UKEY("0", "税务UKey"),
    TAX_CONTROL_DISK("1", "税控盘"),
    GOLD_TAX_DISK("2", "金税盘"),
    VIRTUAL("3", "虚拟设备"),
    LY_SERVER("4", "联云服务器"),
    TRUSTEE_SERVER("8", "托管服务器");

    private final String code;
    private final String name;

    EquipmentType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 是否联云服务器
     */
    public static boolean isLyServer(String type) {
        // Compares on the constant side with LY_SERVER's code, so a null type returns false rather
        // than throwing.
        return LY_SERVER.code.equals(type);
    }

    /**
     * 名称对应的类型编码，未知名称为空串
     */
    public static String getCodeByName(String name) {
        for (EquipmentType type : values()) {
            if (type.name.equals(name)) {
                return type.code;
            }
        }
        return "";
    }
}
