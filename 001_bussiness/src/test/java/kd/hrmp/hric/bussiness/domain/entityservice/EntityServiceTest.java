/*
 * Checks the entity services that ServiceFactory hands out against rows saved through
 * HRBaseServiceHelper. It covers plan lookups by structure number, by middle table and by
 * master-plan name; template-tree lookups by root id; deletes by filter; and the error raised for
 * an interface with no implementation. Each test starts from an emptied DataStore, saves only the
 * rows it needs, and asserts on the numbers or ids the services return.
 */
package kd.hrmp.hric.bussiness.domain.entityservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPTplPlanEntityService;

/**
 * The entity services as ServiceFactory hands them out, on the stand-in store.
 */
class EntityServiceTest {

    private final IInitPlanEntityService planService = ServiceFactory.getService(IInitPlanEntityService.class);

    @BeforeEach
    void emptyStore() {
        // Empties every entity before each test, so rows saved by one test can't change the counts
        // another test asserts.
        DataStore.clear();
    }

    /**
     * Builds an empty object of the entity, sets the field/value pairs in order, saves it and
     * returns it with its assigned key. fieldValues must come in pairs; an odd count throws
     * ArrayIndexOutOfBoundsException when reading i + 1.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dyn = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dyn.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(dyn);
        return dyn;
    }

    /**
     * structNumber nests levels with '!', so "001!002" sits under "001".
     */
    private static DynamicObject plan(String number, String structNumber, String mode, String status) {
        return save("hric_initplan", "number", number, "name", number, "structnumber", structNumber,
            "configmode", mode, "planstatus", status);
    }

    /**
     * The numbers are sorted so the assertions don't depend on the order in which the service
     * returns rows.
     */
    private static List<String> numbers(DynamicObject[] rows) {
        return Arrays.asList(Arrays.stream(rows).map(row -> row.getString("number")).sorted().toArray(String[]::new));
    }

    @Test
    void plansByStructNumberKeepOnlyItemModesAndLiveStatuses() {
        // Of these five plans only P1-1 (mode B, status A) and P1-2 (mode C, status C) are
        // expected back. P1 has mode A, P1-3 has status E, and P2-1 sits under 002.
        plan("P1", "001", "A", "A");
        plan("P1-1", "001!001", "B", "A");
        plan("P1-2", "001!002", "C", "C");
        plan("P1-3", "001!003", "B", "E");
        plan("P2-1", "002!001", "B", "B");

        DynamicObject[] plans = planService.getImplItemPlanByStructNumber("001");
        assertEquals(Arrays.asList("P1-1", "P1-2"), numbers(plans));
        // An empty structure number, and one with no plans under it, both give an empty array, not
        // null.
        assertEquals(0, planService.getImplItemPlanByStructNumber("").length);
        assertEquals(0, planService.getImplItemPlanByStructNumber("003").length);
    }

    @Test
    void plansUsingAMiddleTableAreFoundThroughEntryAndReferences() {
        // Two templates point at different middle tables, so only plans whose item uses T1 reach
        // hric_midperson.
        DynamicObject template = save("hric_initinducttp", "number", "T1", "name", "T1", "intermediatetable", "hric_midperson");
        DynamicObject otherTemplate = save("hric_initinducttp", "number", "T2", "name", "T2", "intermediatetable", "hric_midorg");
        DynamicObject item = save("hric_implitem", "number", "I1", "name", "I1", "initimporttemplat", template);
        DynamicObject otherItem = save("hric_implitem", "number", "I2", "name", "I2", "initimporttemplat", otherTemplate);
        plan("M", "005", "A", "B");
        DynamicObject sub = plan("M-1", "005!001", "B", "B");
        sub.getDynamicObjectCollection("itementryentity").addNew().set("implitem", item);
        DynamicObject other = plan("M-2", "005!002", "B", "B");
        other.getDynamicObjectCollection("itementryentity").addNew().set("implitem", otherItem);
        // The entry rows were added after the first save, so the plans are saved again, as a
        // batch, to store their entries.
        new HRBaseServiceHelper("hric_initplan").save(new DynamicObject[] {sub, other});

        // The lookup takes the parent number M and a middle table, and returns only M-1, whose
        // item's template uses that table. An unknown parent gives null rather than an empty
        // array.
        assertEquals(Arrays.asList("M-1"), numbers(planService.getByNumber("M", "hric_midperson")));
        assertNull(planService.getByNumber("NOPE", "hric_midperson"));
    }

    @Test
    void masterPlanNamesAreUniqueOnlyOnTheFirstLayer() {
        // The first-layer plan is named Roll-out; the layer-2 plan's name Payroll is expected not
        // to count as a master plan.
        save("hric_initplan", "number", "A", "name", "Roll-out", "layer", 1, "structnumber", "007", "planstatus", "A");
        save("hric_initplan", "number", "B", "name", "Payroll", "layer", 2, "structnumber", "007!001", "planstatus", "B");

        assertTrue(planService.isExistMasterPlan("Roll-out"));
        assertFalse(planService.isExistMasterPlan("Payroll"));
        // The structure number is matched as given: "007" finds its plans, "007!" finds none.
        assertTrue(planService.isExistUnConfig("007"));
        assertFalse(planService.isExistUnConfig("007!"));
    }

    @Test
    void templateNodesOfSeveralRootsAndDeleteByFilterCount() {
        IPTplPlanEntityService templateService = ServiceFactory.getService(IPTplPlanEntityService.class);
        DynamicObject root1 = save("hric_ptplplan", "planname", "R1", "structnumber", "101");
        DynamicObject child1 = save("hric_ptplplan", "planname", "R1-1", "structnumber", "101!001");
        DynamicObject root2 = save("hric_ptplplan", "planname", "R2", "structnumber", "102");
        save("hric_ptplplan", "planname", "R3", "structnumber", "103");

        // Asking for roots 101 and 102 returns each root together with its child (root1, child1,
        // root2), but nothing from 103.
        List<Long> ids = templateService.queryPlanTempIdByRootId(new HashSet<>(Arrays.asList(
            (Long) root1.getPkValue(), (Long) root2.getPkValue())));
        assertEquals(new HashSet<>(Arrays.asList(root1.getPkValue(), child1.getPkValue(), root2.getPkValue())), new HashSet<>(ids));
        // Root1 yields two rows, itself and 101!001; an unknown id such as -1 gives an empty list.
        assertEquals(2, templateService.queryByRootId((Long) root1.getPkValue()).size());
        assertTrue(templateService.queryByRootId(-1L).isEmpty());

        // The like filter 101% matches the root and its child, and deleteByFilter returns that
        // count, 2.
        assertEquals(2, templateService.deleteByFilter(new QFilter[] {new QFilter("structnumber", "like", "101%")}));
        // A null filter array queries every row, which leaves only 102 and 103.
        assertEquals(Arrays.asList("102", "103"), Arrays.stream(templateService.query("structnumber", (QFilter[]) null))
            .map(row -> row.getString("structnumber")).sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void anUnknownServiceIsRefused() {
        // With no implementation registered, ServiceFactory throws a RuntimeException whose
        // message starts with the interface's simple name.
        RuntimeException error = assertThrows(RuntimeException.class, () -> ServiceFactory.getService(Runnable.class));
        assertEquals("Runnable对应的服务实现未找到", error.getMessage());
    }
}
