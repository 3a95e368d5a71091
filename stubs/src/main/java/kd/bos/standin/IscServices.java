/*
 * Part of the stand-in platform (not a platform class): the integration cloud's services that the
 * project starts to pull data from a source system (isc/iscb IscFlowService, ISCDataCopyService and
 * IscApicService, as the project calls them). No source system is connected to the stand-in, so a run
 * moves no rows: it is recorded (isc_sf_proc_inst, isc_data_copy_execution) and ends at once, in the state
 * of a finished run. A file fetched for one record by a scheme is what the host data isc_source_file
 * (scheme, number, file or errormsg) gives for it.
 */
package kd.bos.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class IscServices {

    private IscServices() {
    }

    /** Publishes the services (cloud isc, app iscb). */
    public static void deploy() {
        DispatchServiceHelper.register("isc", "iscb", "IscFlowService", new IscFlowService());
        DispatchServiceHelper.register("isc", "iscb", "ISCDataCopyService", new ISCDataCopyService());
        DispatchServiceHelper.register("isc", "iscb", "IscApicService", new IscApicService());
    }

    /**
     * The file the source system behind a scheme holds for a record, as the scheme returns it: filename,
     * data (bytes), filesize, status "S"; or its error (status "E", errormsg, no file). A record the host
     * data does not name is not there.
     */
    private static Map<String, Object> sourceFile(String scheme, String number) {
        List<DynamicObject> rows = DataStore.find("isc_source_file", new QFilter("scheme", "=", scheme),
            new QFilter("number", "=", number));
        if (rows.isEmpty()) {
            throw new KDBizException("The source system of scheme \"" + scheme + "\" has no record \"" + number + "\".");
        }
        String file = rows.get(0).getString("file");
        String error = rows.get(0).getString("errormsg");
        Map<String, Object> result = new HashMap<>();
        result.put("filename", "");
        result.put("data", new byte[0]);
        result.put("status", "E");
        result.put("errormsg", error == null ? "" : error);
        if (file != null && !file.isEmpty()) {
            Path path = Paths.get(file);
            try {
                result.put("data", Files.readAllBytes(path));
            } catch (IOException e) {
                throw new KDBizException("The source system cannot read \"" + file + "\": " + e);
            }
            result.put("filename", path.getFileName().toString());
            result.put("filesize", ((byte[]) result.get("data")).length);
            result.put("status", "S");
        }
        return result;
    }

    private static DynamicObject record(String entity, Object... fieldValues) {
        DynamicObject run = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            run.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        DataStore.save(run);
        return run;
    }

    /** Service flows: a started flow becomes a process instance. */
    public static final class IscFlowService {

        /**
         * Starts the released flow of that number with its input; returns the process instance id. The
         * run has no activity to report (no source system), so its runtime context has no properties.
         */
        public Long start(String flowNumber, List<Object> inputs) {
            List<DynamicObject> released = DataStore.find("isc_service_flow_r", new QFilter("number", "=", flowNumber));
            return (Long) record("isc_sf_proc_inst", "flow", released.isEmpty() ? null : released.get(0),
                "input", String.valueOf(inputs), "state", "Complete", "context_tag", "{\"properties\": []}").getPkValue();
        }

        /**
         * Runs the scheme of that number for the records of those numbers (the callers send one):
         * {output: {returnMap: the file of the first, see sourceFile}}.
         */
        public Map<String, Object> execute(String schemeNumber, List<String> numbers) {
            Map<String, Object> output = new HashMap<>();
            output.put("returnMap", sourceFile(schemeNumber, numbers.get(0)));
            Map<String, Object> result = new HashMap<>();
            result.put("output", output);
            return result;
        }
    }

    /** Script APIs of the integration cloud's API centre. */
    public static final class IscApicService {

        /**
         * Calls the script API of that number with its parameters (the callers send one, the record's
         * number); its results, one: the file of that record (see sourceFile).
         */
        public List<Object> invokeScriptApi2(String apiNumber, Map<String, String> params, Object options) {
            return Collections.singletonList(sourceFile(apiNumber, params.values().iterator().next()));
        }
    }

    /** Data copies: a started start-up scheme gets an execution record. */
    public static final class ISCDataCopyService {

        /** Runs the start-up scheme of that number; {success, execution_number}. */
        public Map<String, Object> execute(String triggerNumber, Map<String, Object> params, Map<String, Object> options) {
            String executionNumber = "EX" + kd.bos.id.ID.genStringId();
            record("isc_data_copy_execution", "number", executionNumber, "trigger", triggerNumber,
                "input", String.valueOf(params), "state", "S");
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("execution_number", executionNumber);
            return result;
        }
    }
}
