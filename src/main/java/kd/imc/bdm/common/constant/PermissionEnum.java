/*
 * Licence service groups, each holding the value stored in the servergroup field: "0" for issuing
 * and "1" for receiving.
 */
package kd.imc.bdm.common.constant;

/**
 * 许可服务分组（bdm_invoice_permission.servergroup）
 */
public enum PermissionEnum {

    /**
     * 开票服务
     */
    ISSUE_INVOICE_SERVICE("0"),

    /**
     * 收票服务
     */
    COLLECT_INVOICE_SERVICE("1");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    public String getPermissionNo() {
        return permissionNo;
    }
}
