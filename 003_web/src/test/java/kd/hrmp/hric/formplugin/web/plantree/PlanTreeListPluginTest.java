/*
 * Checks the plan tree list through a ShellSession. The fixture logs in as an admin and loads four
 * plans: a started master with one sub-plan to configure, a master to configure, and a master in
 * status E that the list hides. The tests cover paging by master plan, filters and data rules,
 * opening new or copied plans, deletion rules, the operation log and row links, and creating a
 * plan from a template. Row positions follow the creation times set here, with masters newest
 * first.
 */
package kd.hrmp.hric.formplugin.web.plantree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The plan tree hric_plantreelist (PlanTreeListPlugin with HricCustomTreeEntryGrid), run through the
 * shell as a user works with it.
 */
class PlanTreeListPluginTest {

    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        session.run("data bos_user number=zhang name=\"Zhang San\" isadmin=true",
            "data bos_user number=li name=\"Li Si\"",
            "login zhang",
            plan("P1", "Core HR", "001", "B", null, "2024-01-01"),
            plan("P1-1", "Org data", "001!001", "A", "P1", "2024-01-02"),
            plan("P2", "Payroll", "002", "A", null, "2024-02-01"),
            plan("P3", "Hidden", "003", "E", null, "2024-03-01"));
    }

    /**
     * A null parent makes a layer-1 master, and any other value makes a layer-2 sub-plan under
     * that number. The day becomes a 10:00 creation time, which sets the order of masters in the
     * list.
     */
    private static String plan(String number, String name, String struct, String status, String parent, String day) {
        return "data hric_initplan number=" + number + " name=\"" + name + "\" structnumber=" + struct
            + " planstatus=" + status + (parent == null ? " layer=1" : " layer=2 parent=" + parent)
            + " createtime=\"" + day + " 10:00:00\"";
    }

    @Test
    void j1TreeIsPagedByMasterPlan() {
        List<String> lines = new ArrayList<>();
        // Adds 19 masters, M10 to M28, all newer than the fixture plans. With P1 and P2 that makes
        // the 21 visible masters the assertions count.
        for (int i = 10; i <= 28; i++) {
            lines.add(plan("M" + i, "Master " + i, "0" + i, "A", null, "2025-01-" + i));
        }
        session.run(lines.toArray(new String[0]));
        String out = session.run("open hric_plantreelist", "show", "click treeentryentity 2", "show");
        // 21 masters (P3 is hidden, status E), newest first: 20 on page 1, the oldest (P1, with its sub-plan) on page 2
        assertTrue(out.contains("[treeentryentity] shown: page 1, 20 row(s), rowcount 21"), out);
        assertTrue(out.contains("[treeentryentity] shown: page 2, 2 row(s), rowcount 21"), out);
        assertTrue(out.contains("number=P1-1"), out);
        assertFalse(out.contains("number=P3"), out);
    }

    @Test
    void j1FiltersAndDataRules() {
        String out = session.run("open hric_plantreelist", "set filtercontainerap Core", "show");
        // The status filter does not offer E. The name filter Core matches P1, which counts once
        // in rowcount while its sub-plan adds a second shown row.
        assertTrue(out.contains("planstatus [A, B, C], number"), "status E is not offered: " + out);
        assertTrue(out.contains("[treeentryentity] shown: page 1, 2 row(s), rowcount 1"), out);
        assertFalse(out.contains("number=P2"), out);

        // A like rule on structnumber limits user li to plans under 002, which leaves only P2.
        session.run("data perm_datarule user=li entity=hric_initplan field=structnumber compare=like value=002%");
        out = session.run("login li", "open hric_plantreelist", "show");
        assertTrue(out.contains("[treeentryentity] shown: page 1, 1 row(s), rowcount 1"), out);
        assertTrue(out.contains("number=P2"), out);

        // A between rule with a single value yields an error message and an empty list rather than
        // every plan.
        session.run("data perm_datarule user=li entity=hric_initplan field=structnumber compare=between value=001");
        out = session.run("open hric_plantreelist", "show");
        assertTrue(out.contains("[error] 获取数据规则出错，请稍后再试或联系管理员。"), out);
        assertTrue(out.contains("[treeentryentity] shown: page 1, 0 row(s), rowcount 0"), out);
    }

    @Test
    void j1FilterOnSubPlanShowsItAsItsOwnTopRow() {
        String out = session.run("open hric_plantreelist", "set filtercontainerap planstatus=A", "show");
        // P2 and P1-1 match; P1-1's master P1 does not, so P1-1 heads its own branch
        assertTrue(out.contains("[treeentryentity] shown: page 1, 2 row(s), rowcount 2"), out);
        // The trailing comma keeps the check from matching P1-1.
        assertFalse(out.contains("number=P1,"), out);
    }

    @Test
    void j2NewReusesTheOpenTab() {
        // The second new, made after returning to the list, shows the form that is already open
        // instead of opening another.
        String out = session.run("open hric_plantreelist", "click bar_new", "focus hric_plantreelist", "click bar_new");
        assertTrue(out.contains("[opened] hric_initplan"), out);
        assertTrue(out.contains("[shown] hric_initplan"), out);
    }

    @Test
    void j3CopyTakesExactlyOnePlan() {
        // Copy is refused with no row and with two rows. With row 1 (P1) it opens a plan form that
        // carries P1's name and resets the status to A.
        String out = session.run("open hric_plantreelist", "do copy", "select treeentryentity 0,1", "do copy");
        assertTrue(out.contains("[tip] 请选择要执行的数据"), out);
        assertTrue(out.contains("[tip] 不支持批量复制，请重新选择数据。"), out);
        out = session.run("select treeentryentity 1", "do copy", "show");
        assertTrue(out.contains("form: hric_initplan"), out);
        assertTrue(out.contains("name = Core HR"), out);
        assertTrue(out.contains("planstatus = A"), out);
    }

    @Test
    void j4DeleteOnlyToBeConfiguredMasterPlans() {
        // P2 gets a sub-plan here, so deleting P2 later removes two of the five plans.
        session.run(plan("P2-1", "Pay items", "002!001", "A", "P2", "2024-02-02"), "open hric_plantreelist",
            "select treeentryentity 1,2");
        // rows: P2, P1 (masters, newest first), then P1-1, P2-1
        String out = session.run("do delete", "confirm yes");
        assertTrue(out.contains("删除选中的2条记录后将无法恢复"), out);
        // P1 fails because it is not in status A, and P1-1 fails because it is not a master.
        assertTrue(out.contains("共2个计划，删除成功0条，失败2条 | P1:该计划不是待配置状态不能删除，不再处理数据！\nP1-1:该计划不是总计划"), out);
        // Answering no to the confirmation leaves all five plans in place.
        out = session.run("select treeentryentity 0", "do delete", "confirm no", "list hric_initplan number");
        assertTrue(out.contains("(5 hric_initplan)"), out);
        out = session.run("do delete", "confirm yes", "list hric_initplan number", "show");
        assertTrue(out.contains("(3 hric_initplan)"), "P2 went with its sub-plan: " + out);
        assertTrue(out.contains("[treeentryentity] shown: page 1, 2 row(s), rowcount 1"), out);
    }

    @Test
    void j5LogAndRowLink() {
        // Deleting P2 writes an operation log entry, which the view-all-log button then lists.
        String out = session.run("open hric_plantreelist", "select treeentryentity 0", "do delete", "confirm yes",
            "click bar_viewalllog", "show");
        assertTrue(out.contains("[opened] bos_list \"Operation log\""), out);
        assertTrue(out.contains("bizobj=hric_initplan opname=删除 opdescription=编号P2，删除成功；"), out);
        // After the delete, row 0 is P1 (status B) and row 1 is its sub-plan (status A). The link
        // opens either the detail page or the edit form, depending on the status.
        out = session.run("focus hric_plantreelist", "link number 0", "focus hric_plantreelist", "link number 1");
        assertTrue(out.contains("[opened] hric_initplandetail \"Core HR\""), "a started plan opens its detail: " + out);
        assertTrue(out.contains("[opened] hric_initplan \"Org data\""), "a plan to configure opens its form: " + out);
    }

    @Test
    void j6TemplateOpensPlanFromTemplatePage() {
        // Template 1002 is disabled, so the dialog offers only T1.
        session.run("data hric_bizarea number=BA1 name=\"Core HR\"", "data hric_bizsubarea number=SA1 name=Org group=BA1",
            "data hric_implitem number=I1 name=\"Org units\" group=BA1 bizsubarea=SA1 listseq=1",
            "data hric_ptplbase id=1001 number=T1 name=\"Core template\"",
            "data hric_ptplbase id=1002 number=T2 name=\"Old template\" enable=0",
            "data hric_ptplplan id=1001 planname=\"Core plan\" structnumber=1001 layer=1 configmode=B ptplplbizarea=BA1"
                + " ptplplbizsubarea=SA1 hric_ptplitementry=I1");
        String out = session.run("open hric_plantreelist", "click bar_importtemplate", "show", "select 0", "close");
        assertTrue(out.contains("(1 rows)"), "only enabled templates: " + out);
        assertTrue(out.contains("[opened] hric_inittempaddplan"), out);
        // A second template import shows the template form that is already open instead of opening
        // a new one.
        out = session.run("focus hric_plantreelist", "click bar_importtemplate", "select 0", "close");
        assertTrue(out.contains("[shown] hric_inittempaddplan"), out);
        assertEquals(-1, out.indexOf("[opened] hric_inittempaddplan"), out);
    }
}
