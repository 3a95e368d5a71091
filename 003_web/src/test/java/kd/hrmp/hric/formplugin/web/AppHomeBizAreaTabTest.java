/*
 * Seeds two areas, three sub-areas, four items, three plans and three tasks as an admin, then
 * opens the business-area tab. It checks the counters and pie labels as the chosen sub-areas
 * change. It also checks how choosing areas clears and then narrows the sub-area list.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;
import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The business-area tab of the app home (AppHomeBizAreaTabPlugin on hric_apphomebizarea) run through the
 * shell: its counters and pies, computed from the stored items, plans and tasks of the chosen sub-areas.
 */
class AppHomeBizAreaTabTest {

    private ShellSession session;

    @BeforeEach
    void areasItemsPlansAndTasks() {
        // Stored sub-area ranges from earlier cases are removed so they do not carry over.
        Database.execute("DELETE FROM t_hric_bizsubarearange", null);
        session = new ShellSession();
        session.run("data bos_user number=admin name=Admin isadmin=true", "login admin",
            "data hric_bizarea number=CH name=核心人力", "data hric_bizarea number=PY name=薪酬",
            "data hric_bizsubarea number=ORG name=组织 group=CH", "data hric_bizsubarea number=PER name=人员 group=CH",
            "data hric_bizsubarea number=SAL name=薪资 group=PY",
            "data hric_implitem number=I1 name=组织引入 bizsubarea=ORG enable=1 isinitlog=B",
            "data hric_implitem number=I2 name=岗位引入 bizsubarea=ORG enable=0",
            "data hric_implitem number=I3 name=人员引入 bizsubarea=PER enable=1",
            "data hric_implitem number=I4 name=薪资引入 bizsubarea=SAL enable=1",
            "data hric_initplan number=P1 name=组织计划 planstatus=B enddate=2020-01-01 bizsubarea=ORG",
            "data hric_initplan number=P2 name=人员计划 planstatus=C bizsubarea=PER",
            "data hric_initplan number=P3 name=薪资计划 planstatus=B enddate=2099-01-01 bizsubarea=SAL",
            "data hric_inittask number=T1 name=组织执行 tasktype=B taskstatus=C implitemrel=I1",
            "data hric_inittask number=T2 name=人员执行 tasktype=B taskstatus=B implitemrel=I3",
            "data hric_inittask number=T3 name=子任务 tasktype=B taskstatus=B implitemrel=I3 parent=T2",
            "open hric_apphomebizarea");
    }

    @Test
    void j70TheTabCountsTheChosenSubAreasAndShowsZerosForNone() {
        String out = session.run("click btnbizarea", "show");
        // With every sub-area chosen, three items are enabled and I2 is disabled. Only P1 is still
        // in status B past its 2020 end date. Two tasks are counted because T3 has a parent.
        // Coverage 25.00% is one of the four items.
        assertTrue(out.contains("bizarea = [CH, PY]") && out.contains("bizsubarea = [ORG, PER, SAL]")
            && out.contains("[enableimpl] \"3\"") && out.contains("[disableimpl] \"1\"") && out.contains("[beyondplan] \"1\"")
            && out.contains("[todotask] \"1\"") && out.contains("[bizpiecharlabel1] \"关联计划共3个\"")
            && out.contains("[bizpiecharlabel2] \"关联任务共2个\"") && out.contains("[bizpiecharlabel3] \"初始化覆盖率25.00%\""), out);

        // PER holds only I3 and P2, and P2 is in status C, so nothing is overdue. T2 stays to do,
        // and no item is covered.
        out = session.run("set bizsubarea PER", "show");
        assertTrue(out.contains("[enableimpl] \"1\"") && out.contains("[disableimpl] \"0\"") && out.contains("[beyondplan] \"0\"")
            && out.contains("[todotask] \"1\"") && out.contains("[bizpiecharlabel3] \"初始化覆盖率0.00%\""), out);

        // An empty choice gives zeros rather than counting every sub-area.
        out = session.run("set bizsubarea \"\"", "show");
        assertTrue(out.contains("[enableimpl] \"0\"") && out.contains("[todotask] \"0\"")
            && out.contains("[bizpiecharlabel1] \"关联计划共0个\""), out);
    }

    @Test
    void choosingAreasClearsTheSubAreasWhoseListThenKeepsToThoseAreas() {
        // Choosing only PY clears the earlier ORG,SAL choice in full rather than trimming it to
        // SAL.
        String out = session.run("set bizsubarea ORG,SAL", "click bizarea", "select 1", "close", "show");
        assertTrue(out.contains("bizarea = [PY]") && out.contains("bizsubarea = []"), out);
        // The sub-area lookup then lists SAL alone, the one sub-area in PY.
        out = session.run("click bizsubarea", "show");
        assertTrue(out.contains("number=SAL") && !out.contains("number=ORG") && out.contains("(1 rows)"), out);
    }
}
