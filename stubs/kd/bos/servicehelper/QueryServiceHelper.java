/*
 * Stand-in for the host platform's query service, over the records in RecordStore.
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The selected fields of the first stored record that every filter matches, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        for (DynamicObject record : RecordStore.of(entityName)) {
            if (Arrays.stream(filters).allMatch(filter -> filter.matches(record))) {
                DynamicObject row = new DynamicObject(entityName);
                for (String field : selectFields.split(",")) {
                    row.set(field.trim(), record.get(field.trim()));
                }
                return row;
            }
        }
        return null;
    }
}
