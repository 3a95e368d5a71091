/*
 * Exercises the validate and sync entry points that another system calls to push rows into a
 * middle table. Setup generates the table, empties it, and links its template through an
 * implementation item to task T1 of sub-plan P1-1 under plan P1. The calls name only plan P1 and
 * the table, yet rows must end up on T1. Validate only checks its inputs and throws a
 * RuntimeException whose exact message is asserted. Sync writes the rows and stamps each one with
 * task, status, source system and batch number. Every pushed row also carries an unknown key, so
 * each push shows that extra keys are tolerated.
 */
package kd.hrmp.hric.bussiness.domain.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;

/**
 * J72: another system pushes rows into a middle table (the OpenAPI's validate and sync).
 */
class MidTableSyncTest {

    /**
     * The template number doubles as the entity name; the physical table is named "t_" followed by
     * this value.
     */
    private static final String MID = "hric_0tstsync";

    private final IMidTableDomainService service = ServiceFactory.getService(IMidTableDomainService.class);

    private DynamicObject task;

    private DynamicObject source;

    @BeforeEach
    void planWithATaskOfTheMiddleTable() {
        DataStore.clear();
        DynamicObject bo = TestData.save("bos_entityobject", "number", "hrtest_employee", "name", "员工");
        DynamicObject tpl = TestData.template(MID, bo, "number", true, null, "birthday", true, null);
        // Generation must return no messages; the table is then emptied so the row counts below
        // start from zero.
        assertEquals(0, service.generate(tpl).size());
        Database.execute("DELETE FROM t_" + MID, null);
        // The chain item → task, with sub-plan "001!001" under root "001", is what lets a call
        // naming P1 and MID resolve to task T1.
        DynamicObject item = TestData.save("hric_implitem", "number", "I1", "name", "员工", "initimporttemplat", tpl);
        DynamicObject root = TestData.save("hric_initplan", "number", "P1", "name", "P1", "structnumber", "001");
        DynamicObject sub = TestData.save("hric_initplan", "number", "P1-1", "name", "P1-1", "structnumber", "001!001",
            "parent", root);
        task = TestData.save("hric_inittask", "number", "T1", "name", "T1", "belongplan", sub, "tasktype", "B",
            "implitemrel", item);
        // The tests pass the number SAP and expect this record's primary key on every stored row.
        source = TestData.save("hric_sourcesys", "number", "SAP", "name", "SAP");
    }

    /**
     * Builds count rows numbered E0 to E(count-1), all with the same birthday (null allowed) and
     * the extra key "nosuchfield".
     */
    private static List<Map<String, Object>> rows(int count, String birthday) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("number", "E" + i);
            row.put("birthday", birthday);
            row.put("nosuchfield", "x");
            rows.add(row);
        }
        return rows;
    }

    @Test
    void aValidPushLandsInTheTaskWithBatchStatusAndSource() {
        List<Map<String, Object>> rows = rows(2, "1990-05-01");
        service.syncMidTableValidate("P1", MID, "B1", rows, "SAP");
        service.syncMidTableData("P1", MID, "B1", rows, "SAP");
        // An empty batch number gets a generated one: "API" followed by 20 digits, which sorts
        // before both "B1" values.
        service.syncMidTableData("P1", MID, "", rows(1, "1991-01-01"), "SAP");

        DynamicObject[] saved = TestData.all(MID);
        assertEquals(3, saved.length);
        for (DynamicObject row : saved) {
            assertEquals(task.getPkValue(), row.get("hrictaskid"));
            assertEquals("A", row.getString("initstatus"));
            assertEquals(source.getPkValue(), row.getDynamicObject("hricsourcesys").getPkValue());
            assertNotNull(row.getDate("birthday"));
        }
        List<String> batches = Arrays.stream(saved).map(row -> row.getString("initbatchnumber")).sorted()
            .collect(Collectors.toList());
        // After sorting, the generated batch is first, so indexes 1 and 2 hold the two rows pushed
        // with B1.
        assertEquals(Arrays.asList("B1", "B1"), batches.subList(1, 3));
        assertTrue(batches.get(0).matches("API\\d{20}"), batches.get(0));
        // Once B1 has rows stored, validating that batch again is refused with the batch-number
        // error.
        assertMessage("批次号错误:B1", () -> service.syncMidTableValidate("P1", MID, "B1", rows, "SAP"));
        // Sync works without a prior validate, and a null birthday is accepted.
        service.syncMidTableData("P1", MID, "B3", rows(1, null), "SAP");
        assertEquals(4, TestData.all(MID).length, "a row without a birthday lands too");
    }

    @Test
    void wrongTablePlanSourceSizeOrDateAreRefused() {
        List<Map<String, Object>> one = rows(1, "1990-05-01");
        assertMessage("缓存表不存在:hric_0nothing", () -> service.syncMidTableValidate("P1", "hric_0nothing", "B2", one, "SAP"));
        assertMessage("总计划编码错误:PX", () -> service.syncMidTableValidate("PX", MID, "B2", one, "SAP"));
        assertMessage("来源系统不存在:ORA", () -> service.syncMidTableValidate("P1", MID, "B2", one, "ORA"));
        // The limit is inclusive: 10001 rows are refused and exactly 10000 pass.
        assertMessage("单次数据总量不能超过10000", () -> service.syncMidTableValidate("P1", MID, "B2", rows(10001, null), "SAP"));
        service.syncMidTableValidate("P1", MID, "B2", rows(10000, null), "SAP");
        // Sync checks the date format itself, and the rejected push leaves the table empty, as do
        // the validate calls before it.
        assertMessage("birthday：31/12/1990格式不正确或不存在",
            () -> service.syncMidTableData("P1", MID, "B2", rows(1, "31/12/1990"), "SAP"));
        assertEquals(0, TestData.all(MID).length);
    }

    /**
     * Accepts RuntimeException or any subclass, and requires an exact match on the message.
     */
    private static void assertMessage(String message, Executable call) {
        assertEquals(message, assertThrows(RuntimeException.class, call).getMessage());
    }
}
