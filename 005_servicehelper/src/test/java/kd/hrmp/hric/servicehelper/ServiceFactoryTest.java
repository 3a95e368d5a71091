/*
 * Checks that ServiceFactory resolves each service interface, and one service given by name, to a
 * working implementation. It does this by saving the rows each service reads and calling one
 * method on each. The data store and the public parameter table are emptied first, so the lookups
 * see only these rows and the cooperative flag reads false. An unknown name must throw with a
 * message that names it.
 */
package kd.hrmp.hric.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.DataStore;
import kd.bos.standin.Database;
import kd.hrmp.hric.mservice.CooperativeModeService;
import kd.hrmp.hric.mservice.IAnnexTestService;
import kd.hrmp.hric.mservice.IInitBizParamsService;
import kd.hrmp.hric.mservice.IInitMidTableService;
import kd.hrmp.hric.mservice.IInitParamConfigService;
import kd.hrmp.hric.mservice.IInitTaskService;

/**
 * J73: the service factory other apps call hands out a working service for each of its six names
 * and refuses any other.
 */
class ServiceFactoryTest {

    /**
     * Fields come as name/value pairs. The saved object is returned so that a caller can read its
     * generated id.
     */
    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        DataStore.save(object);
        return object;
    }

    @Test
    void eachNameGivesAWorkingServiceAndAnUnknownNameIsRefused() throws InterruptedException {
        DataStore.clear();
        Database.execute("DELETE FROM t_hric_publicparameter", null);
        save("hric_baseconfig", "number", "hric_initannex_size", "value", "200");
        save("hric_bizparams", "number", "BP1", "paramtype", "C", "textfield", "HR");
        // The task is kept so that its id can build the id filter for the task query.
        DynamicObject task = save("hric_inittask", "number", "T1", "tasktype", "B");
        save("hrpi_person", "number", "1001", "name", "张小明");
        save("hric_migrationtools", "number", "heads", "implementname",
            "kd.hrmp.hric.bussiness.annex.AnnexOpHandleForPersonHeadPic", "uniquefield", "A",
            "personapi", "hr_hrpi_PersonService_listPersons");

        assertEquals("200", ServiceFactory.getService(IInitParamConfigService.class).get("hric_initannex_size"));
        assertEquals("HR", ServiceFactory.getService(IInitBizParamsService.class).getValueByNumber("BP1"));
        Map<String, Set<Long>> byId = Collections.singletonMap("id", Collections.singleton(task.getLong("id")));
        assertEquals("T1", ServiceFactory.getService(IInitTaskService.class)
            .getTaskWithSpecifyParam(byId, Collections.singleton("number"))[0].getString("number"));
        // With the public parameter table emptied, the cooperative flag reads false.
        assertFalse(((CooperativeModeService) ServiceFactory.getService("CooperativeModeService")).getParameterBoolean());
        // Syncing into a cache table that does not exist throws, and the message names the table.
        RuntimeException noTable = assertThrows(RuntimeException.class, () -> ServiceFactory
            .getService(IInitMidTableService.class).syncMidTableData("P1", "hric_0none", null,
                Collections.singletonList(new HashMap<String, Object>()), null));
        assertTrue(noTable.getMessage().contains("缓存表不存在:hric_0none"), noTable.getMessage());
        // The person sync for migration type heads runs in the background. The loop below waits up
        // to 1000 times 20 ms, about 20 seconds, for a head-picture init row to appear.
        ServiceFactory.getService(IAnnexTestService.class).handlePersonSync("heads", 42L, null);
        for (int i = 0; i < 1000 && DataStore.find("hric_perheadpicinit").isEmpty(); i++) {
            Thread.sleep(20);
        }
        // The init row carries the number of the person saved above.
        assertEquals("1001", DataStore.find("hric_perheadpicinit").get(0).getString("number"));

        // Any name the factory does not know throws, with the name put in front of the not-found
        // message.
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("Foo"));
        assertEquals("Foo对应的服务实现未找到", unknown.getMessage());
    }
}
