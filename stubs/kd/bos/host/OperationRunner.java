/*
 * Stand-in for the host platform's operation service, and the project's start. Its arguments are
 * steps, ENTITY OPERATION FILE each, run in order over the same stored records. For each step it
 * reads FILE (a JSON array of records), creates the plug-ins that operations.properties binds to
 * the operation, runs their validators, then the transaction steps around the operation itself
 * (save, delete, enable or disable), and prints each record's errors and warnings and the records
 * that went through.
 */
package kd.bos.host;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.RecordStore;

public final class OperationRunner {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> OPERATIONS = Arrays.asList("save", "delete", "enable", "disable");

    private OperationRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args.length % 3 != 0) {
            System.err.println("usage: ENTITY OPERATION FILE [ENTITY OPERATION FILE ...]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        for (int i = 0; i < args.length; i += 3) {
            String json = new String(Files.readAllBytes(Paths.get(args[i + 2])), StandardCharsets.UTF_8);
            List<ExtendedDataEntity> records = run(args[i], args[i + 1], read(args[i], json));
            out.println("== " + args[i] + " " + args[i + 1] + " " + args[i + 2]);
            List<Object> through = new ArrayList<>();
            for (int n = 0; n < records.size(); n++) {
                ExtendedDataEntity record = records.get(n);
                String label = "record " + (n + 1) + " (" + record.getDataEntity().getString("number") + ")";
                record.getErrors().forEach(message -> out.println(label + " error: " + message));
                record.getWarnings().forEach(message -> out.println(label + " warning: " + message));
                if (record.getErrors().isEmpty()) {
                    through.add(toJson(record.getDataEntity()));
                }
            }
            out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(through));
        }
    }

    /** Reads a JSON array of records of an entity: a nested object is a record, a nested array rows. */
    public static List<DynamicObject> read(String entityName, String json) throws IOException {
        List<DynamicObject> records = new ArrayList<>();
        for (JsonNode node : MAPPER.readTree(json)) {
            records.add(fromJson(new DynamicObject(entityName), node));
        }
        return records;
    }

    /**
     * Runs one operation on the records, as the host does, and returns them all with their errors
     * and warnings; those without an error went through.
     */
    public static List<ExtendedDataEntity> run(String entityName, String operation, List<DynamicObject> records)
            throws IOException, ReflectiveOperationException {
        if (!OPERATIONS.contains(operation)) {
            throw new IllegalArgumentException("unknown operation: " + operation);
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : bindings().getProperty(entityName + "." + operation, "").split(",")) {
            if (!className.trim().isEmpty()) {
                plugIns.add((AbstractOperationServicePlugIn) Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepare);
            plugIn.onAddValidators(validators);
        }

        List<ExtendedDataEntity> all = records.stream().map(ExtendedDataEntity::new).collect(Collectors.toList());
        List<ExtendedDataEntity> passing = new ArrayList<>(all);
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setValidateContext(context);
            validator.setDataEntities(passing.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            context.getValidateResults().add(validator.getValidateResult());
            passing.removeIf(record -> !record.getErrors().isEmpty());
        }

        DynamicObject[] dataEntities = passing.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
        }
        // Unlike the host, which runs the transaction steps and the writes inside one database
        // transaction, this runner opens no transaction. If a plug-in throws partway, the records
        // already written to RecordStore stay written, nothing is rolled back, and the remaining
        // steps do not run.
        for (DynamicObject record : dataEntities) {
            if ("delete".equals(operation)) {
                RecordStore.delete(record);
            } else {
                if (!"save".equals(operation)) {
                    record.set("enable", "enable".equals(operation) ? "1" : "0");
                }
                RecordStore.save(record);
            }
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(dataEntities));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        }
        return all;
    }

    private static Properties bindings() throws IOException {
        Properties bindings = new Properties();
        try (InputStream in = OperationRunner.class.getResourceAsStream("/operations.properties")) {
            bindings.load(in);
        }
        return bindings;
    }

    private static DynamicObject fromJson(DynamicObject record, JsonNode node) {
        node.fields().forEachRemaining(field -> record.set(field.getKey(), fromJson(field.getValue())));
        return record;
    }

    private static Object fromJson(JsonNode node) {
        if (node.isObject()) {
            return fromJson(new DynamicObject(), node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            node.forEach(row -> rows.add(fromJson(new DynamicObject(), row)));
            return rows;
        }
        return MAPPER.convertValue(node, Object.class);
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> fields = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((name, field) -> fields.put(name, toJson(field)));
            return fields;
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(OperationRunner::toJson).collect(Collectors.toList());
        }
        return value;
    }
}
