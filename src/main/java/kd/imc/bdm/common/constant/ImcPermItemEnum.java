package kd.imc.bdm.common.constant;

/**
 * 权限项
 */
public enum ImcPermItemEnum {

    ITEM_NEW("new", "新增"),
    ITEM_EDIT("modify", "修改"),
    ITEM_DELETE("delete", "删除");

    private final String permItemId;

    private final String name;

    ImcPermItemEnum(String permItemId, String name) {
        this.permItemId = permItemId;
        this.name = name;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getName() {
        return name;
    }
}
