package kd.imc.bdm.common.constant;

/**
 * 税控设备类型
 */
public enum EquipmentType {
    LY_SERVER("4", "联云服务器");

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
        return LY_SERVER.code.equals(type);
    }
}
