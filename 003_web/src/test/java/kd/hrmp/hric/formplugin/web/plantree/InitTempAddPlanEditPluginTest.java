/*
 * Exercises the form that turns a plan template into an editable plan tree, through a
 * ShellSession. The fixture logs in as admin and loads two business sub-areas and five
 * implementation items chained by predecessors (I2 after I1, I3 after I2, I5 disabled). It also
 * loads template 1001, made of a master plan and two sub-plans. Each test opens the form on a
 * template id, drives tree selection, entry rows, dialogs and operations, and reads the shell
 * output. assignOwners fills in the owners that startup needs, and messages polls for the
 * notifications sent in the background.
 */
package kd.hrmp.hric.formplugin.web.plantree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * A plan made from a plan template (hric_inittempaddplan, InitTempAddPlanEditPlugin), run through the
 * shell as a user works with it. Template 1001: master "Core HR plan" with the sub-plans "Org plan"
 * (items I1 mandatory, I2 after I1) and "Person plan" (I3 after I2).
 */
class InitTempAddPlanEditPluginTest {

    /**
     * Turns on the cooperative flag in public parameter XZ0001. Only the owner-assignment test and
     * the skipped-items startup test load it.
     */
    private static final String COOPERATIVE =
        "data hric_publicparameter number=XZ0001 parameterjson={XZ0001:{iscooperative:true}}";

    private ShellSession session;

    @BeforeEach
    void setUp() {
        session = new ShellSession();
        // Items name their predecessors by number in mulfrontimpl, and the skip and startup tests
        // depend on the chain I1, I2, I3. I4 is in sub-area SA2 but in no sub-plan, and I5 is
        // disabled, which together leave I4 as the only item the add dialog offers.
        session.run("data bos_user number=admin name=Admin isadmin=true",
            "data bos_user number=zhang name=\"Zhang San\"",
            "data bos_user number=li name=\"Li Si\"",
            "login admin",
            "data hric_bizarea number=BA1 name=\"Core HR\"",
            "data hric_bizsubarea number=SA1 name=Org group=BA1",
            "data hric_bizsubarea number=SA2 name=Person group=BA1",
            "data hric_implitem id=2001 number=I1 name=\"Org units\" group=BA1 bizsubarea=SA1 listseq=1 ismandatory=true",
            "data hric_implitem id=2002 number=I2 name=Positions group=BA1 bizsubarea=SA1 listseq=2 mulfrontimpl=I1",
            "data hric_implitem id=2003 number=I3 name=Persons group=BA1 bizsubarea=SA2 listseq=3 mulfrontimpl=I2",
            "data hric_implitem id=2004 number=I4 name=Contacts group=BA1 bizsubarea=SA2 listseq=4",
            "data hric_implitem id=2005 number=I5 name=\"Old item\" group=BA1 bizsubarea=SA2 listseq=5 enable=0",
            "data hric_ptplbase id=1001 number=T1 name=\"Core template\"",
            "data hric_ptplplan id=1001 planname=\"Core HR plan\" structnumber=1001 layer=1 configmode=A"
                + " ptplplbizarea=BA1 ptplplbizsubarea=SA1,SA2",
            "data hric_ptplplan id=1002 planname=\"Org plan\" parent=1001 structnumber=1001!1002 layer=2 configmode=B"
                + " ptplplbizarea=BA1 ptplplbizsubarea=SA1 hric_ptplitementry=I1,I2",
            "data hric_ptplplan id=1003 planname=\"Person plan\" parent=1001 structnumber=1001!1003 layer=2 configmode=B"
                + " ptplplbizarea=BA1 ptplplbizsubarea=SA2 hric_ptplitementry=I3");
    }

    /** Checks the nodes (the last one becomes the node shown) and assigns plan and execution owners. */
    private String assignOwners(String nodes) {
        // The nodes are a comma list of plan ids, and the last one is the node later commands act
        // on. Each owner dialog is answered by user row index. Rows follow load order (admin,
        // zhang, li), so row 1 sets zhang as plan owner and row 2 sets li as execution owner.
        return session.run("select treeviewap " + nodes, "do divideplanleader", "select 1", "close",
            "do batchdivideexecute", "select 2", "close");
    }

    @Test
    void j7PresetTemplateIsMaterialisedIntoAPlanTreeWithRuleNumbers() {
        // The preset template has no plan rows of its own. Opening it builds the tree from its
        // business area and sub-areas. The code rule (prefix JH, length 3, not modifiable) yields
        // the locked number JH001.
        String out = session.run("data bos_coderule bizobject=hric_initplan prefix=JH length=3 modifiable=false",
            "data hric_ptplbase id=3001 number=PT1 name=Preset issyspreset=true ptplbizarea=BA1"
                + " ptplbizsubarea=SA1,SA2 ptplebizsubarea=SA1,SA2",
            "open hric_inittempaddplan pkid=3001", "show", "list hric_ptplplan planname,layer,hric_ptplitementry");
        // master, one sub-plan per business area, one per sub-area under it
        assertTrue(out.contains("      总计划 [3001]\n        Core HR ["), out);
        // Sub-area nodes sit one level below the business-area node. The Person node collects both
        // SA2 items, I3 and I4, but not the disabled I5.
        assertTrue(out.contains("\n          Org [") && out.contains("\n          Person ["), out);
        assertTrue(out.contains("planname=Person layer=3 hric_ptplitementry=[I3, I4]"), out);
        assertTrue(out.contains("number = JH001 (locked)"), out);
        assertTrue(out.contains("tippanel: visible"), out);
    }

    @Test
    void j8NodeEditsKeepNamesUniqueAndDatesInsideTheParent() {
        // The master's dates are set first and then node 1002 is shown and edited. A sibling's
        // name is refused, and so are a start before or an end after the master's range. The end
        // date 2024-03-01, which lies inside the range, is kept.
        String out = session.run("open hric_inittempaddplan pkid=1001", "set startdate 2024-01-10",
            "set enddate 2024-03-31", "select treeviewap 1002", "show",
            "set name \"Person plan\"", "set name \"Org data\"", "set startdate 2024-01-05",
            "set enddate 2024-04-30", "set enddate 2024-03-01", "show");
        // the master's dates go to every node
        assertTrue(out.contains("startdate = 2024-01-10\n  enddate = 2024-03-31"), out);
        assertTrue(out.contains("[error] 计划“Person plan”的计划名称重复，请修改；"), out);
        assertTrue(out.contains("[error] 子计划的计划开始日期不能早于父计划的计划开始日期；"), out);
        assertTrue(out.contains("[error] 子计划的计划完成日期不能晚于父计划的计划完成日期；"), out);
        assertTrue(out.contains("Org data [1002]"), out);
        assertTrue(out.contains("name = Org data\n"), out);
        assertTrue(out.contains("enddate = 2024-03-01"), out);
        // The refused start date 2024-01-05 is not written to the node.
        assertFalse(out.contains("startdate = 2024-01-05"), out);
    }

    @Test
    void j9AddOffersOnlyEnabledItemsOfThePlanAreasNotListedYet() {
        // Under node 1003 only I4 is offered. I3 is already listed, I5 is disabled, and I1 and I2
        // belong to SA1. Picking row 0 appends it as entry row 1 with seq 2, and it has id 0 until
        // it is saved.
        String out = session.run("open hric_inittempaddplan pkid=1001", "select treeviewap 1003", "do add", "show", "select 0", "close", "show");
        assertTrue(out.contains("(1 rows)"), out);
        assertTrue(out.contains("0 id=2004 number=I4"), out);
        assertTrue(out.contains("1 id=0 seq=2 implitem=I4 itemname=Contacts"), out);
    }

    @Test
    void j10SkipNeedsARowAReasonAndNoMandatoryItem() {
        // Skip is tried with no row selected, then on mandatory I1, then on I2. I2 has no init
        // record and I3 depends on it, so a confirmation naming I3 comes before the reason dialog.
        String out = session.run("open hric_inittempaddplan pkid=1001", "select treeviewap 1002", "do skip",
            "select entryentity 0", "do skip", "confirm yes",
            "select entryentity 1", "do skip", "confirm yes", "set reason \"Later\"", "click confirm", "show");
        assertTrue(out.contains("[tip] 请选中一行再进行操作"), out);
        assertTrue(out.contains("“Org units”实施项为必须执行的实施项，且没有初始化记录，不允许跳过。"), out);
        assertTrue(out.contains("[confirm] 是否确认跳过？ | “Positions”实施项没有初始化记录，且总计划中有其它实施项依赖此实施项，"
            + "跳过将会导致“Persons”实施项数据问题。"), out);
        assertTrue(out.contains("itemname=Org units implgroup=BA1 implbizsubarea=SA1 isskip=false"), out);
        assertTrue(out.contains("itemname=Positions implgroup=BA1 implbizsubarea=SA1 mulfrontimpl=[I1] isskip=true skipreason=Later"), out);

        // Cancelling the skip clears I2's flag. Setting isskip on row 0, the mandatory item, does
        // not stick even after confirming.
        out = session.run("do cancelskip", "set isskip true 0", "confirm yes", "show");
        assertFalse(out.contains("isskip=true"), out);
    }

    @Test
    void j11OwnersAndVerificationAreSetInBatch() {
        session.run(COOPERATIVE);
        // A batch execution-owner assignment needs checked tree nodes and stops with a tip when
        // there are none.
        String out = session.run("open hric_inittempaddplan pkid=1001", "do batchdivideexecute");
        assertTrue(out.contains("[tip] 请在左树中选择需要分配执行负责人的计划。"), out);
        // All three items fail to get a verification owner because verification is off, and the
        // message names the first item that failed.
        out = assignOwners("1002,1003") + session.run("do batchdividevalidate", "select 0", "close");
        assertTrue(out.contains("[message] 共3个实施项，分配成功0条，分配失败3条 | ”Org units“数据验证开关未开启，不能分配验证负责人；"), out);

        // After verification is opened for the checked plans, user row 0 (admin) becomes the
        // verify person.
        out = session.run("do batchopenvalidate", "do batchdividevalidate", "select 0", "close", "show");
        assertTrue(out.contains("planperson = zhang"), out);
        assertTrue(out.contains("executeperson=li isdataverify=true verifyperson=admin"), out);

        // Closing verification on the selected entry row makes the entry-level assignment fail for
        // that item and leaves its verify flag false.
        out = session.run("select entryentity 0", "do ebatchclosevalidate", "do ebatchdividevalidate", "select 0",
            "close", "show");
        assertTrue(out.contains("[message] 共1个实施项，分配成功0条，分配失败1条"), out);
        assertTrue(out.contains("executeperson=li isdataverify=false\n"), out);
    }

    @Test
    void j12StartUpChecksEveryPlanThenSavesTasksAndNotifies() {
        // An existing plan with the same name and number OLD1 is loaded so that startup later
        // meets both a name clash and a number clash. The template is imported from the plan tree
        // list.
        session.run("data bos_coderule bizobject=hric_initplan prefix=JH length=3 modifiable=true",
            "data hric_initplan number=OLD1 name=\"Core HR plan\" structnumber=9 layer=1 configmode=A planstatus=B"
                + " createtime=\"2024-01-01 10:00:00\"",
            "open hric_plantreelist", "do importtemplate", "select 0", "close");
        String out = session.run("do startup");
        // Startup reports missing plan owners and execution owners before anything is saved.
        assertTrue(out.contains("计划“Core HR plan”的计划负责人为空，请填写；"), out);
        assertTrue(out.contains("计划“Org plan”下的实施项“Positions”执行负责人为空，请填写；"), out);

        // The master id is listed last so that it is the shown node when startup runs and its name
        // is the one edited next.
        assignOwners("1002,1003,1001");
        // The name clash and the number clash are cleared one at a time, and the third startup
        // succeeds and closes the form. Tasks are numbered with the plan number, Z and a
        // four-digit sequence. The first task has status B and no predecessor, and each later task
        // points to the one before it.
        out = session.run("do startup", "set name \"Core HR 2024\"", "select treeviewap 1002", "set number OLD1",
            "do startup", "set number JH010", "do startup",
            "list hric_initplan name,planstatus,planperson", "list hric_inittask number,taskstatus,taskleader,pretask");
        assertTrue(out.contains("[message] 计划“Core HR plan”的计划名称已存在，请修改；"), out);
        assertTrue(out.contains("[message] 计划\"Org plan\"的计划编码“OLD1”已存在，请修改；"), out);
        assertTrue(out.contains("[success] 启动成功\n  [closed] hric_inittempaddplan"), out);
        assertTrue(out.contains("name=Core HR 2024 planstatus=B planperson=zhang"), out);
        assertTrue(out.contains("number=JH010-Z0001 taskstatus=B taskleader=li pretask=[]"), out);
        assertTrue(out.contains("number=JH010-Z0002 taskstatus=A taskleader=li pretask=[JH010-Z0001]"), out);
        assertTrue(out.contains("taskstatus=A taskleader=li pretask=[JH010-Z0002]"), out);
        // Notifications are sent in the background, so they are polled for rather than read right
        // after startup.
        assertTrue(messages(3).contains("Zhang San给您分配了一个实施项执行任务Positions执行"));
    }

    @Test
    void j12StartUpRefusesAPlanWhoseItemsAreAllSkipped() {
        session.run("data bos_coderule bizobject=hric_initplan prefix=JH length=3", COOPERATIVE,
            "open hric_inittempaddplan pkid=1001");
        assignOwners("1002,1003,1001");
        // Skipping I3, the only item of the Person plan, makes startup fail on an empty entry.
        // After unskipping it and opening verification, startup fails on the missing verify owner.
        String out = session.run("select treeviewap 1003", "select entryentity 0", "do skip", "set reason Dropped",
            "click confirm", "do startup", "select treeviewap 1003", "set isskip false 0",
            "do ebatchopenvalidate", "do startup");
        assertTrue(out.contains("[message] “Person plan”实施项分录为空，请配置；"), out);
        assertTrue(out.contains("计划“Person plan”下的实施项“Persons”验证负责人为空，请填写；"), out);
    }

    /** The messages sent (the sending runs in the background): waits until there are as many. */
    private String messages(int count) {
        // Polls up to 400 times at 50 ms, about 20 seconds, until the list reports count messages.
        // If that never happens, the last output is returned and the caller's assertion fails.
        String out = "";
        for (int i = 0; i < 400 && !out.contains("(" + count + " bos_message)"); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, but polling goes on until the count appears or
                // the tries run out.
                Thread.currentThread().interrupt();
            }
            out = session.run("list bos_message receivers,content");
        }
        return out;
    }
}
