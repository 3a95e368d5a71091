/*
 * Runs services through ShellSession as the scheduler or another app would, with a fresh user
 * logged in and three task and parameter tables emptied. One case seeds async tasks and two clear
 * plans, runs the full data clear, and checks which tasks survive and what each plan logs. The
 * other case calls task, cooperation, parameter, prompt and config services and checks their
 * printed results.
 */
package kd.hrmp.hric.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;

/**
 * Services reached as the scheduler or another app reaches them, through the shell's call: the
 * scheduled data clear and the helpers and switches other apps call.
 */
class ServiceCallsTest {

    private ShellSession session;

    @BeforeEach
    void user() {
        // Rows in these tables are removed before each case, so rows from earlier cases cannot add
        // to the counts checked below.
        for (String table : new String[] {"t_hric_asynctask", "t_hric_exectask", "t_hric_publicparameter"}) {
            Database.execute("DELETE FROM " + table, null);
        }
        session = new ShellSession();
        session.run("data bos_user number=zhang name=张三", "login zhang");
    }

    @Test
    void j69TheScheduledClearRemovesOldMessagesAndLogsWhatEachPlanCleared() {
        // Of the four tasks only M1 is removed. M2 differs from it in status, M3 in start time and
        // G1 in task type. The log of CL_00004_S records one cleared row. The log line of
        // CL_00003_S ends right after its status, with no entry count.
        String out = session.run(
            "data hric_asynctask objnumber=M1 tasktype=message_notify status=20 starttime=2020-01-01",
            "data hric_asynctask objnumber=M2 tasktype=message_notify status=40 starttime=2020-01-01",
            "data hric_asynctask objnumber=M3 tasktype=message_notify status=20 starttime=2099-01-01",
            "data hric_asynctask objnumber=G1 tasktype=midtable_generate status=20 starttime=2020-01-01",
            "data hric_dtclr number=CL_00004_S isclear=true entryentity[0].keepstrategy=1 entryentity[0].clearstatus=1",
            "data hric_dtclr number=CL_00003_S isclear=true entryentity[0].keepstrategy=0 entryentity[0].clearstatus=0,1",
            "data sch_schedule number=hric_dataclear_SKDP_S txtdesc=每天02:00",
            "call IDataClearDomainService clearAll", "list hric_asynctask objnumber", "list hric_dtclrlog dtclr,status,entryentity.clearcount",
            "call IDataClearDomainService getSchTxtDesc");
        // Only output from the list command onward is searched, so that just the remaining tasks
        // are checked.
        String listed = out.substring(out.indexOf("> list hric_asynctask"));
        assertTrue(!listed.contains("objnumber=M1") && listed.contains("objnumber=M2") && listed.contains("objnumber=M3")
            && listed.contains("objnumber=G1") && out.contains("dtclr=CL_00004_S status=1 entryentity.clearcount=1")
            && out.contains("dtclr=CL_00003_S status=1\n") && out.contains("每天02:00"), out);
    }

    @Test
    void j74EachHelperAndSwitchOtherAppsCallIsReached() {
        // Plan P1 starts in status B with its one task T1 also in B. Finishing T1 must move P1 to
        // C.
        String out = session.run(
            "data hric_initplan number=P1 name=P1 structnumber=001 configmode=B planstatus=B layer=1 planperson=zhang",
            "data hric_inittask number=T1 name=组织执行 belongplan=P1 tasktype=B taskstatus=B taskleader=zhang",
            "call InitTaskServiceHelper updateTaskFinish hric_inittask:T1", "list hric_initplan number,planstatus",
            "data hric_exectask id=5000 number=E0 batchnumber=42 taskstatus=D",
            "data hric_exectask number=E1 pid=5000 batchnumber=42 count=10 taskstatus=D",
            "call InitExecTaskServiceHelper finishTaskStatus hric_exectask:E1",
            "call ICooperativeDomainService saveSystemParameter true",
            "call ISystemParamDomainService saveSystemParameter {iscooperative:true}",
            "call ICooperativeDomainService initCooperative", "call ICooperativeDomainService getParameterBoolean",
            "data hric_bizparams number=BP1 paramtype=B mulcombofield=,a,b,", "call IInitBizParamsDomainService getValueByNumber BP1",
            "data bos_entityobject number=hric_inittask name=初始化任务",
            "data hric_promptbox number=PB1 entityobjscope=hric_inittask optype=finish,pass tiptext=请确认数据已核对",
            "call IPromptboxDomainService getTipByEntityAndOp bos_entityobject:hric_inittask pass",
            "data hric_baseconfig number=hric_initannex_size value=200", "call IBaseConfigDomainService get hric_initannex_size");
        // E1, with count 10 under parent 5000, reports SuccessCount = 10. The multi-select value
        // ,a,b, prints as a,b without its outer commas. getParameterBoolean prints true after both
        // saves. The prompt for pass on hric_inittask and the config value 200 each print on a
        // line of their own.
        assertTrue(out.contains("number=P1 planstatus=C") && out.contains("SuccessCount = 10")
            && out.contains("> call ICooperativeDomainService getParameterBoolean\ntrue") && out.contains("\na,b\n")
            && out.contains("\n请确认数据已核对\n") && out.contains("\n200\n"), out);
    }
}
