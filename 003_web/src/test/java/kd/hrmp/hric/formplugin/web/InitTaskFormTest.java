/*
 * Drives the init task page through a ShellSession script: each test seeds records with "data"
 * lines, logs in, opens a task form as a child of the plan's inner list, clicks buttons and
 * asserts on the printed transcript. setUp gives every test the same plan P1, two users with
 * identical permission items, two implementation items and three tasks: an execution task, its
 * verification task and li's salary task. personTask adds a generated person middle table and a
 * task over it, and await polls for background middle-table work. Page ids read from the
 * transcript let a test focus the lists that open right after a page, at that id plus one or two.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The init task page (InitTaskFormPlugin with its confirm dialog InitTaskVerifyTipPlugin and the task
 * navigation of InitTaskFormUtils) and its middle-table progress part (InitTaksProgressEditPlugin), run
 * through the shell. Tasks are opened from the plan's task list, as the platform does.
 */
class InitTaskFormTest {

    /**
     * Created fresh in setUp for every test, so logins and open pages never carry over from one
     * test to the next.
     */
    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        // Both users hold the same two permission items on hric_inittask, so a refusal for li
        // comes from a leader check, not from permissions. Task 105 is the verification (type C,
        // waiting A) of 104 through pretask. 104 and 106 are processing (B) with different
        // leaders. The plan detail page is opened last because openTask opens tasks from the
        // plan's task list.
        session.run("data bos_user number=zhang name=\"Zhang San\"", "data bos_user number=li name=\"Li Si\"",
            "data perm_userperm user=zhang entity=hric_inittask permitem=4715a0df000000ac",
            "data perm_userperm user=zhang entity=hric_inittask permitem=47150e89000000ac",
            "data perm_userperm user=li entity=hric_inittask permitem=47150e89000000ac",
            "data perm_userperm user=li entity=hric_inittask permitem=4715a0df000000ac",
            "login zhang",
            "data hric_initplan id=10 number=P1 name=\"Core HR\" structnumber=001 configmode=B planstatus=B layer=1",
            "data hric_implitem id=23 number=I3 name=Jobs initfordatasource=C description=\"Enter the jobs\"",
            "data hric_implitem id=24 number=I4 name=Salaries initfordatasource=C",
            "data hric_inittask id=104 number=T3 name=\"Job task\" belongplan=P1 tasktype=B taskstatus=B taskleader=zhang implitemrel=I3 listseq=4",
            "data hric_inittask id=105 number=T3-V name=\"Job check\" belongplan=P1 tasktype=C taskstatus=A taskleader=zhang implitemrel=I3 listseq=4 pretask=104",
            "data hric_inittask id=106 number=T4 name=\"Salary task\" belongplan=P1 tasktype=B taskstatus=B taskleader=li implitemrel=I4 listseq=5",
            "open hric_initplandetail id=10");
    }

    /**
     * The person template's middle table hric_0person, generated, and task T1 (zhang's) over it with two
     * rows (the table's rows outlive a session: each test takes its own task id).
     */
    private void personTask(long taskId) {
        // Template TP1's tree is root hrpi_person, then billhead (the table head), then number (an
        // imported field). "task MidTableAutoGenerateTask" generates hric_0person from it before
        // the middle table's object and rows are written. Item I1's checkpageaddr holds a URL with
        // a ${current_env_url.} placeholder, which j44 expects resolved and suffixed with the task
        // id. Both rows start in status A and batch B1, and hrictaskid ties them to the caller's
        // task.
        session.run("data bos_entityobject number=hrpi_person name=Person",
            "data hric_initinducttp number=TP1 name=\"Person template\" intermediatetable=hric_0person entityobjscope=hrpi_person uniquestring=,number, importtemplateid=1 "
                + row(0, 1001, 0, "hrpi_person") + " " + row(1, 1002, 1001, "billhead") + " treeentryentity[1].istablehead=true "
                + row(2, 1003, 1002, "number") + " treeentryentity[2].isimport=true treeentryentity[2].isfield=true",
            "task MidTableAutoGenerateTask",
            "data bos_entityobject number=hric_0person name=\"Person middle table\"",
            "data hric_implitem id=21 number=I1 name=Persons initfordatasource=A initimporttemplat=TP1 entityobjscope=hrpi_person middletableconf=hric_0person "
                + "\"checkpageaddr={'1':{'key':'Person list','value':'{\\'pageUrl\\':\\'http://${current_env_url.}/index.html?formId=bos_list&billFormId=hrpi_person\\'}'}}\"",
            "data hric_inittask id=" + taskId + " number=T1 name=\"Person task\" belongplan=P1 tasktype=B taskstatus=B taskleader=zhang implitemrel=I1 listseq=2",
            "data hric_0person number=E001 hrictaskid=" + taskId + " initstatus=A initbatchnumber=B1",
            "data hric_0person number=E002 hrictaskid=" + taskId + " initstatus=A initbatchnumber=B1");
    }

    /**
     * Builds one tree entry as space-led key=value pairs, using the same key for the entity
     * number, alias and name. For example, row(1, 1002, 1001, "billhead") gives "
     * treeentryentity[1].id=1002 treeentryentity[1].pid=1001
     * treeentryentity[1].entitynumber=billhead ...". Because every pair starts with a space, calls
     * can be concatenated without a separator.
     */
    private static String row(int row, int id, int pid, String key) {
        String prefix = " treeentryentity[" + row + "].";
        return prefix + "id=" + id + prefix + "pid=" + pid + prefix + "entitynumber=" + key + prefix + "numberalias=" + key
            + prefix + "entityname=" + key;
    }

    private String openTask(long id) {
        // Refocuses the task form after opening, because the progress part opens after it and
        // takes the focus. The returned text includes the output of "show".
        return session.run("open hric_inittaskform id=" + id + " parentPageId=hric_innerlist", "focus hric_inittaskform", "show");
    }

    /** Focuses the middle-table list, which the progress part opens right after itself. */
    private void focusMiddleList() {
        // The progress part prints "page hric_moretagfortask-<n>", and the middle list opens next
        // as page n+1. For example, page 7 means hric_innerlist-8. The assertion fails the test if
        // no such page was printed.
        Matcher page = Pattern.compile("page hric_moretagfortask-(\\d+)").matcher(session.run("focus hric_moretagfortask", "show"));
        assertTrue(page.find());
        session.run("focus hric_innerlist-" + (Long.parseLong(page.group(1)) + 1));
    }

    @Test
    void j43PageShowsTheCardAndTheButtonsOfStatusAndLeader() {
        // Zhang leads this processing task, so finish is shown. Withdraw is hidden until the task
        // is completed, and guide is hidden until the item has an attachment (j44 adds one).
        personTask(101);
        String out = openTask(101);
        assertTrue(out.contains("[opened] hric_moretagfortask") && out.contains("[taskname] \"Person task\"")
            && out.contains("[mediatetblsummar] \"Middle table\"") && out.contains("[taskstatus] \"Processing\"")
            && out.contains("finish: visible") && out.contains("withdraw: hidden") && out.contains("guide: hidden"), out);
        // Li is not the leader of 104: the page still names zhang as task person, but finish and
        // refresh are disabled.
        out = session.run("close", "login li") + openTask(104);
        assertTrue(out.contains("[taskperson] \"Zhang San\"") && out.contains("finish: visible, disabled")
            && out.contains("refresh: disabled"), out);
        // the pre-task list of a verification task holds its execution task
        Matcher page = Pattern.compile("page hric_inittaskform-(\\d+)").matcher(session.run("close") + openTask(105));
        assertTrue(page.find());
        out = session.run("focus hric_innerlist-" + (Long.parseLong(page.group(1)) + 1), "show");
        assertTrue(out.contains("number=T3 name=Job task") && out.contains("(1 rows)"), out);
    }

    @Test
    void j44LinksCarryTheInitBatchGuideAndNavigation() {
        personTask(101);
        openTask(101);
        // The check link of I1 opens with the placeholder replaced by the local server address and
        // with initbatch set to the task id, 101.
        String out = session.run("click checkiconap1");
        assertTrue(out.contains("[open url] http://localhost:8080/ierp//index.html?formId=bos_list&billFormId=hrpi_person&initbatch=101"), out);
        // The attachment is keyed by relentity 21, which is item I1's id. Reopening the task
        // reloads the page, so guide becomes visible.
        out = session.run("close", "data hric_attachmentdata relentity=21 name=guide.docx") + openTask(101) + session.run("click guide");
        assertTrue(out.contains("guide: visible") && out.contains("[opened] hric_taskopguide"), out);
        // the order: sequence, then type (execution before verification); plan tasks and sub-tasks are left out
        session.run("data hric_inittask id=99 number=T0 name=Plan belongplan=P1 tasktype=A taskstatus=B listseq=1",
            "data hric_inittask id=108 number=T3-1 name=Sub belongplan=P1 tasktype=B taskstatus=B listseq=1 parent=T3");
        // Starting on T1 (listseq 2), first and previous both give the first-task tip. Next opens
        // Job task (seq 4, type B), next opens Job check (seq 4, type C), last opens Salary task
        // (seq 5), and next gives the last-task tip. Each focus moves to the task form that was
        // just opened.
        out = session.run("focus hric_inittaskform", "click first", "focus hric_inittaskform", "click previous",
            "click next", "focus hric_inittaskform", "click next", "focus hric_inittaskform", "click last",
            "focus hric_inittaskform", "click next");
        assertTrue(out.contains("> click first\n  [tip] 已经是第一个任务了\n> focus hric_inittaskform\n> click previous\n  [tip] 已经是第一个任务了")
            && out.contains("[opened] hric_inittaskform \"Job task\"") && out.contains("[opened] hric_inittaskform \"Job check\"")
            && out.contains("[opened] hric_inittaskform \"Salary task\"") && out.contains("[tip] 已经是最后一个任务了")
            && !out.contains("\"Plan\"") && !out.contains("\"Sub\""), out);
    }

    @Test
    void j45FinishChecksLeaderAndStatusThenCompletesAndOpensTheNext() {
        openTask(104);
        // The page was opened by zhang, but the click runs as li and is refused by the leader
        // check. Only zhang's click reaches the confirm dialog.
        String out = session.run("login li", "click finish", "login zhang", "click finish", "focus hric_verifytip", "show");
        assertTrue(out.contains("[message] 非当前任务负责人, 不能进行此操作")
            && out.contains("[messagelabel] \"确定将任务标记成已完成吗？标记成已完成后将不可再对任务进行操作。\""), out);
        // With executenext set, confirming opens the following task (Job check). T3 becomes
        // completed (C) and its waiting verification task moves to processing (B). Item I3's
        // isinitlog turns B, and a log row records item 23 and user zhang.
        out = session.run("set executenext true", "click btnok", "list hric_inittask number,taskstatus",
            "list hric_implitem number,isinitlog", "list hric_initimpllog initimplid,userfield");
        assertTrue(out.contains("[opened] hric_inittaskform \"Job check\"") && out.contains("number=T3 taskstatus=C")
            && out.contains("number=T3-V taskstatus=B") && out.contains("number=I3 isinitlog=B")
            && out.contains("initimplid=23 userfield=zhang"), out);
        // A completed task swaps the buttons: withdraw is shown and finish is hidden.
        out = session.run("focus hric_inittaskform", "close") + openTask(104);
        assertTrue(out.contains("[taskstatus] \"Completed\"") && out.contains("withdraw: visible") && out.contains("finish: hidden"), out);
    }

    /** Lists until the text shows: the middle-table work and its callback run in the background. */
    private String await(String list, String text) throws InterruptedException {
        String out = session.run(list);
        // Polls at most 200 times at 100 ms, about 20 s. It returns the last output even if the
        // text never appears, leaving the verdict to the caller's assertion.
        for (int i = 0; i < 200 && !out.contains(text); i++) {
            Thread.sleep(100);
            out = session.run(list);
        }
        return out;
    }

    /** A middle-table task's finish verifies its synchronised rows; the callback completes it. */
    @Test
    void j45FinishingAMiddleTableTaskCompletesItAfterItsRows() throws InterruptedException {
        personTask(145);
        openTask(145);
        // E145 is added in synced status F for task 145. The confirm already opens the next task
        // (Job task, seq 4, after T1's seq 2), while T1 itself is completed later by the
        // background callback.
        String out = session.run("data hric_0person number=E145 hrictaskid=145 initstatus=F", "click finish",
            "focus hric_verifytip", "set executenext true", "click btnok");
        assertTrue(out.contains("[opened] hric_inittaskform \"Job task\""), out);
        out = await("list hric_inittask number,taskstatus", "number=T1 taskstatus=C")
            + session.run("list hric_0person number,initstatus", "list hric_implitem number,isinitlog");
        // The callback moves the synced row from F to K and marks item I1 as logged (B).
        assertTrue(out.contains("number=T1 taskstatus=C") && out.contains("number=E145 initstatus=K")
            && out.contains("number=I1 isinitlog=B"), out);
    }

    @Test
    void j45FinishingACompletedTaskIsRefused() {
        openTask(104);
        // The first finish and OK complete 104. The second finish is refused, and the message
        // names the status as Completed.
        String out = session.run("click finish", "focus hric_verifytip", "click btnok", "focus hric_inittaskform", "click finish");
        assertTrue(out.contains("[message] 当前任务是Completed, 不能进行此操作"), out);
    }

    @Test
    void j46NoPassReopensThePreTaskPassCompletes() {
        // Task 104 is completed with initfinish=A, which blocks "no pass" on its verification
        // task. The refusal message names Job task.
        session.run("data hric_inittask id=104 number=T3 name=\"Job task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I3 listseq=4 initfinish=A",
            "data hric_inittask id=105 number=T3-V name=\"Job check\" belongplan=P1 tasktype=C taskstatus=B taskleader=zhang implitemrel=I3 listseq=4 pretask=104");
        openTask(105);
        String out = session.run("click nopass");
        assertTrue(out.contains("[message] Job task任务已调用“更新初始化数据状态为已完成”服务，不能标记不通过"), out);
        // Writing id 104 again without initfinish replaces the flag, so "no pass" is allowed on
        // the next try.
        session.run("close", "data hric_inittask id=104 number=T3 name=\"Job task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I3 listseq=4");
        openTask(105);
        // No pass sends the pre-task back to processing (B) and the check to waiting (A). A log
        // row stores the result and the remark, and an async task carries the notice to the
        // pre-task's leader.
        out = session.run("click nopass", "focus hric_verifytip", "set remake \"Two jobs missing\"", "click btnok",
            "list hric_inittask number,taskstatus", "list hric_verifytasklog verifyresult,remake", "list hric_asynctask params");
        assertTrue(out.contains("number=T3 taskstatus=B") && out.contains("number=T3-V taskstatus=A")
            && out.contains("verifyresult=不通过 remake=Two jobs missing")
            && out.contains("您负责的Job task因数据验证不通过，状态已更新为处理中，请前去处理"), out);
        // Restores completed 104 and processing 105, so the pass path starts from the same state.
        session.run("close", "data hric_inittask id=104 number=T3 name=\"Job task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I3 listseq=4",
            "data hric_inittask id=105 number=T3-V name=\"Job check\" belongplan=P1 tasktype=C taskstatus=B taskleader=zhang implitemrel=I3 listseq=4 pretask=104");
        openTask(105);
        out = session.run("click pass", "focus hric_verifytip", "set remake Fine", "click btnok",
            "list hric_inittask number,taskstatus", "list hric_verifytasklog verifyresult,remake");
        assertTrue(out.contains("number=T3-V taskstatus=C") && out.contains("verifyresult=通过 remake=Fine"), out);
        // the task page's log list (opened after its pre-task list) holds its own logs, not another task's
        Matcher page = Pattern.compile("page hric_inittaskform-(\\d+)").matcher(session.run("close",
            "data hric_verifytasklog verifytaskid=106 verifyresult=不通过 remake=\"Salary of May missing\"") + openTask(105));
        assertTrue(page.find());
        out = session.run("focus hric_innerlist-" + (Long.parseLong(page.group(1)) + 2), "show");
        assertTrue(out.contains("\"Verification log\"") && out.contains("remake=Two jobs missing") && out.contains("remake=Fine")
            && !out.contains("Salary of May missing"), out);
    }

    @Test
    void j46PassOverAMiddleTableCompletesTheCheckAfterTheRows() throws InterruptedException {
        personTask(146);
        // The execution task T1 is completed with one synced row (F), and its check T1-V is
        // processing. Passing the check completes T1-V only after the background row work.
        session.run("data hric_inittask id=146 number=T1 name=\"Person task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I1",
            "data hric_inittask id=147 number=T1-V name=\"Person check\" belongplan=P1 tasktype=C taskstatus=B taskleader=zhang implitemrel=I1 pretask=146",
            "data hric_0person number=E146 hrictaskid=146 initstatus=F");
        openTask(147);
        session.run("click pass", "focus hric_verifytip", "set remake Fine", "click btnok");
        String out = await("list hric_inittask number,taskstatus", "number=T1-V taskstatus=C")
            + session.run("list hric_0person number,initstatus", "list hric_verifytasklog verifyresult,remake");
        assertTrue(out.contains("number=E146 initstatus=K") && out.contains("verifyresult=通过 remake=Fine"), out);
    }

    @Test
    void j47WithdrawOfAMiddleTableTaskReopensItAfterItsRows() throws InterruptedException {
        personTask(151);
        // Withdrawing completed T1 with a row in status K turns the row back to F and the task
        // back to processing, both after the background work.
        session.run("data hric_inittask id=151 number=T1 name=\"Person task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I1",
            "data hric_0person number=E151 hrictaskid=151 initstatus=K");
        openTask(151);
        session.run("click withdraw", "focus hric_verifytip", "click btnok");
        String out = await("list hric_inittask number,taskstatus", "number=T1 taskstatus=B") + session.run("list hric_0person number,initstatus");
        assertTrue(out.contains("number=T1 taskstatus=B") && out.contains("number=E151 initstatus=F"), out);
    }

    @Test
    void j47WithdrawReopensUnlessALaterTaskIsDone() {
        // T4 is completed and depends on T3 through pretask. That blocks the withdraw: a
        // hric_operationconfirm page lists the dependant, and T3 stays completed.
        session.run("data hric_inittask id=104 number=T3 name=\"Job task\" belongplan=P1 tasktype=B taskstatus=C taskleader=zhang implitemrel=I3 listseq=4",
            "data hric_inittask id=106 number=T4 name=\"Salary task\" belongplan=P1 tasktype=B taskstatus=C taskleader=li implitemrel=I4 listseq=5 pretask=104");
        openTask(104);
        String out = session.run("click withdraw", "focus hric_verifytip", "show", "click btnok", "list hric_inittask number,taskstatus");
        assertTrue(out.contains("确定将任务撤回吗？撤回成功后当前任务回到处理中状态，依赖当前任务的任务则回到等待中状态。")
            && out.contains("[opened] hric_operationconfirm") && out.contains("number=T3 taskstatus=C"), out);
        // The list shows the dependent task with plan, leader and status names, and btnclose
        // closes the page.
        out = session.run("focus hric_operationconfirm", "show", "click btnclose");
        assertTrue(out.contains("taskname=Salary task belongplan=Core HR taskleader=Li Si taskstatus=Completed")
            && out.contains("[closed] hric_operationconfirm"), out);
        // Once T4 is back to processing, the withdraw succeeds. T3 returns to B, the dependant to
        // waiting (A), and li is notified.
        session.run("data hric_inittask id=106 number=T4 name=\"Salary task\" belongplan=P1 tasktype=B taskstatus=B taskleader=li implitemrel=I4 listseq=5 pretask=104");
        out = session.run("focus hric_inittaskform", "click withdraw", "focus hric_verifytip", "click btnok",
            "list hric_inittask number,taskstatus", "list hric_asynctask params");
        assertTrue(out.contains("number=T3 taskstatus=B") && out.contains("number=T4 taskstatus=A")
            && out.contains("您负责的Salary task状态已更新为等待中"), out);
    }

    @Test
    void j48j49ProgressOfAnInitCheckAndItsTransactions() {
        personTask(148);
        openTask(148);
        focusMiddleList();
        // Selecting both of the task's rows and running initvalidate on the middle list starts a
        // progress bar. The bar shows the button caption, a total of 2 and a running state.
        session.run("select 0,1", "do initvalidate");
        String out = session.run("focus hric_moretagfortask", "show");
        assertTrue(out.contains("[currbtn] \"初始化校验\"") && out.contains("[totalnum] \"2\"")
            && out.contains("(running)") && out.contains("progressbar: visible"), out);
        // Clicking the bar opens the result page at 100% with 2 rows done. transdetail lists the
        // run's root record "148-initvalidate" (pid 0).
        out = session.run("click progressbarap", "focus hric_moretagfortask", "show", "do transdetail", "show");
        assertTrue(out.contains("[opened] hric_middletips") && out.contains("[percent] \"100%\"")
            && out.contains("[currnum] \"2\"") && out.contains("number=148-initvalidate pid=0")
            && out.contains("(2 rows)"), out);
    }

    @Test
    void j48j49FailedIntegrationEndsTheBarAndOpensItsLog() {
        personTask(149);
        // A failed data-copy execution EX1 is linked to task 149 by dinumber. Opening the task
        // resumes the source-integration bar. transdetail opens the execution log, and clicking
        // the bar reports the failure and removes the link record, hence "(0 hric_diexectask)".
        session.run("data isc_data_copy_execution number=EX1 state=F",
            "data hric_diexectask inittask=149 dinumber=EX1 ditype=isc_data_copy_trigger");
        openTask(149);
        String out = session.run("focus hric_moretagfortask", "show", "do transdetail", "focus hric_moretagfortask",
            "click progressbarap", "list hric_diexectask");
        assertTrue(out.contains("[currbtn] \"源系统集成\"") && out.contains("[transdetail] \"执行日志\"")
            && out.contains("[opened] isc_data_copy_execution \"启动方案执行日志\"")
            && out.contains("[message] 源系统集成失败 | “启动方案”执行失败，请点击“执行日志”查看详情。")
            && out.contains("(0 hric_diexectask)"), out);
    }

    @Test
    void j49TheServiceFlowMonitorOpensOnTheRunOfTheFlow() {
        personTask(150);
        // For a service flow, dinumber holds the process instance id (401), not a number. The
        // instance points to flow 302, whose diagram the flow editor opens.
        session.run("data isc_service_flow_r id=302 number=SF1 name=\"Person flow\" version=1 define_json_tag=[{'diagram':{}}]",
            "data isc_sf_proc_inst id=401 flow=302 state=Complete context_tag={'properties':[{'key':'acts','value':[]}]}",
            "data hric_diexectask inittask=150 dinumber=401 ditype=isc_service_flow");
        openTask(150);
        String out = session.run("focus hric_moretagfortask", "do transdetail");
        assertTrue(out.contains("[opened] isc_service_flow_editor"), out);
    }

    @Test
    void j50MissingMiddleTableIsGeneratedOnClick() {
        // TP2 has a field tree, while TP3 names its own middle table as the object and has no
        // tree. No generation task is run here, so both tables are generated on the first click
        // and only TP2's can succeed.
        session.run("data bos_entityobject number=hr_contract name=Contract",
            "data bos_entityobject number=hric_0contract name=\"Contract middle table\"",
            "data hric_initinducttp number=TP2 name=\"Contract template\" intermediatetable=hric_0contract entityobjscope=hr_contract importtemplateid=2 "
                + row(0, 2001, 0, "hr_contract") + row(1, 2002, 2001, "billhead") + " treeentryentity[1].istablehead=true"
                + row(2, 2003, 2002, "number") + " treeentryentity[2].isimport=true treeentryentity[2].isfield=true",
            "data bos_entityobject number=hric_0none name=\"No middle table\"",
            "data hric_initinducttp number=TP3 name=\"Broken template\" intermediatetable=hric_0none entityobjscope=hric_0none importtemplateid=3",
            "data hric_implitem number=I5 name=Contracts initfordatasource=A initimporttemplat=TP2 entityobjscope=hr_contract middletableconf=hric_0contract",
            "data hric_implitem number=I6 name=Broken initfordatasource=A initimporttemplat=TP3 middletableconf=hric_0none",
            "data hric_inittask id=107 number=T5 name=Contracts belongplan=P1 tasktype=B taskstatus=B taskleader=zhang implitemrel=I5",
            "data hric_inittask id=109 number=T6 name=Broken belongplan=P1 tasktype=B taskstatus=B taskleader=zhang implitemrel=I6");
        openTask(109);
        // The failed generation keeps the list container hidden and reports the error.
        String out = session.run("focus hric_moretagfortask", "show", "click quickhandlelabel");
        assertTrue(out.contains("listcontainer: hidden") && out.contains("[error] 缓存表生成失败,请稍后重试或联系管理员"), out);
        // Closes the progress part and task 109's form, so task 107 opens on fresh pages.
        session.run("close", "focus hric_inittaskform", "close");
        openTask(107);
        // The opened list's caption joins the item's object name and the middle table number.
        out = session.run("focus hric_moretagfortask", "click quickhandlelabel", "focus hric_moretagfortask", "show");
        assertTrue(out.contains("[opened] hric_innerlist \"Contracthric_0contract\"") && out.contains("listcontainer: visible"), out);
    }
}
