/*
 * Tests the attachment migration flow end to end against DataStore. A hric_migrationtools row
 * names a handler class, a page entity and person/business APIs. The handler first syncs source
 * rows into the page entity, then attaches files either from an uploaded zip or from an
 * integration scheme. After each handler call, runTask dispatches AnnexInTask with the same type,
 * page and batch number, and asserts that it completes at progress 100. Assertions compare sorted,
 * joined field values, so storage order does not matter.
 */
package kd.hrmp.hric.bussiness.task.annex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.DataStore;
import kd.bos.standin.Scheduler;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.annex.AnnexOpHandleFactory;
import kd.hrmp.hric.bussiness.annex.IAnnexOpHandle;

/**
 * J62/J64: attachment migration, a person (or contract) sync and then a zip import, each followed by
 * the background task that reports their progress.
 */
class AnnexInTaskTest {

    @BeforeEach
    void admin() {
        // Clearing before each test matters for importZip: its wait loop stops as soon as any
        // hric_annexerrordata row exists, so rows left over from an earlier test would end it
        // early.
        DataStore.clear();
        DynamicObject admin = TestData.save("bos_user", "number", "admin", "name", "Admin");
        // Gives RequestContext the id of a saved bos_user row for the rest of the test.
        RequestContext.get().setCurrUserId(admin.getLong("id"));
    }

    private static DynamicObject migrationType(String number, String handler, String page, String personApi, String bizApi,
                                               String store) {
        // implementname is the full class name built from the same package prefix the tests pass
        // to AnnexOpHandleFactory. uniquefield is fixed at "A". The tests pass store "A" for head
        // pictures and "B" for contracts.
        return TestData.save("hric_migrationtools", "number", number, "name", number, "entityobject", page,
            "implementname", "kd.hrmp.hric.bussiness.annex." + handler, "uniquefield", "A", "transfertype", store,
            "personapi", personApi, "bizapi", bizApi);
    }

    /** A zip (names in GBK, as the import reads them) in the temporary file cache: its URL. */
    private static String zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Entry names are encoded in GBK so names such as 1001+张小明.jpg reach the import in the
        // encoding it reads. Each entry's body is the UTF-8 text "content of <name>".
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The returned URL is later used as the key of zipparammap.
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl("files.zip", new ByteArrayInputStream(bytes.toByteArray()), 3600);
    }

    /** Runs AnnexInTask as the scheduler does, until it reports 100. */
    private static void runTask(String type, String handler, String page, String initway, String batchKey, long batch,
                                int count) {
        // These keys are what AnnexInTask reads. initway is "all" after a sync and "part" after an
        // import. batchKey is "batchnumber" for sync runs and "migratebatchnumber" for import
        // runs, so the task looks up the batch under the key that flow wrote.
        Map<String, Object> params = new HashMap<>();
        params.put("initway", initway);
        params.put("progresstip", "正在处理");
        params.put("curoperatepage", page);
        params.put("implementname", "kd.hrmp.hric.bussiness.annex." + handler);
        params.put("annexinittype", type);
        params.put(batchKey, batch);
        params.put("count", count);
        JobInfo job = new JobInfo();
        job.setTaskClassname(AnnexInTask.class.getName());
        job.setParams(params);
        // Status and progress are asserted right after dispatch, so the test relies on the task
        // having finished by the time query returns.
        TaskInfo task = Scheduler.query(Scheduler.dispatch(job, null));
        // The failure reason becomes the assertion message, so a failed task shows why it failed.
        assertEquals(TaskInfo.COMPLETED, task.getStatus(), task.getFailureReason());
        assertEquals(100, task.getProgress());
    }

    private static void importZip(String type, String handler, String page, long batch, int count, String zipUrl)
        throws InterruptedException {
        IAnnexOpHandle handle = AnnexOpHandleFactory.getService("kd.hrmp.hric.bussiness.annex." + handler);
        Map<String, Object> params = new HashMap<>();
        params.put("annexinittype", type);
        params.put("migratebatchnumber", batch);
        params.put("count", count);
        params.put("zipparammap", Collections.singletonMap(zipUrl, "files.zip"));
        // The import is started before runTask, which then reports on the same migratebatchnumber
        // with initway "part".
        handle.handleAnnexImporotByZip(params);
        runTask(type, handler, page, "part", "migratebatchnumber", batch, count);
        // the import's own thread writes the failures (in one save) right after the last row
        for (int i = 0; i < 1000 && TestData.all("hric_annexerrordata").length == 0; i++) {
            // Polls at most 1000 times at 20 ms each, about 20 seconds in all. Every zip test
            // includes at least one failing file, so the loop normally exits once that row is
            // saved.
            Thread.sleep(20);
        }
    }

    /** Syncs the persons (or contracts) of the type, then imports their files through its integration scheme. */
    private static void syncAndImportByDi(String type, String handler, String page, int count) {
        IAnnexOpHandle handle = AnnexOpHandleFactory.getService("kd.hrmp.hric.bussiness.annex." + handler);
        // Sync and import use different batch numbers (…021 and …022), and each runTask is given
        // the matching key and number.
        handle.handlePersonSync(type, 1700000000021L, null);
        runTask(type, handler, page, "all", "batchnumber", 1700000000021L, count);
        Map<String, Object> params = new HashMap<>();
        params.put("annexinittype", type);
        params.put("migratebatchnumber", 1700000000022L);
        // pkids holds every page row that exists after the sync, so all synced rows are offered to
        // the integration import.
        params.put("pkids", Arrays.stream(TestData.all(page)).map(row -> row.getPkValue()).collect(Collectors.toSet()));
        handle.handleAnnexImporotByDi(params);
        runTask(type, handler, page, "part", "migratebatchnumber", 1700000000022L, count);
    }

    private static String rows(String entity, String... fields) {
        // Joins each row's fields with spaces, then sorts the lines and joins them with newlines.
        // A null field prints as "null", and an empty field leaves a trailing space. For example,
        // rows (1002, C) and (1001, C) become "1001 C\n1002 C".
        return Arrays.stream(TestData.all(entity)).map(row -> Arrays.stream(fields).map(row::getString)
            .collect(Collectors.joining(" "))).sorted().collect(Collectors.joining("\n"));
    }

    @Test
    void headPicturesOfSyncedPersonsAreImportedFromAZip() throws Exception {
        TestData.save("hrpi_person", "number", "1001", "name", "张小明");
        TestData.save("hrpi_person", "number", "1002", "name", "李四");
        TestData.save("hrpi_person", "number", "1003", "name", "王五");
        migrationType("heads", "AnnexOpHandleForPersonHeadPic", "hric_perheadpicinit",
            "hr_hrpi_PersonService_listPersons", "hr_hrpi_PersonService_updateHeadPicture", "A");

        AnnexOpHandleFactory.getService("kd.hrmp.hric.bussiness.annex.AnnexOpHandleForPersonHeadPic")
            .handlePersonSync("heads", 1700000000001L, null);
        runTask("heads", "AnnexOpHandleForPersonHeadPic", "hric_perheadpicinit", "all", "batchnumber", 1700000000001L, 3);
        // After the sync, all three persons are expected in the page entity with initstatus C.
        assertEquals("1001 C\n1002 C\n1003 C", rows("hric_perheadpicinit", "number", "initstatus"));

        // 1001 and 1002 match both number and name. 1003 exists but under another name. 9999 has
        // no person at all.
        importZip("heads", "AnnexOpHandleForPersonHeadPic", "hric_perheadpicinit", 1700000000002L, 3,
            zip("1001+张小明.jpg", "1002+李四.jpg", "1003+赵六.jpg", "9999+无名.jpg"));

        // Only 1003 gets status B. 9999 never had a page row, so it appears only among the error
        // rows.
        assertEquals("1001 A\n1002 A\n1003 B", rows("hric_perheadpicinit", "number", "initstatus"));
        // The picture path is expected to be built from the person number and the file's
        // extension. A mismatched file leaves headpicture null.
        assertEquals("1001 /hric/hric_account/init/1001.jpg\n1002 /hric/hric_account/init/1002.jpg\n1003 null",
            rows("hrpi_person", "number", "headpicture"));
        // Each error row keeps the zip's migration batch number and the entry's original file
        // name.
        assertEquals("1003+赵六.jpg 工号：1003，该图片工号和姓名不匹配，请检查。 1700000000002\n"
            + "9999+无名.jpg 无法与系统数据匹配，请检查 1700000000002",
            rows("hric_annexerrordata", "filename", "errorcause", "batchnumber"));
    }

    @Test
    void contractFilesAreMatchedByNumberNameAndContract() throws Exception {
        TestData.save("hr_contract", "number", "LDHT-001", "empnumber", "1001", "name", "张小明", "protocoltype", "A");
        TestData.save("hr_contract", "number", "LDHT-002", "empnumber", "1002", "name", "李四", "protocoltype", "A");
        migrationType("contracts", "AnnexOpHandleForContract", "hric_contractinit",
            "hr_hrct_ContractService_listContracts", "hr_hrct_ContractService_attachFile", "B");

        AnnexOpHandleFactory.getService("kd.hrmp.hric.bussiness.annex.AnnexOpHandleForContract")
            .handlePersonSync("contracts", 1700000000011L, null);
        runTask("contracts", "AnnexOpHandleForContract", "hric_contractinit", "all", "batchnumber", 1700000000011L, 2);
        assertEquals("1001 LDHT-001 C\n1002 LDHT-002 C", rows("hric_contractinit", "number", "contractnumber", "initstatus"));

        // Names follow number+name+contract. LDHT-002 is sent under a wrong name, and LDHT-999
        // matches no contract.
        importZip("contracts", "AnnexOpHandleForContract", "hric_contractinit", 1700000000012L, 2,
            zip("1001+张小明+LDHT-001.pdf", "1002+王五+LDHT-002.pdf", "1003+赵六+LDHT-999.pdf"));

        assertEquals("LDHT-001 A\nLDHT-002 B", rows("hric_contractinit", "contractnumber", "initstatus"));
        // attachmentname is expected to be the contract-number part of the file name.
        assertEquals("LDHT-001 LDHT-001.pdf\nLDHT-002 null", rows("hr_contract", "number", "attachmentname"));
        assertEquals("1002+王五+LDHT-002.pdf 工号：1002，该文件工号和姓名与合同编号的信息不匹配，请检查。\n"
            + "1003+赵六+LDHT-999.pdf 无法与系统数据匹配，请检查", rows("hric_annexerrordata", "filename", "errorcause"));
    }

    @Test
    void filesComeThroughTheIntegrationSchemeOrTheSourceSystemsErrorIsKept() throws Exception {
        // The isc_source_file rows below point to files in this temporary directory.
        Path source = Files.createTempDirectory("source");
        Files.write(source.resolve("scheme-1001.jpg"), new byte[] {1, 2, 3});
        Files.write(source.resolve("LDHT-002.pdf"), new byte[] {4, 5});
        TestData.save("hrpi_person", "number", "1001", "name", "张小明");
        TestData.save("hrpi_person", "number", "1002", "name", "李四");
        TestData.save("hr_contract", "number", "LDHT-001", "empnumber", "1001", "name", "张小明", "protocoltype", "A");
        TestData.save("hr_contract", "number", "LDHT-002", "empnumber", "1002", "name", "李四", "protocoltype", "A");
        DynamicObject heads = migrationType("heads", "AnnexOpHandleForPersonHeadPic", "hric_perheadpicinit",
            "hr_hrpi_PersonService_listPersons", "hr_hrpi_PersonService_updateHeadPicture", "A");
        DynamicObject contracts = migrationType("contracts", "AnnexOpHandleForContract", "hric_contractinit",
            "hr_hrct_ContractService_listContracts", "hr_hrct_ContractService_attachFile", "B");
        // head pictures through a service flow, contracts through a script API
        for (DynamicObject type : new DynamicObject[] {heads, contracts}) {
            // ensembletype differs per type, while dischemenumber "<number>-scheme" must match the
            // scheme column of the isc_source_file rows.
            type.set("ensembletype", type == heads ? "isc_service_flow" : "apic");
            type.set("dischemenumber", type.getString("number") + "-scheme");
            // The changes made with set are written back so the handlers read the updated type.
            DataStore.save(type);
        }
        TestData.save("isc_source_file", "scheme", "heads-scheme", "number", "1001", "file",
            source.resolve("scheme-1001.jpg").toString());
        // A source row with errormsg and no file is expected to give status B and keep that
        // message in the page row's errormsg.
        TestData.save("isc_source_file", "scheme", "heads-scheme", "number", "1002", "errormsg", "源系统无此照片");
        TestData.save("isc_source_file", "scheme", "contracts-scheme", "number", "LDHT-001", "errormsg", "源系统无此合同");
        TestData.save("isc_source_file", "scheme", "contracts-scheme", "number", "LDHT-002", "file",
            source.resolve("LDHT-002.pdf").toString());

        syncAndImportByDi("heads", "AnnexOpHandleForPersonHeadPic", "hric_perheadpicinit", 2);
        syncAndImportByDi("contracts", "AnnexOpHandleForContract", "hric_contractinit", 2);

        // The success row ends with a space because its errormsg is empty, not null.
        assertEquals("1001 A \n1002 B 源系统无此照片", rows("hric_perheadpicinit", "number", "initstatus", "errormsg"));
        // Here the stored path keeps the source file's own name, not the person number.
        assertEquals("1001 /hric/hric_account/init/scheme-1001.jpg\n1002 null",
            rows("hrpi_person", "number", "headpicture"));
        assertEquals("LDHT-001 B 源系统无此合同\nLDHT-002 A ",
            rows("hric_contractinit", "contractnumber", "initstatus", "errormsg"));
        assertEquals("LDHT-001 null\nLDHT-002 LDHT-002.pdf", rows("hr_contract", "number", "attachmentname"));
    }
}
