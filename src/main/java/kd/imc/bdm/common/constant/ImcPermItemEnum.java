/*
 * Permission items, each pairing the id used in permission checks with its display name. The
 * generic items use plain ids such as "new" and "delete". The organisation, tenant and WeChat
 * items use ids with a "bdm_" prefix.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {

    ITEM_NEW("new", "新增"),
    ITEM_EDIT("modify", "修改"),
    ITEM_DELETE("delete", "删除"),
    ITEM_SAVE("save", "保存"),
    IMC_APPLY_CA("imc_apply_ca", "申请CA"),
    ITEM_IMPORT("import", "引入"),
    CREATE_QRCODE("create_qrcode", "生成二维码"),
    BDM_IMPORT_ORG("bdm_import_org", "引入组织"),
    BDM_ORG_BATCH_IMPORT("bdm_org_batch_import", "批量更新企业信息"),
    BDM_ORG_EXPORT("bdm_org_export", "导出企业信息"),
    BDM_ALLOCATE_ORG("bdm_allocate_org", "分配企业信息"),
    BDM_DEALLOCATE_ORG("bdm_deallocate_org", "取消分配企业信息"),
    MAINTAIN_TENANT_INFO("bdm_maintain_tenant_info", "维护租户信息"),
    CHANGE_TENANT_INFO("bdm_change_tenant_info", "变更租户"),
    BIND_WECHAT_INFO("bdm_bind_wechat_info", "绑定微信");

    private final String permItemId;

    private final String name;

    ImcPermItemEnum(String permItemId, String name) {
        this.permItemId = permItemId;
        this.name = name;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * Returns the same permItemId value as getPermItemId, so the two accessors are
     * interchangeable.
     */
    public String getPermId() {
        return permItemId;
    }

    public String getName() {
        return name;
    }
}
