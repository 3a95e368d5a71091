/*
 * Drives the plan form hric_initplan and its operations (save, prestartup, save as template)
 * through ShellSession, checking both printed output and the records afterwards. setUp logs in
 * admin user zhang and adds a code rule that numbers new plans JH001, JH002 and so on. It seeds
 * items whose front items form chains: I2 needs I1 and I3, and I3 needs I4. It also seeds master
 * plan P1 (mode A, sub-areas S1 and S2) with sub-plans P1-1 and P1-2 (mode B, owner li). The setup
 * output is kept so id() can read saved record ids from it. Background messages are awaited by
 * polling through awaitMessage.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The plan form hric_initplan (InitPlanEditPlugin) with its operations: save (InitPlanSaveOpValidator),
 * prestartup and startup (InitPlanFrontImplHandle, InitPlanStartUpOpValidator, InitPlanStartUpOpPlugin),
 * and the plan detail's "save as template" (InitPlanOpValidator), run through the shell.
 */
class InitPlanEditPluginTest {

    private ShellSession session;

    /**
     * Holds the text printed by setUp, which includes a "saved hric_initplan id=" line after each
     * plan insert.
     */
    private String setupOutput;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        setupOutput = session.run("data bos_user number=zhang name=\"Zhang San\" isadmin=true phone=139",
            "data bos_user number=li name=\"Li Si\"",
            "login zhang",
            "data bos_coderule bizobject=hric_initplan prefix=JH length=3 addview=true modifiable=true",
            "data hric_bizarea number=G1 name=\"Core HR\"",
            "data hric_bizsubarea number=S1 name=Org group=G1",
            "data hric_bizsubarea number=S2 name=Person group=G1",
            "data hric_implitem number=I4 name=Outside group=G1 bizsubarea=S2 listseq=4",
            "data hric_implitem number=I1 name=\"Org units\" group=G1 bizsubarea=S1 listseq=1",
            "data hric_implitem number=I3 name=Persons group=G1 bizsubarea=S2 listseq=3 mulfrontimpl=I4",
            "data hric_implitem number=I2 name=Positions group=G1 bizsubarea=S1 listseq=2 mulfrontimpl=I1,I3",
            plan("P1", "Core HR plan", "001", "A", null, "S1,S2", "zhang"),
            plan("P1-1", "Org init", "001!001", "B", "P1", "S1", "li"),
            plan("P1-2", "Person init", "001!002", "B", "P1", "S2", "li"));
    }

    private static String plan(String number, String name, String struct, String mode, String parent, String areas,
        String person) {
        // A null parent makes a layer-1 master; otherwise the plan is layer 2 under the parent.
        // Every plan starts in status A in group G1, and tests change this by editing the returned
        // string.
        return "data hric_initplan number=" + number + " name=\"" + name + "\" structnumber=" + struct
            + " configmode=" + mode + " planstatus=A group=G1 bizsubarea=" + areas + " planperson=" + person
            + (parent == null ? " layer=1" : " layer=2 parent=" + parent) + " createtime=\"2024-01-01 10:00:00\"";
    }

    @Test
    void j13OpenCopyRedirectLayerAndLock() {
        // The second open of P1 finds it locked by the first, so it shows an error and disables
        // save and prestartup.
        String out = session.run("open hric_initplan P1", "show", "open hric_initplan P1", "show");
        assertTrue(out.contains("0 id=" + id("P1-1") + " seq=1 entrynumber=P1-1 entryname=Org init"), out);
        assertTrue(out.contains("[error] 数据正在被其他用户修改，请稍后再试。"), out);
        assertTrue(out.contains("bar_save: disabled") && out.contains("prestartup: disabled"), out);

        // Copying the master from the tree list starts a new plan. The code rule numbers it JH001
        // and its copied sub-plan JH002, whose name is built from the sub-area name Org.
        out = session.run("open hric_plantreelist", "select treeentryentity 0", "click bar_copy", "show");
        assertTrue(out.contains("status ADDNEW") && out.contains("number = JH001"), out);
        assertTrue(out.contains("entrynumber=JH002 entryname=Org初始化 entrygroup=[G1] entrybizsubarea=[S1]"), out);

        out = session.run("open hric_initplan id=" + id("P1-2"), "show");
        assertTrue(out.contains("number = P1-2") && out.contains("status EDIT"), "opened for editing: " + out);

        session.run(plan("P5", "Deep plan", "009", "A", null, "S1", "zhang").replace("layer=1", "layer=5"));
        out = session.run("open hric_initplan P5", "show");
        // A layer-5 plan gets configmode forced to B and locked, and rows for S1's items I1 and I2
        // are generated.
        assertTrue(out.contains("configmode = B") && out.contains("locked cells: [configmode[0]]"), out);
        assertTrue(out.contains("implitem=I1") && out.contains("implitem=I2"), "items generated: " + out);
    }

    @Test
    void j14ConfigModeSwitchAndDateChecks() {
        // Setting a start date after the end date clears it with an error. Switching to mode B and
        // confirming empties the sub-plan rows and fills one item row for each of I1..I4 (4 rows).
        String out = session.run("open hric_initplan P1", "set enddate 2024-01-31", "set startdate 2024-02-01",
            "set configmode B", "confirm yes", "show");
        assertTrue(out.contains("[error] 开始日期不能大于结束日期"), out);
        assertFalse(out.contains("startdate = "), "the start date is cleared: " + out);
        assertTrue(out.contains("切换配置方式，会将已配置的数据清空，确定切换吗？"), out);
        assertTrue(out.contains("entryentity: 0 row(s)") && out.contains("itementryentity: 4 row(s)"), out);

        // Declining the switch keeps mode A and both sub-plan rows.
        out = session.run("close", "open hric_initplan P1", "set configmode C", "confirm no", "show");
        assertTrue(out.contains("configmode = A") && out.contains("entryentity: 2 row(s)"), "kept: " + out);
        // plug-ins are made per request: each later change on the same form is handled again
        out = session.run("set configmode B", "confirm no", "set bizsubarea S1", "set bizsubarea S2", "show");
        // With the switch declined again, choosing S1 and then S2 leaves one sub-plan row, for S2.
        assertTrue(out.contains("切换配置方式，会将已配置的数据清空，确定切换吗？") && out.contains("entryentity: 1 row(s)")
            && out.contains("entrybizsubarea=[S2]"), out);

        // I5 belongs to industry IND2, so filtering P1-1 by IND1 leaves S1's two items and leaves
        // out I5.
        session.run("data bd_industrytype number=IND1 name=Retail", "data bd_industrytype number=IND2 name=Bank",
            "data hric_implitem number=I5 name=\"Bank items\" group=G1 bizsubarea=S1 listseq=5 industrytype=IND2");
        out = session.run("close", "open hric_initplan P1-1", "set industrytype IND1", "show");
        assertTrue(out.contains("itementryentity: 2 row(s)") && !out.contains("implitem=I5"), "by industry: " + out);
    }

    @Test
    void j15AddSubPlanRows() {
        // Without a sub-area the row cannot be added.
        String out = session.run("open hric_initplan", "click addentry");
        assertTrue(out.contains("[tip] 请填写单据头信息：业务子领域"), out);
        session.run("set group G1", "set bizsubarea S1", "set configmode A");
        // Setting the header already leaves one row, so the 19 loop clicks reach 20. The next
        // click is refused, and the last row is numbered JH020.
        for (int i = 1; i < 20; i++) {
            session.run("click addentry");
        }
        out = session.run("click addentry", "show");
        assertTrue(out.contains("[tip] 子计划最大支持拆分20个，当前已达最大值，不可继续拆分！"), out);
        assertTrue(out.contains("entryentity: 20 row(s)") && out.contains("entrynumber=JH020"), out);
    }

    @Test
    void j16SaveChecksNumbersNamesAndStatus() {
        // The first save fails on the missing number.
        String out = session.run("open hric_initplan", "set name \"New plan\"", "click bar_save");
        assertTrue(out.contains("[operation failed] 请填写“Number”。"), out);
        // P1 is taken, and a sub-plan named like the plan ("New plan") clashes as well.
        out = session.run("set number P1", "set group G1",
            "set bizsubarea S1,S2", "set configmode A", "set entryname \"New plan\" 0", "click bar_save");
        assertTrue(out.contains("[operation failed] 计划编号P1已存在，请修改！"), out);
        assertTrue(out.contains("子计划名称New plan已存在，请修改！"), out);
        // the sub-plan rows are the child plans: made, renamed, removed
        out = session.run("set number P8", "set entryname Org8 0", "click bar_save", "set entryname Renamed 1",
            "select entryentity 0", "click delentry", "click bar_save", "list hric_initplan number,name,parent,layer");
        assertTrue(out.contains("number=P8 name=New plan layer=1") && !out.contains("name=Org8"), out);
        assertTrue(out.contains("number=JH002 name=Renamed parent=P8 layer=2"), out);

        // A new plan may not reuse an existing master's name.
        out = session.run("close", "open hric_initplan", "set number P9", "set name \"Core HR plan\"", "click bar_save");
        assertTrue(out.contains("计划名称Core HR plan已存在,请修改！"), out);
        out = session.run("set name \"Payroll plan\"", "set configmode B", "set group G1", "set bizsubarea S1",
            "click bar_save", "list hric_initplan number");
        assertTrue(out.contains("[success] Save succeeded") && out.contains("number=P9"), out);

        // P7 is seeded as already started (status B), so save is refused.
        session.run("close", plan("P7", "Started", "007", "B", null, "S1", "zhang").replace("planstatus=A", "planstatus=B"));
        out = session.run("open hric_initplan P7", "click bar_save");
        assertTrue(out.contains("[tip] 当前计划已经启动，不能进行此操作"), out);
    }

    @Test
    void j17StartUpSplitPlan() {
        // P2 covers S1 and S2 but has a sub-plan for S1 only, so start-up fails for the Person
        // sub-area.
        session.run(plan("P2", "Half plan", "002", "A", null, "S1,S2", "zhang"),
            plan("P2-1", "Half org", "002!001", "B", "P2", "S1", "li"));
        String out = session.run("open hric_initplan P2", "click prestartup");
        assertTrue(out.contains("[operation failed] 业务子领域”Person“没有配置子计划，不能启动。"), out);

        // Starting P1 creates one configuration task for each sub-plan, led by that sub-plan's
        // owner li. P1 moves to status B while the sub-plans stay in A, and the form turns
        // read-only.
        out = session.run("close", "open hric_initplan P1", "click prestartup", "show",
            "list hric_inittask number,name,tasktype,taskstatus,taskleader", "list hric_initplan number,planstatus");
        assertTrue(out.contains("status VIEW") && out.contains("bar_save: hidden"), out);
        assertTrue(out.contains("number=P1-1 name=Org init计划配置 tasktype=A taskstatus=B taskleader=li"), out);
        assertTrue(out.contains("number=P1 planstatus=B") && out.contains("number=P1-2 planstatus=A"), out);
        awaitMessage("Zhang San给您分配了一个计划配置任务Person init计划配置");
        // After start-up the buttons are hidden, so a second click is refused.
        out = session.run("click prestartup");
        assertTrue(out.contains("bar_save is hidden") || out.contains("prestartup is hidden"), out);
        // A plan started straight from a new form is saved first. Its task belongs to the
        // JH-numbered sub-plan.
        out = session.run("close", "open hric_initplan", "set number P8", "set name Split", "set group G1",
            "set bizsubarea S2", "set configmode A", "set planperson zhang", "set entryplanperson li 0",
            "click prestartup", "list hric_inittask name,belongplan");
        assertTrue(out.contains("name=Person初始化计划配置 belongplan=JH"), out);
    }

    @Test
    void j17StartUpItemPlan() {
        // With both item rows skipped, start-up refuses.
        String out = session.run("open hric_initplan P1-1", "set bizsubarea S1", "set isskip true 0",
            "set isskip true 1", "click prestartup");
        assertTrue(out.contains("[tip] 所有配置实施项都是跳过状态，不能启动。"), out);

        // Un-skipping gives two problems: a confirm that I2's front item I3 is not configured in
        // this plan, and a missing executor for Org units.
        out = session.run("set isskip false 0", "set isskip false 1", "click prestartup", "confirm yes");
        assertTrue(out.contains("以下实施项的前置实施项未在总计划中配置，是否继续启动？ | “Positions”的前置实施项“Persons”未配置；"), out);
        assertTrue(out.contains("”Org units“执行负责人为空，请填写。"), out);

        // Declining the confirm must create no tasks.
        out = session.run("set executeperson li 0", "set executeperson zhang 1", "click prestartup", "confirm no",
            "list hric_inittask number");
        assertTrue(out.contains("(0 hric_inittask)"), "no start without the confirmation: " + out);
        // Confirming creates tasks numbered from P1-1 with suffix Z0001, Z0002. Org units starts
        // in status B, while Positions waits in status A.
        out = session.run("click prestartup", "confirm yes", "show",
            "list hric_inittask number,name,tasktype,taskstatus,taskleader,implitemrel,pretask");
        assertTrue(out.contains("planstatus = B") && out.contains("status VIEW"), out);
        assertTrue(out.contains("number=P1-1-Z0001 name=Org units执行 tasktype=B taskstatus=B taskleader=li implitemrel=I1"), out);
        // Positions waits for Org units (same plan) and for Persons, a placeholder of the master plan
        assertTrue(out.contains("number=P1-1-Z0002 name=Positions执行 tasktype=B taskstatus=A taskleader=zhang"), out);
        assertTrue(out.contains("name=Persons（待生成） taskstatus=Z implitemrel=I3"), out);
        awaitMessage("Li Si给您分配了一个实施项执行任务Positions执行");
    }

    @Test
    void j18DeployIntegrationOpensTheMenu() {
        String out = session.run("open hric_initplan P1", "click deployintegration");
        assertTrue(out.contains("[opened] isc_deployintegration"), out);
    }

    @Test
    void j20SaveAsTemplateFromPlanDetail() {
        // Starting P1 leaves its sub-plans unconfigured, so save as template from its detail is
        // refused.
        session.run("data hric_ptplbase number=T1 name=\"Core template\"",
            "open hric_initplan P1", "click prestartup", "close");
        String out = session.run("open hric_plantreelist", "link name 0", "focus hric_initplandetail",
            "click toplantemplate");
        assertTrue(out.contains("当前总计划还未配置完成还不能保存为模板"), out);

        // P3 is already started and has a later create time, which makes it row 0 of the tree list
        // for the following link.
        session.run(plan("P3", "Done plan", "003", "B", null, "S1", "zhang").replace("2024-01-01", "2024-02-01")
            .replace("planstatus=A", "planstatus=B"));
        // The first save with empty fields reports both missing fields. The second, with T1 and
        // "Core template", reports that both already exist.
        out = session.run("close", "close", "open hric_plantreelist", "link name 0", "focus hric_initplandetail",
            "click toplantemplate", "do save_donothing", "set number T1", "set name \"Core template\"", "do save_donothing");
        assertTrue(out.contains("[opened] hric_ptplbase_to \"保存为模板\" (Modal)"), out);
        assertTrue(out.contains("[operation failed] 请填写“Template number”。\n请填写“Template name”。"), out);
        assertTrue(out.contains("[operation failed] 编码已存在，请修改\n名称已存在，请修改"), out);
        // T2 with a new name saves, closes the modal, and copies P3 into the template as a layer-1
        // plan.
        out = session.run("set number T2", "set name Other", "do save_donothing", "list hric_ptplbase number",
            "list hric_ptplplan planname,layer");
        assertTrue(out.contains("[closed] hric_ptplbase_to") && out.contains("number=T2"), out);
        assertTrue(out.contains("planname=Done plan layer=1"), out);
    }

    /** The start-up sends its messages through a background job: waits for one to be recorded. */
    private void awaitMessage(String content) {
        // Polls at most 200 times at 100 ms each, about 20 seconds, then asserts so a missing
        // message fails with the last listing.
        String out = "";
        for (int i = 0; i < 200 && !out.contains("content=" + content); i++) {
            sleep();
            out = session.run("list bos_message content");
        }
        assertTrue(out.contains("content=" + content), out);
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared; the polling loop
            // then simply continues.
            Thread.currentThread().interrupt();
        }
    }

    private String id(String number) {
        // Finds the echoed data command for this exact number, quoted so "-" and other characters
        // match literally. It then reads the id on the next line's "saved hric_initplan id=". A
        // missing match fails the test with the full setup output.
        Matcher matcher = Pattern.compile("> data hric_initplan number=" + Pattern.quote(number)
            + " .*\\R(?:saved hric_initplan id=)(\\d+)").matcher(setupOutput);
        assertTrue(matcher.find(), setupOutput);
        return matcher.group(1);
    }
}
