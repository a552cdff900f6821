// Stand-in for the host platform's API (kd.bos): hands out entity types by entity id.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return new MainEntityType(entityId);
    }
}
