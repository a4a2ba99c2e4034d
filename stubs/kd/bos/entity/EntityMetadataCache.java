/*
 * Stand-in for the host platform's metadata cache: hands out an entity's metadata.
 */
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType();
    }
}
