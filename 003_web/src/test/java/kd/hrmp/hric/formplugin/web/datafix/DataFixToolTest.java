/*
 * Drives the data-fix tool form through a ShellSession, the way a user would. Each test starts
 * from a fixture that empties the office-record table and loads several things: an admin, a plain
 * user, one fix scene whose SQL is written with {table.field#Type} placeholders, two current
 * persons who have office records, and one person who is not current. The first test walks the
 * wizard from choosing a scene to import, save and SQL generation, then tests going back and a
 * non-admin save. The second test checks the import guard and which person numbers resolve.
 */
package kd.hrmp.hric.formplugin.web.datafix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;
import kd.bos.standin.ExcelSheets;
import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The data-fix tool (hric_datafixtool) run through the shell: the admin-only scene wizard
 * (DataFixToolFormPlugin), the import of the fix rows (DataFixToolImportPlugin) and the SQL the saved
 * record turns into.
 */
class DataFixToolTest {

    private ShellSession session;

    @BeforeEach
    void sceneAndPersonsWithOfficeRecords() {
        // Emptying the table before the rows are loaded means 7001 and 7002 are the only office
        // records that the generated IN list can pick from.
        Database.execute("DELETE FROM t_hrpi_empposorgrel", null);
        session = new ShellSession();
        // The overall entry reads FID and FPERSONID for the persons in the imported e_user column,
        // with afilterfield tying FPERSONID to e_user.id. The fix entry then turns those FIDs into
        // the IN list of its UPDATE.
        session.run("data bos_user number=admin name=Admin isadmin=true", "data bos_user number=li name=Li",
            "data bos_devportal_bizcloud number=HR name=人力云",
            "data hric_datafixscene id=4001 number=hric_datafix_004 name=修改任职开始日期 cloud=HR prompt=请先备份任职经历表。 description=修改任职开始日期。"
                + " fixentryentity[0].tablename=t_hrpi_empposorgrel fixentryentity[0].exedbroutekey=hr"
                + " \"fixentryentity[0].exesql=UPDATE t_hrpi_empposorgrel SET FSTARTDATE = {.e_startdate#Date}\""
                + " \"fixentryentity[0].fixrwheresql=FID IN ({t_hrpi_empposorgrel.FID#Long})\""
                + " overallentryentity[0].areltable=t_hrpi_empposorgrel overallentryentity[0].adbroutekey=hr"
                + " overallentryentity[0].arelfields=FID,FPERSONID \"overallentryentity[0].awheresql=FPERSONID IN ({.e_user.id#Long})\""
                + " overallentryentity[0].afilterfield=FPERSONID-e_user.id#Long",
            "data hrpi_person number=P001 name=张三", "data hrpi_person number=P002 name=李四",
            "data hrpi_person number=P003 name=旧版本 iscurrentversion=false",
            "data hrpi_empposorgrel id=7001 person=P001 startdate=2023-01-01",
            "data hrpi_empposorgrel id=7002 person=P002 startdate=2022-06-01");
    }

    /** The fix rows of the office-start-date scene: person numbers and new dates. */
    private static Path fixRows(String... personsAndDates) throws IOException {
        // The table key has to match the entry entity the import reads. Keys and captions are
        // added in the same order, so e_user and its caption are column one and e_startdate is
        // column two.
        ExcelSheets.Table table = new ExcelSheets.Table("entryentity_e");
        table.getKeys().add("e_user");
        table.getKeys().add("e_startdate");
        table.getCaptions().add("人员");
        table.getCaptions().add("新任职开始日期");
        // Arguments come in person/date pairs, so an odd count fails on the last pair. Sheet rows
        // start at 3 and rise by one per pair: i=0 gives row 3, i=2 row 4 and i=4 row 5. This is
        // why the second test reports P003 on row 4 and P404 on row 5.
        for (int i = 0; i < personsAndDates.length; i += 2) {
            ExcelSheets.Line line = new ExcelSheets.Line(i / 2 + 3);
            line.getValues().put("e_user", personsAndDates[i]);
            line.getValues().put("e_startdate", personsAndDates[i + 1]);
            table.getLines().add(line);
        }
        // The workbook goes to a temp file so that its path can be handed to the shell's import
        // command.
        Path file = Files.createTempFile("fix", ".xlsx");
        Files.write(file, ExcelSheets.write(Collections.singletonList(table)));
        return file;
    }

    @Test
    void j66TheAdminPicksASceneEntersRowsAndGetsTheFixScript() throws IOException {
        // Pressing next before any scene is chosen must stop on the choose-a-scene message.
        String out = session.run("login admin", "open hric_datafixtool", "click buttonnext");
        assertTrue(out.contains("[message] 请选择场景"), out);
        // The custom control's confirm event with checkId 4001 picks the fixture's scene. A bill
        // number is set before saving so that the save can succeed.
        out = session.run("click customcontrolap confirm {checkId:'4001'}", "click buttonnext",
            "import " + fixRows("P001", "2024-03-01"), "set number DF1", "click savebutton", "show");
        assertTrue(out.contains("prompt = 请先备份任职经历表。") && out.contains("[tabap] current tab tabpagedata")
            && out.contains("[success] Save succeeded") && out.contains("e_user=P001 e_startdate=2024-03-01"), out);
        out = session.run("call DataFixServiceImpl getExeSqlStr hric_datafixtool:DF1");
        // Only P001's record 7001 is in the IN list. The sheet's date text 2024-03-01 becomes a
        // full timestamp literal through the #Date placeholder.
        assertTrue(out.contains("WHERE FID IN (7001);") && !out.contains("7002")
            && out.contains("UPDATE t_hrpi_empposorgrel SET FSTARTDATE = '2024-03-01 00:00:00' WHERE FID IN (7001);"), out);

        // Editing a row and then going back to the scene tab asks whether to discard the change.
        // Answering yes clears the entry rows and shows the scene tab again.
        out = session.run("set e_startdate 2024-03-02 0", "click buttonlast", "confirm yes", "show");
        assertTrue(out.contains("[confirm] 检测到您有更改内容，是否不保存直接退出？若不保存将丢失这些更改。")
            && out.contains("entryentity_e: 0 row(s)") && out.contains("[tabap] current tab tabpagescene"), out);

        // The non-admin can open the saved record, titled with the scene name, but saving it is
        // refused.
        out = session.run("login li", "open hric_datafixtool DF1", "click savebutton");
        assertTrue(out.contains("\"详情-修改任职开始日期\"") && out.contains("[error] 当前用户没有管理员权限，请检查。"), out);
    }

    @Test
    void j67OnlyAnAdminImportsAndOnlyCurrentPersonsAreFound() throws IOException {
        // There are three rows: a current person, a person whose version is not current, and a
        // number that does not exist.
        Path rows = fixRows("P001", "2024-03-01", "P003", "2024-03-01", "P404", "2024-03-01");
        String out = session.run("login li", "open hric_datafixtool", "import " + rows, "show");
        assertTrue(out.contains("[error] 当前用户没有权限使用该功能。") && out.contains("entryentity_e: 0 row(s)"), out);

        // The form is closed before switching to admin. Only P001 is imported, because P003 has
        // iscurrentversion=false and P404 is unknown.
        out = session.run("close", "login admin", "open hric_datafixtool", "import " + rows);
        assertTrue(out.contains("row 4: e_user: \"P003\" does not exist or may not be chosen.")
            && out.contains("row 5: e_user: \"P404\"") && out.contains("3 rows read, 1 imported"), out);
    }
}
