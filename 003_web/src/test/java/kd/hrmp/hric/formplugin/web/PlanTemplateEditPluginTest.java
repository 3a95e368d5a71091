/*
 * Drives the plan template screens through a shell session that loads fixture data, runs command
 * scripts and returns their printed output for assertions. Every test starts from the data and
 * login made in setUp, then opens the list or the edit page and checks what the tree, the fields
 * and the entry rows print. The tree helper cuts the last printed tree out of an output and strips
 * node ids, so the checks compare names and indentation only.
 */
package kd.hrmp.hric.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hrmp.hric.formplugin.ShellSession;

/**
 * The plan template page (hric_ptplbase, PlanTemplateEditPlugin): its plan tree built from the areas
 * chosen, copied or loaded, browsed and searched, and the implementation items of each node.
 */
class PlanTemplateEditPluginTest {

    /**
     * Rebuilt before each test, so data, login and open pages never carry over between tests.
     */
    private ShellSession session;

    @BeforeEach
    void setUp() {
        // One area with subareas S1 and S2, two industries and four items: I3 needs I1 as a front
        // item, I5 is tied to IND2 and I6 is mandatory. The assertions below lean on these links.
        session = new ShellSession();
        session.run("data bos_user number=zhang name=张三 isadmin=true", "login zhang",
            "data hric_bizarea number=G1 name=核心人力", "data hric_bizsubarea number=S1 name=组织 group=G1",
            "data hric_bizsubarea number=S2 name=人员 group=G1",
            "data bd_industrytype number=IND1 name=零售", "data bd_industrytype number=IND2 name=银行",
            "data hric_implitem number=I1 name=组织引入 group=G1 bizsubarea=S1 listseq=1 initfordatasource=A",
            "data hric_implitem number=I3 name=人员引入 group=G1 bizsubarea=S2 listseq=3 initfordatasource=A mulfrontimpl=I1",
            "data hric_implitem number=I5 name=银行账户 group=G1 bizsubarea=S2 listseq=5 initfordatasource=A industrytype=IND2",
            "data hric_implitem number=I6 name=人员照片 group=G1 bizsubarea=S2 listseq=6 initfordatasource=A ismandatory=true");
    }

    /** The tree as `show` prints it, one node a line (without ids). */
    private static String tree(String out) {
        // lastIndexOf picks the last tree printed, since one run can print several. The output
        // must hold "[treeviewap]" and, after it, "[configmode]", or substring throws.
        String shown = out.substring(out.lastIndexOf("[treeviewap]"));
        // The regex drops each " [digits]" id, so "node [42]" becomes "node" and checks do not
        // depend on generated ids.
        return shown.substring(0, shown.indexOf("[configmode]")).replaceAll(" \\[\\d+]", "");
    }

    @Test
    void j26CopyingAPresetUnticksItAndRebuildsItsTree() {
        session.run("data hric_ptplbase number=PT1 name=预置模板 issyspreset=true ptplebizarea=G1 ptplebizsubarea=S2 "
            + "ptplbizarea=G1 ptplbizsubarea=S1,S2");
        // Row 0 is the only template, PT1, so the copy starts from the preset.
        String out = session.run("open hric_ptplbaselist", "select 0", "do copy", "show");
        assertTrue(out.contains("issyspreset = false") && out.contains("status ADDNEW"), out);
        assertTrue(tree(out).contains("总计划\n        核心人力\n") && tree(out).contains("\n          组织")
            && tree(out).contains("\n          人员"), out);
        // The source keeps its preset flag, and new entries stay disabled on it.
        out = session.run("close", "open hric_ptplbase PT1", "show");
        assertTrue(out.contains("issyspreset = true") && out.contains("newentry: disabled"), out);
        // A new template saved with S1 and S2 is reopened to show that its tree is rebuilt from
        // stored data. The S2 node lists I3.
        out = session.run("close", "close", "open hric_ptplbase", "set number PT2", "set name 新模板", "set ptplebizarea G1",
            "set ptplebizsubarea S1,S2", "do save", "close", "open hric_ptplbase PT2", "click treeviewap 人员", "show");
        assertTrue(tree(out).contains("\n          组织") && tree(out).contains("\n          人员") && out.contains("fbasedataid=I3"), out);
        // Row 1 is picked from the list of two templates. Afterwards one template is left and no
        // plan rows remain.
        out = session.run("close", "open hric_ptplbaselist", "select 1", "do delete", "list hric_ptplplan", "list hric_ptplbase");
        assertTrue(out.contains("(0 hric_ptplplan)") && out.contains("(1 hric_ptplbase)"), out);
    }

    @Test
    void j27AreasAndNodeSettingsFollowTheChoices() {
        String out = session.run("open hric_ptplbase", "set planname 方案");
        // A plan name set before any subarea is chosen only yields the prompt.
        assertTrue(out.contains("请输入业务子领域数据"), out);
        out = session.run("set ptplebizarea G1", "set ptplebizsubarea S2", "show");
        assertTrue(out.contains("ptplbizsubarea = [S2]") && tree(out).contains("核心人力\n          人员\n"), out);
        // Filling front items adds S1 next to S2 because I3 in S2 has I1 in S1 as its front item.
        out = session.run("set ffillfront true", "click treeviewap 人员", "set planname 人员方案", "show");
        assertTrue(out.contains("ptplbizsubarea = [S1, S2]") && tree(out).contains("\n          组织")
            && tree(out).contains("\n          人员方案"), out);
        assertTrue(out.contains("[configmode] items: B 配置实施项, C 配置实施项（含前序）"), out);
        out = session.run("set configmode C", "show");
        // The first entry row is I6, the mandatory item.
        assertTrue(out.contains("0 id=0 seq=1 fbasedataid=I6\n  id"), "mode C keeps the mandatory items: " + out);
        out = session.run("set configmode A", "show");
        // Mode A shows the subarea node under the renamed plan node and makes flexpanelap3
        // visible.
        assertTrue(tree(out).contains("人员方案\n            人员") && out.contains("flexpanelap3: visible"), out);
    }

    @Test
    void j28SearchLeavesTheMatchesWithTheirParents() {
        session.run("open hric_ptplbase", "set ptplebizarea G1", "set ptplebizsubarea S1,S2");
        String out = session.run("set searchap xyz", "show");
        // With no match, only the root node is left.
        assertTrue(tree(out).trim().equals("[treeviewap] \n      总计划"), out);
        out = session.run("set searchap 人", "show");
        // Matches keep their parents, and siblings that do not match are dropped.
        assertTrue(tree(out).contains("核心人力\n          人员") && !tree(out).contains("组织"), out);
        out = session.run("click treeviewap 人员", "show");
        assertTrue(out.contains("planname = 人员") && out.contains("industrytype: disabled"), out);
    }

    @Test
    void j29ItemsOfANodeAreAddedAndFilteredByIndustry() {
        // Rows follow listseq (I3, I5, I6, I7), so index 3 deletes I7.
        session.run("data hric_implitem number=I7 name=人员合同 group=G1 bizsubarea=S2 listseq=7 initfordatasource=A",
            "open hric_ptplbase", "set ptplebizarea G1", "set ptplebizsubarea S2", "click treeviewap 人员",
            "select hric_ptplitementry 3", "click deleteentry");
        // the deleted item stays deleted when the user leaves the node and comes back
        String out = session.run("click treeviewap 总计划", "click treeviewap 人员", "do addentry", "show");
        // The picker offers only the deleted I7. I3, still in the entries, is not offered.
        assertTrue(out.contains("number=I7") && !out.contains("number=I3") && out.contains("(1 rows)"), out);
        out = session.run("select 0", "close", "show");
        assertTrue(out.contains("fbasedataid=I7"), out);
        // Choosing an industry on the root filters the node's items. I5 is tied to IND2 and drops
        // out, while I3, which has no industry, stays.
        out = session.run("click treeviewap 总计划", "click industrytype", "select 0", "close",
            "click treeviewap 人员", "show");
        assertTrue(out.contains("fbasedataid=I3") && !out.contains("fbasedataid=I5"), out);
        // The linked item opens read-only, with its add button hidden.
        out = session.run("link fbasedataid 0", "focus hric_implitem", "show");
        assertTrue(out.contains("number = I3") && out.contains("status VIEW") && out.contains("addentry: hidden"), out);
    }

    @Test
    void aSavedTemplateShowsItsStoredTree() {
        // A two-level stored plan is turned into a template by the service call, so the page shows
        // a tree it did not build itself.
        session.run("data hric_initplan number=P1 name=核心方案 structnumber=001 configmode=A planstatus=A layer=1 group=G1 bizsubarea=S1",
            "data hric_initplan number=P1-1 name=组织数据 structnumber=001!001 configmode=B planstatus=A layer=2 parent=P1 "
                + "group=G1 bizsubarea=S1 itementryentity[0].implitem=I1",
            "call IPlanTemplateDomainService planTransToTemplate hric_initplan:P1");
        String out = session.run("open hric_ptplbase P1", "click treeviewap 组织数据", "show");
        assertTrue(tree(out).contains("核心方案\n        组织数据") && out.contains("fbasedataid=I1"), out);
        // (?s) lets .* span lines, and the greedy lead takes the last "  id = N" line, keeping
        // only N.
        String original = out.replaceAll("(?s).*\n  id = (\\d+)\n.*", "$1");
        out = session.run("open hric_ptplbaselist", "select 0", "do copy", "show");
        assertTrue(tree(out).contains("核心方案\n        组织数据") && out.contains("status ADDNEW"), out);
        assertFalse(out.contains("id = " + original + "\n"), "the copied tree has new ids: " + out);
    }
}
