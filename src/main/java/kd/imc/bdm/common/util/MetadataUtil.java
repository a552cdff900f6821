/*
 * Returns the names of fields added to an entity by extensions, read from cached entity metadata.
 */
package kd.imc.bdm.common.util;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体上由扩展（ISV）加入的字段
     */
    public static List<String> getIsvEntityItems(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey).getIsvFields();
    }
}
