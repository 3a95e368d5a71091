/*
 * Builds the data-fix scene hric_datafix_004 with one fix entry and one overall entry. The fix
 * entry is an UPDATE with brace placeholders and a WHERE clause on FID. The overall entry names
 * the table, fields and a person filter for the query. A tool record then supplies a person and a
 * new start date in its entry. DataFixServiceImpl.getExeSqlStr turns the tool id into a
 * SqlGenScript. The first test runs the script's CREATE, INSERT and UPDATE lines to show the
 * backup and the fix reach only the person's row; the second shows the no-data text.
 */
package kd.hrmp.hric.bussiness.service.datafix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.service.datafix.impl.DataFixServiceImpl;
import kd.hrmp.hric.bussiness.service.datafix.model.SqlGenScript;

/**
 * J68: the data-fix tool turns a scene and the entered conditions into query, backup and fix SQL.
 */
class DataFixServiceTest {

    private DynamicObject scene;

    @BeforeEach
    void sceneOverOfficeStartDates() {
        DataStore.clear();
        // The table is emptied and the backup table from an earlier run is dropped, so the
        // script's CREATE can succeed again.
        Database.execute("DELETE FROM t_hrpi_empposorgrel", null);
        Database.execute("DROP TABLE IF EXISTS t_hrpi_empposorgrel_v1", null);
        scene = TestData.save("hric_datafixscene", "number", "hric_datafix_004", "name", "修改任职开始日期",
            "description", "修改员工任职经历的开始日期。");
        DynamicObject fix = scene.getDynamicObjectCollection("fixentryentity").addNew();
        fix.set("tablename", "t_hrpi_empposorgrel");
        fix.set("exedbroutekey", "hr");
        // The start date comes from the tool entry's e_startdate, as the 2024-03-01 result shows;
        // the WHERE clause limits the update to the FID values the query found.
        fix.set("exesql", "UPDATE t_hrpi_empposorgrel SET FSTARTDATE = {.e_startdate#Date}, FMODIFYTIME = {now}");
        fix.set("fixrwheresql", "FID IN ({t_hrpi_empposorgrel.FID#Long})");
        DynamicObject overall = scene.getDynamicObjectCollection("overallentryentity").addNew();
        overall.set("areltable", "t_hrpi_empposorgrel");
        overall.set("adbroutekey", "hr");
        overall.set("arelfields", "FID,FPERSONID,FSTARTDATE");
        // The filter ties FPERSONID to the entry's e_user id, which is how only the chosen
        // person's rows are selected.
        overall.set("awheresql", "FPERSONID IN ({.e_user.id#Long})");
        overall.set("afilterfield", "FPERSONID-e_user.id#Long");
        DataStore.save(scene);
    }

    private long tool(DynamicObject person) throws ParseException {
        // bakver v1 matches the backup table t_hrpi_empposorgrel_v1 that the first test reads.
        DynamicObject tool = TestData.save("hric_datafixtool", "number", "DF" + person.getString("number"),
            "bakver", "v1", "fixscene", scene);
        DynamicObject row = tool.getDynamicObjectCollection("entryentity_e").addNew();
        row.set("e_user", person);
        row.set("e_startdate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"));
        DataStore.save(tool);
        return tool.getLong("id");
    }

    @Test
    void theScriptBacksUpAndFixesOnlyThePersonsRow() throws ParseException {
        DynamicObject person = TestData.save("hrpi_person", "number", "P001", "name", "张三");
        // Row 5001 belongs to the person and row 5003 to person 777, which must stay untouched.
        Database.execute("INSERT INTO t_hrpi_empposorgrel (fid, fpersonid, fstartdate) VALUES (5001, ?, '2023-01-01'),"
            + " (5003, 777, '2021-01-01')", new Object[] {person.getPkValue()});

        SqlGenScript script = new DataFixServiceImpl().getExeSqlStr(tool(person));

        String text = script.getSqlScript();
        assertTrue(text.contains("修改员工任职经历的开始日期") && text.contains("请务必先备份好数据再进行数据修复"), text);
        // The backup section must come before the execute section, so that a top-to-bottom run
        // backs up before it changes anything.
        assertTrue(text.indexOf("--- 备份脚本如下：") < text.indexOf("--- 执行脚本如下："), text);
        assertFalse(script.isCrossDb());
        // Lines are split on CRLF. Only lines that start with CREATE, INSERT or UPDATE and end in
        // ";" are run, with the semicolon removed; the "---" header lines are skipped.
        for (String statement : text.split("\r\n")) {
            if (statement.matches("(CREATE|INSERT|UPDATE) .*;")) {
                Database.execute(statement.substring(0, statement.length() - 1), null);
            }
        }
        // The backup holds only 5001, and only 5001 gets the new date, while 5003 keeps
        // 2021-01-01.
        assertEquals("5001", rows("SELECT fid FROM t_hrpi_empposorgrel_v1"));
        assertEquals("5001 2024-03-01,5003 2021-01-01",
            rows("SELECT fid, FORMATDATETIME(fstartdate, 'yyyy-MM-dd') FROM t_hrpi_empposorgrel ORDER BY fid"));
    }

    /**
     * Rows are joined by commas and columns by spaces, for example "5001 2024-03-01,5003
     * 2021-01-01".
     */
    private static String rows(String sql) {
        return Database.query(sql, null, rs -> {
            StringBuilder text = new StringBuilder();
            while (rs.next()) {
                text.append(text.length() == 0 ? "" : ",").append(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    text.append(' ').append(rs.getString(i));
                }
            }
            return text.toString();
        });
    }

    @Test
    void conditionsMatchingNothingSayNoData() throws ParseException {
        DynamicObject person = TestData.save("hrpi_person", "number", "P002", "name", "李四");
        // Only person 777's row exists, so the new person's filter matches nothing.
        Database.execute("INSERT INTO t_hrpi_empposorgrel (fid, fpersonid, fstartdate) VALUES (5003, 777, '2021-01-01')", null);

        SqlGenScript script = new DataFixServiceImpl().getExeSqlStr(tool(person));
        // Even with no data, the script still carries its query section.
        assertEquals("选择的条件无法找到数据！", script.getNoDataDesc());
        assertTrue(script.getSqlScript().contains("--- 查询脚本如下："), script.getSqlScript());
    }
}
