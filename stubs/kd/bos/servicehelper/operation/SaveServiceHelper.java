/*
 * Stand-in for the host platform's save service: writes a record to RecordStore.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.RecordStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void update(DynamicObject record) {
        RecordStore.save(record);
    }
}
