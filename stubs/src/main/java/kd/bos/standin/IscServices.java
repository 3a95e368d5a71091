/*
 * Part of the stand-in platform (not a platform class): the integration cloud's services that the
 * project starts to pull data from a source system (isc/iscb IscFlowService and ISCDataCopyService, as
 * the project calls them). No source system is connected to the stand-in, so a run moves no rows: it is
 * recorded (isc_sf_proc_inst, isc_data_copy_execution) and ends at once, in the state of a finished run.
 */
package kd.bos.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class IscServices {

    private IscServices() {
    }

    /** Publishes the services (cloud isc, app iscb). */
    public static void deploy() {
        DispatchServiceHelper.register("isc", "iscb", "IscFlowService", new IscFlowService());
        DispatchServiceHelper.register("isc", "iscb", "ISCDataCopyService", new ISCDataCopyService());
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
