/*
 * Tests the scheduled clear of middle-table rows through IDataClearDomainService. A clear plan's
 * strategies pick rows by initialisation status and age; clearAll deletes those rows, writes one
 * log holding a count per strategy, and stamps the plan's latest run time. Each test builds the
 * middle table from a template and fills it with three rows modified three months ago plus one
 * modified now, then checks which numbers remain. It also checks the text built for a strategy,
 * and that a run is refused while another thread holds the plan's lock.
 */
package kd.hrmp.hric.bussiness.domain.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * J69: the scheduled data clear of middle-table rows, by strategy (statuses, keep months or days).
 */
class DataClearTest {

    private static final String MID = "hric_0tstclear";

    private final IDataClearDomainService service = ServiceFactory.getService(IDataClearDomainService.class);

    @BeforeEach
    void middleTableWithOldAndNewRows() {
        DataStore.clear();
        DynamicObject bo = TestData.save("bos_entityobject", "number", "hrtest_employee", "name", "员工");
        // Generating the middle table from a one-field template must return an empty list before
        // any rows are written.
        assertEquals(0, ServiceFactory.getService(IMidTableDomainService.class)
            .generate(TestData.template(MID, bo, "number", true, null)).size());
        // Empties the physical table t_hric_0tstclear so that only the four rows below exist.
        Database.execute("DELETE FROM t_" + MID, null);
        // Three old rows in statuses A, B and F plus one new row in A, so each strategy's status
        // filter and age filter can be told apart.
        row("OLD-A", "A", monthsAgo(3));
        row("OLD-B", "B", monthsAgo(3));
        row("OLD-F", "F", monthsAgo(3));
        row("NEW-A", "A", new Date());
    }

    private static Date monthsAgo(int months) {
        // Calendar.add moves the month back from now; for example, 3 gives the same time three
        // months earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    private static void row(String number, String status, Date modified) {
        TestData.save(MID, "number", number, "initstatus", status, "hricmodifydate", modified);
    }

    /** The middle-table clear plan with strategies of (keep months, keep days, statuses). */
    private static DynamicObject plan(Object... strategies) {
        // Built here rather than through TestData.save, so the entry rows can be added before the
        // single save.
        DynamicObject plan = new HRBaseServiceHelper("hric_dtclr").generateEmptyDynamicObject();
        // This number also forms the lock key hric.dataClearLock_CL_00002_S that the lock test
        // holds to block clearAll.
        plan.set("number", "CL_00002_S");
        plan.set("isclear", true);
        // Strategies come in triples of keepstrategy, keepday and statuses. In these tests 1 keeps
        // one month, 0 clears nothing, and -1 keeps keepday days.
        for (int i = 0; i < strategies.length; i += 3) {
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
            row.set("keepstrategy", strategies[i]);
            row.set("keepday", strategies[i + 1]);
            row.set("clearstatus", strategies[i + 2]);
        }
        new HRBaseServiceHelper("hric_dtclr").saveOne(plan);
        return plan;
    }

    private static List<String> remaining() {
        return Arrays.stream(TestData.all(MID)).map(row -> row.getString("number")).sorted().collect(Collectors.toList());
    }

    private static String log() {
        // Asserts that exactly one log exists, then renders it as its status followed by one
        // "strategyId=count" per entry.
        DynamicObject[] logs = TestData.all("hric_dtclrlog");
        assertEquals(1, logs.length);
        StringBuilder text = new StringBuilder(logs[0].getString("status"));
        for (DynamicObject entry : logs[0].getDynamicObjectCollection("entryentity")) {
            text.append(' ').append(entry.getLong("dtclrst")).append('=').append(entry.getInt("clearcount"));
        }
        return text.toString();
    }

    @Test
    void clearAllRemovesOldRowsInTheNamedStatusesAndLogsTheCount() {
        // One strategy keeps one month for statuses A and B. OLD-A and OLD-B are older and go;
        // NEW-A is too new, and OLD-F has a status the strategy doesn't name.
        DynamicObject plan = plan(1, 0, "A,B");
        long strategy = plan.getDynamicObjectCollection("entryentity").get(0).getLong("id");

        service.clearAll();

        assertEquals(Arrays.asList("NEW-A", "OLD-F"), remaining());
        // Expects log status 1 with a single entry recording 2 rows cleared by that strategy.
        assertEquals("1 " + strategy + "=2", log());
        assertNotNull(TestData.all("hric_dtclr")[0].getDate("latestexectime"));
    }

    @Test
    void aStrategyIsToldWithTheNamesOfItsStatuses() {
        long mid = TestData.save("hric_clearstrategy", "dtclr", plan(1, 0, "A,B"), "clearstatus", "A,B", "keepstrategy", 1,
            "fseq", 1).getLong("id");
        long logs = TestData.save("hric_clearstrategy", "dtclr", TestData.save("hric_dtclr", "number", "CL_00003_S"),
            "clearstatus", "0", "keepstrategy", -1, "keepday", 30, "fseq", 2).getLong("id");

        // Status codes are told by their names, and keepstrategy 1 reads as one month.
        assertEquals("策略1：初始化状态为Imported,Init check passed，业务领域范围为，业务子领域范围为的数据保留一个月",
            service.getDataClearStrategy(mid));
        // keepstrategy -1 with keepday 30 reads as 30 days.
        assertEquals("策略2: 状态为Not succeeded的数据保留30天", service.getDataClearStrategy(logs));
    }

    @Test
    void keepZeroMonthsClearsNothingAndANegativeKeepCountsDays() {
        // Keeping 0 months for A, B and F clears nothing. The second strategy keeps F for 30 days,
        // so only the three-month-old OLD-F goes, and the log lists just that strategy, with 1.
        DynamicObject plan = plan(0, 0, "A,B,F", -1, 30, "F");
        long byDays = plan.getDynamicObjectCollection("entryentity").get(1).getLong("id");

        service.clearAll();

        assertEquals(Arrays.asList("NEW-A", "OLD-A", "OLD-B"), remaining());
        assertEquals("1 " + byDays + "=1", log());
    }

    @Test
    void aRunWhileAnotherHoldsTheLockIsRefused() throws InterruptedException {
        plan(1, 0, "A,B");
        // held tells the test that the other thread owns the lock; done keeps the lock held until
        // the assertion has run.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // try-with-resources releases the lock when the thread ends.
            try (DLock lock = DLock.create("hric.dataClearLock_CL_00002_S")) {
                lock.tryLock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        held.await();
        // The finally block lets the other thread go even if the assertion fails, so join can't
        // hang.
        try {
            KDHricException error = assertThrows(KDHricException.class, service::clearAll);
            assertEquals("任务正在处理中，请稍后再试。", error.getMessage());
        } finally {
            done.countDown();
            other.join();
        }
        // The refused run deleted none of the four rows and wrote no log.
        assertEquals(4, remaining().size());
        assertEquals(0, TestData.all("hric_dtclrlog").length);
    }
}
