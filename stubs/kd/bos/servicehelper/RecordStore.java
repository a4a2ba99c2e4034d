/*
 * Stand-in for the host platform's database of records: the saved records of each entity, kept in
 * memory by id for as long as the process runs.
 */
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class RecordStore {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();

    private RecordStore() {
    }

    public static Collection<DynamicObject> of(String entityName) {
        return records(entityName).values();
    }

    /** Stores a record of its entity; one without an id first gets the next free id. */
    public static void save(DynamicObject record) {
        Map<Long, DynamicObject> records = records(record.getEntityName());
        if (record.getLong("id") == 0) {
            record.set("id", records.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);
        }
        records.put(record.getLong("id"), record);
    }

    public static void delete(DynamicObject record) {
        records(record.getEntityName()).remove(record.getLong("id"));
    }

    public static void clear() {
        RECORDS.clear();
    }

    private static Map<Long, DynamicObject> records(String entityName) {
        return RECORDS.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
