/*
 * Builds comma-separated field lists from entity metadata for loading entities, always with id
 * first.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 实体字段工具
 */
public class PropertieUtil {

    /**
     * 实体表头的全部字段，以逗号连接
     */
    public static String getAllPropertiesSplitByComma(String entityId) {
        return getAllPropertiesSplitByComma(entityId, false);
    }

    /**
     * 实体的全部字段，以逗号连接；containEntry 为 true 时带上分录字段（分录名.字段名）
     */
    public static String getAllPropertiesSplitByComma(String entityId, boolean containEntry) {
        List<String> fields = new ArrayList<>(EntityMetadataCache.getDataEntityType(entityId).getFields());
        if (containEntry) {
            // Entry fields are qualified with the entry name; for example, entry "items" with
            // field "qty" gives "items.qty".
            for (Map.Entry<String, List<String>> entry : EntityMetadataCache.getDataEntityType(entityId).getEntryFields().entrySet()) {
                for (String field : entry.getValue()) {
                    fields.add(entry.getKey() + "." + field);
                }
            }
        }
        // Removing and then inserting at index 0 keeps id first, whether or not the metadata
        // listed it.
        fields.remove("id");
        fields.add(0, "id");
        return String.join(",", fields);
    }

    /**
     * 操作要加载的字段：表头字段和分录字段（分录名.字段名）
     */
    public static List<String> addFieldKey(String entityId) {
        // Arrays.asList returns a fixed-size list, so adding or removing elements throws
        // UnsupportedOperationException.
        return java.util.Arrays.asList(getAllPropertiesSplitByComma(entityId, true).split(","));
    }
}
