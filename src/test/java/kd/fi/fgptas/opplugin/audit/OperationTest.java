/*
 * Base of the operation tests: each test starts on an empty record store and runs operations
 * through the host stand-in's runner, on records written as JSON with single quotes.
 */
package kd.fi.fgptas.opplugin.audit;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.OperationRunner;
import kd.bos.servicehelper.RecordStore;

public abstract class OperationTest {

    @BeforeEach
    void clearStore() {
        RecordStore.clear();
    }

    /** Runs the operation and returns the records with their errors and warnings. */
    protected static List<ExtendedDataEntity> run(String entityName, String operation, String json) throws Exception {
        return OperationRunner.run(entityName, operation, OperationRunner.read(entityName, json.replace('\'', '"')));
    }

    protected static DynamicObject stored(String entityName, long id) {
        return RecordStore.of(entityName).stream().filter(record -> record.getLong("id") == id).findFirst().orElse(null);
    }
}
