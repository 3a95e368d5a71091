/*
 * Exercises the plan detail page, its embedded sub-plan and task lists, and the init-finish flow,
 * all through ShellSession commands and assertions on printed output. setUp logs in user zhang
 * over one tree: master plan P1 (id 1001, completed) with sub-plans P1-1 (completed), P1-2 (status
 * B) and P1-3 (status E, never listed), plus task T1 in P1-1. Tests open the detail through
 * openDetail, focus the inner lists, and select and click. Several tests re-issue a "data" command
 * with an existing id to change a record mid-test, for example its status or initfinish flag.
 * Background work such as messages and the middle-table job is waited for by polling or by
 * repeated progress clicks.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.FormHost;
import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The plan detail (InitPlanDetailEditPlugin with its progress pies), its embedded sub-plan list
 * (InitPlanListPlugin: owner reassignment, init finish) and the init-finish progress page
 * (FinishProgressEditPlugin), run through the shell.
 */
class InitPlanDetailTest {

    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        // structnumber encodes the tree with "!" between levels, so 001!001..001!003 are the
        // children of 001. parent and layer=2 tie the sub-plans to P1.
        session.run("data bos_user number=zhang name=\"Zhang San\" phone=13800000000",
            "data bos_user number=wang name=\"Wang Wu\"",
            "data perm_userperm user=zhang entity=hric_plantreelist permitem=4715a0df000000ac",
            "data hric_implitem number=I1 name=Orgs initfordatasource=C",
            "data hric_initplan id=1001 number=P1 name=\"Core HR\" structnumber=001 configmode=A planstatus=C layer=1 planperson=zhang",
            "data hric_initplan id=1002 number=P1-1 name=\"Org data\" structnumber=001!001 configmode=B planstatus=C layer=2 parent=P1",
            "data hric_initplan id=1003 number=P1-2 name=\"Person data\" structnumber=001!002 configmode=B planstatus=B layer=2 parent=P1",
            "data hric_initplan id=1004 number=P1-3 name=Removed structnumber=001!003 configmode=B planstatus=E layer=2 parent=P1",
            "data hric_inittask id=5001 number=T1 name=\"Org import\" belongplan=P1-1 tasktype=B taskstatus=C implitemrel=I1",
            "login zhang");
    }

    /**
     * Focusing the detail form makes the following commands act on it. The returned text is the
     * output of the open and show commands.
     */
    private String openDetail(String planId) {
        return session.run("open hric_initplandetail id=" + planId, "focus hric_initplandetail", "show");
    }

    @Test
    void j19DetailShowsThePlanAndClosesOutsideTheDataRule() {
        // P9 and its task T9 lie outside the 001 tree, so the inner task list must still show only
        // T1.
        session.run("data hric_initplan number=P9 name=Other structnumber=009 configmode=B planstatus=B layer=1",
            "data hric_inittask number=T9 name=Elsewhere belongplan=P9 tasktype=B");
        String out = openDetail("1001");
        // A layer-1 plan gets the master-plan prefix on its name, planstatus C displays as
        // "Completed", and the sub-plan panel is shown.
        assertTrue(out.contains("[name] \"主计划-Core HR\"") && out.contains("[planstatus] \"Completed\"")
            && out.contains("subplaninfopanel: visible"), out);
        out = session.run("focus hric_innerlist", "show");
        assertTrue(out.contains("number=T1 name=Org import") && out.contains("(1 rows)"), out);
        // User li may only see plans whose structnumber is like 002%, so nothing in P1's tree
        // passes. Opening a row's detail then gives a no-permission message and closes the page
        // instead of opening another.
        session.run("data bos_user number=li name=\"Li Si\"",
            "data perm_datarule user=li entity=hric_initplan field=structnumber compare=like value=002%", "login li");
        out = session.run("focus hric_innertreelist", "link name 1");
        assertTrue(out.contains("[message] 无当前菜单权限。") && out.contains("[closed] hric_initplandetail")
            && !out.contains("[opened] hric_initplandetail"), out);
    }

    @Test
    void j20SaveAsTemplateNeedsConfiguredPlansAndNewNumber() {
        // The draft sub-plan P1-4 (status A) is what blocks "save as template".
        session.run("data hric_initplan id=1005 number=P1-4 name=Draft structnumber=001!004 configmode=B planstatus=A layer=2 parent=P1",
            "data hric_ptplbase number=TPL1 name=Standard");
        openDetail("1001");
        assertTrue(session.run("click toplantemplate").contains("error: 当前总计划还未配置完成还不能保存为模板"));
        // Re-seeding id 1005 with status B lets the check pass. The chosen number TPL1 already
        // exists, so the template save fails.
        String out = session.run("data hric_initplan id=1005 number=P1-4 name=Draft structnumber=001!004 configmode=B planstatus=B layer=2 parent=P1",
            "click toplantemplate", "set number TPL1", "set name Mine", "do save_donothing");
        assertTrue(out.contains("[opened] hric_ptplbase_to") && out.contains("[operation failed] 编码已存在，请修改"), out);
    }

    @Test
    void j21PiesCountDirectSubPlansAndTasks() {
        // T2 (implementation, status B) and T3 (verification, status A) are added beside T1.
        session.run("data hric_inittask number=T2 name=Pay belongplan=P1-2 tasktype=B taskstatus=B",
            "data hric_inittask number=T3 name=Check belongplan=P1-1 tasktype=C taskstatus=A");
        String out = openDetail("1001");
        // Direct sub-plans: P1-1 (C) and P1-2 (B), with P1-3 excluded, so 1 of 2 are done, giving
        // 50%. Implementation tasks: T1 (C) and T2 (B), 1 of 2, giving 50%. Verification tasks: T3
        // only, not done, giving 0%.
        assertTrue(out.contains("[planchartlabel] \"直接子计划2个，完成率50%\"")
            && out.contains("[implitemchartlabel] \"实施项执行任务共2个，完成率50%\"")
            && out.contains("[dataverifychartlabel] \"数据验证任务共1个，完成率0%\""), out);
        session.run("close");
        // Id 1002 is sub-plan P1-1, whose detail hides the sub-plan pie and uses the sub-plan name
        // prefix.
        out = openDetail("1002");
        assertTrue(out.contains("planchartpanel: hidden") && out.contains("[name] \"子计划-Org data\""), out);
    }

    @Test
    void j22RemovedPlansNeverListedAndTheFilterLookupKeepsTheDataRule() {
        openDetail("1001");
        // The tree lists P1, P1-1 and P1-2 (3 rows) with the removed plan left out. Row 0 is the
        // master itself, whose name is not a link, so nothing opens.
        String out = session.run("focus hric_innertreelist", "show", "link name 0");
        assertTrue(out.contains("(3 rows)") && !out.contains("Removed") && out.contains("0 id=1001")
            && out.contains("[error] name of row 0 is not a link") && !out.contains("[opened]"), out);
        session.run("data hric_initplan number=P2 name=Payroll structnumber=002 configmode=B planstatus=B layer=1",
            "data bos_user number=li name=\"Li Si\"",
            "data perm_datarule user=li entity=hric_initplan field=structnumber compare=like value=002%", "login li");
        // The parent lookup applies li's data rule, so only P2 (structnumber 002) is offered.
        out = session.run("click parent", "show");
        assertTrue(out.contains("number=P2") && out.contains("(1 rows)"), out);
    }

    @Test
    void j23ReassignSkipsCompletedPlansAndNotifiesTheNewOwner() throws InterruptedException {
        // P1 is re-seeded in status B, so reassignment from the master is allowed.
        session.run("data hric_initplan id=1001 number=P1 name=\"Core HR\" structnumber=001 configmode=A planstatus=B layer=1 planperson=zhang");
        openDetail("1001");
        // Rows 1 and 2 are P1-1 (completed) and P1-2, and user row 1 is wang. So one plan is
        // reassigned, one is refused, and only P1-2 gets the new owner.
        String out = session.run("focus hric_innertreelist", "select 1,2", "click reassignperson", "select 1", "close",
            "list hric_initplan number,planperson");
        assertTrue(out.contains("共2个计划，分配成功1条，分配失败1条 | Org data为已完成，不能再重新分配负责人。"), out);
        assertTrue(out.contains("number=P1-2 planperson=wang") && !out.contains("number=P1-1 planperson"), out);
        // The notification is written in the background: polls at most 200 times at 100 ms each,
        // about 20 seconds, until it appears.
        for (int i = 0; i < 200 && !out.contains("给您分配了一个计划Person data"); i++) {
            Thread.sleep(100);
            out = session.run("list bos_message content,entitynumber");
        }
        assertTrue(out.contains("Zhang San给您分配了一个计划Person data，请跟进计划进度 entitynumber=hric_initplandetail"), out);
    }

    @Test
    void j24InitFinishChecksThePlanThenAsksToConfirm() {
        openDetail("1001");
        // Row 1 is P1-2, which is not completed, so the check refuses it. Row 0, the master,
        // passes and opens the confirmation page.
        String out = session.run("focus hric_innertreelist", "select 1", "click initfinishbtn");
        assertTrue(out.contains("[message] 选中数据不符合规则 | “Person data”状态不是已完成，不能执行“更新初始化数据状态为已完成”服务；"), out);
        out = session.run("select 0", "click initfinishbtn");
        assertTrue(out.contains("[opened] hric_initfinishopconf \"计划初始化完成确认\""), out);
        // The page receives its instruction text as the custom parameter "explain".
        assertEquals("如需继续执行计划初始化完成, 请输入文字: 继续执行计划初始化完成",
            FormHost.current().getFormShowParameter().getCustomParam("explain"));
        // Text that differs from the required phrase keeps the confirmation form open with a tip.
        out = session.run("set inputtext \"go on\"", "click btnok", "show");
        assertTrue(out.contains("[tip] 输入的文字不正确，请按说明输入。") && out.contains("[note] \"执行【初始化完成】操作")
            && out.contains("form: hric_initfinishopconf"), out);
        // The correct phrase runs the finish: one success, T1 and P1-1 marked initfinish A, and a
        // service log entry of type B naming the master plan.
        out = session.run("set inputtext 继续执行计划初始化完成", "click btnok", "show",
            "list hric_inittask number,initfinish", "list hric_initplan number,initfinish", "list hric_initservicelog operationtype,operationobj");
        assertTrue(out.contains("successpanel: visible") && out.contains("[successall] \"1\""), out);
        assertTrue(out.contains("number=T1 initfinish=A") && out.contains("number=P1-1 initfinish=A")
            && out.contains("operationtype=B operationobj=Core HR,"), out);
    }

    @Test
    void j24InitFinishOfChosenTasksFromTheDashboard() {
        // Adds a verification task V1 in status B for the same item I1, so T1 is not yet verified.
        personImportTask();
        session.run("data hric_inittask id=5011 number=V1 name=\"Org check\" belongplan=P1-1 tasktype=C taskstatus=B implitemrel=I1");
        openDetail("1001");
        // Rows 0 and 1 of the task list are tried together. The unverified "Org import" fails the
        // whole selection.
        String out = session.run("focus hric_innerlist", "select 0,1", "click initfinishbtn");
        assertTrue(out.contains("[message] 选中数据不符合规则 | “Org import”未标记验证通过，不能执行“更新初始化数据状态为已完成”服务；"), out);
        // V1 is re-seeded in status C, so the task finish proceeds. Three progress clicks drive
        // the job to 100% with two successes. The middle-table row E001 moves to status M, and the
        // log entry has type A with both task names.
        out = session.run("data hric_inittask id=5011 number=V1 name=\"Org check\" belongplan=P1-1 tasktype=C taskstatus=C implitemrel=I1",
            "click initfinishbtn", "set inputtext 继续执行任务初始化完成", "click btnok",
            "click progressbarap", "click progressbarap", "click progressbarap", "show", "list hric_inittask number,initfinish",
            "list hric_0person number,initstatus", "list hric_initservicelog operationtype,operationobj");
        assertTrue(out.contains("[opened] hric_initfinishopconf \"任务初始化完成确认\"") && out.contains("[percent] \"100%\"")
            && out.contains("[successall] \"2\"") && out.contains("number=T1 initfinish=A") && out.contains("number=T2 initfinish=A")
            && out.contains("number=E001 initstatus=M") && out.contains("operationtype=A operationobj=Org import,Person import,"), out);
        // Finishing the same tasks again is refused because the service has already run.
        out = session.run("close", "focus hric_innerlist", "select 0,1", "click initfinishbtn");
        assertTrue(out.contains("“Person import”已执行“更新初始化数据状态为已完成”服务，不能重复执行；"), out);
    }

    /** A middle-table task (T2, id 5002, one row to finish) in the completed sub-plan P1-2. */
    private void personImportTask() {
        // Builds template TP1 with middle table hric_0person and runs the generator so that table
        // exists. P1-2 is re-seeded as completed with task T2 (id 5002) on item I2. Row E001 has
        // hrictaskid=5002, which ties it to that task.
        session.run("data bos_entityobject number=hrpi_person name=Person",
            "data hric_initinducttp number=TP1 name=Persons intermediatetable=hric_0person entityobjscope=hrpi_person enable=1"
                + " treeentryentity[0].id=11 treeentryentity[0].pid=0 treeentryentity[0].entitynumber=hrpi_person"
                + " treeentryentity[0].numberalias=hrpi_person treeentryentity[1].id=12 treeentryentity[1].pid=11"
                + " treeentryentity[1].entitynumber=number treeentryentity[1].numberalias=number"
                + " treeentryentity[1].isimport=true treeentryentity[1].isfield=true",
            "task kd.hrmp.hric.bussiness.task.MidTableAutoGenerateTask",
            "data hric_implitem number=I2 name=Persons initfordatasource=A initimporttemplat=TP1",
            "data hric_initplan id=1003 number=P1-2 name=\"Person data\" structnumber=001!002 configmode=B planstatus=C layer=2 parent=P1",
            "data hric_inittask id=5002 number=T2 name=\"Person import\" belongplan=P1-2 tasktype=B taskstatus=C implitemrel=I2",
            "data hric_0person number=E001 hrictaskid=5002 initstatus=F");
    }

    @Test
    void j25ProgressPageFollowsTheMiddleTableJob() {
        personImportTask();
        // Marks the removed plan P1-3 as already finished before the master's finish runs.
        session.run("data hric_initplan id=1004 number=P1-3 name=Removed structnumber=001!003 configmode=B planstatus=E layer=2 parent=P1 initfinish=A");
        openDetail("1001");
        String out = session.run("focus hric_innertreelist", "select 0", "click initfinishbtn",
            "set inputtext 继续执行计划初始化完成", "click btnok");
        assertTrue(out.contains("[opened] hric_planortaskfinish \"计划初始化完成\""), out);
        // the page polls the job on each progress request: dispatch, then the end (99%), then the result
        out = session.run("click progressbarap", "click progressbarap", "click progressbarap", "show",
            "list hric_0person number,initstatus", "list hric_exectaskcallback status");
        assertTrue(out.contains("successpanel: visible") && out.contains("[successall] \"2\"")
            && out.contains("number=E001 initstatus=M") && out.contains("status=3"), out);
        // No text containing "error" may appear anywhere in the polled output.
        assertFalse(out.contains("error"), out);
        // the callback marked the middle-table task and, all tasks done, the plans: a second run is refused
        out = session.run("list hric_inittask number,initfinish", "close", "focus hric_innertreelist", "select 0", "click initfinishbtn");
        assertTrue(out.contains("number=T2 initfinish=A") && out.contains("“Core HR”已执行“更新初始化数据状态为已完成”服务，不能重复执行；"), out);
    }

    @Test
    void progressPageStaysOpenUntilTheJobExists() {
        // an item without import template gets no middle-table work, so the page waits for the job
        session.run("data hric_implitem number=I3 name=Posts initfordatasource=A",
            "data hric_initplan id=1003 number=P1-2 name=\"Person data\" structnumber=001!002 configmode=B planstatus=C layer=2 parent=P1",
            "data hric_inittask number=T3 name=Posts belongplan=P1-2 tasktype=B taskstatus=C implitemrel=I3");
        openDetail("1001");
        String out = session.run("focus hric_innertreelist", "select 0", "click initfinishbtn",
            "set inputtext 继续执行计划初始化完成", "click btnok", "close", "show");
        // Closing before the job exists shows a wait message and leaves the progress page open
        // with backrun disabled.
        assertTrue(out.contains("[message] 请等待后台任务生成后再点击“关闭”") && out.contains("form: hric_planortaskfinish")
            && out.contains("backrun: disabled"), out);
        // One progress click creates the job, after which close is allowed.
        out = session.run("click progressbarap", "close");
        assertTrue(out.contains("[closed] hric_planortaskfinish"), out);
    }

    @Test
    void initFinishRefusesDoneAndBlockedTasks() {
        // T1 is re-seeded with pretask T0, which sits in another plan and has not been finished,
        // so the master's finish must name T0 first.
        session.run("data hric_initplan number=P9 name=Other structnumber=009 configmode=B planstatus=B layer=1",
            "data hric_inittask id=5000 number=T0 name=\"Org rules\" belongplan=P9 tasktype=B taskstatus=C implitemrel=I1",
            "data hric_inittask id=5001 number=T1 name=\"Org import\" belongplan=P1-1 tasktype=B taskstatus=C implitemrel=I1 pretask=T0");
        openDetail("1001");
        String out = session.run("focus hric_innertreelist", "select 0", "click initfinishbtn");
        assertTrue(out.contains("选中数据不符合规则 | \"Org import\"的前置任务\"Org rules\"还未执行初始化完成，请先去执行\"Org rules\"的初始化完成；"), out);
        // Once T0 and P1 carry initfinish=A, the refusal changes to "already executed" for the
        // master.
        out = session.run("data hric_inittask id=5000 number=T0 name=\"Org rules\" belongplan=P9 tasktype=B taskstatus=C initfinish=A",
            "data hric_initplan id=1001 number=P1 name=\"Core HR\" structnumber=001 configmode=A planstatus=C layer=1 initfinish=A",
            "click initfinishbtn");
        assertTrue(out.contains("“Core HR”已执行“更新初始化数据状态为已完成”服务，不能重复执行；"), out);
    }
}
