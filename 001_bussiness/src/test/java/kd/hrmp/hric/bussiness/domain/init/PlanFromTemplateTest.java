/*
 * Builds a two-node plan template: a master node with configmode A, and a child with configmode B
 * whose items 组织 and 岗位 are linked, 岗位 naming 组织 as its front item. initTree then drafts
 * hric_initplan objects into a map keyed by template node id. The tests fill in the drafts, run
 * the must-input and uniqueness checks on them, and call startUp, which creates the tasks compared
 * through tasks(). Cooperation mode is switched through ICooperativeDomainService before the
 * drafts are filled in, and it decides whether verifiers are asked for and verify tasks are made.
 * The last test saves a started plan back as template nodes and drafts them again to show the same
 * tree returns.
 */
package kd.hrmp.hric.bussiness.domain.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;
import kd.bos.standin.DataStore;
import kd.hrmp.hric.bussiness.TestData;
import kd.hrmp.hric.bussiness.common.ServiceFactory;

/**
 * A plan tree drafted from a plan template, checked and started: the rules of InitPlanDomainServiceImpl.
 */
class PlanFromTemplateTest {

    private final IInitPlanDomainService service = ServiceFactory.getService(IInitPlanDomainService.class);

    private final ICooperativeDomainService cooperative = ServiceFactory.getService(ICooperativeDomainService.class);

    private DynamicObject user;

    /**
     * initTree fills this map, fillIn changes the drafts in place, and every check and startUp
     * reads from it.
     */
    private final Map<String, DynamicObject> drafts = new HashMap<>();

    private String masterNode;

    private DynamicObject master;

    private DynamicObject plan;

    /** Template: a master node split into one sub-plan with items 组织 and 岗位 (岗位 follows 组织); drafted. */
    @BeforeEach
    void draftsOfATemplate() {
        DataStore.clear();
        // This table is emptied so that a cooperation setting saved by one test does not carry
        // into the next.
        Database.execute("DELETE FROM t_hric_publicparameter", null);
        user = TestData.save("bos_user", "number", "zhang", "name", "张三");
        // Makes zhang the request's current user; fillIn also uses zhang as plan owner, executor
        // and verifier.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject area = TestData.save("hric_bizarea", "number", "BA", "name", "组织");
        DynamicObject subArea = TestData.save("hric_bizsubarea", "number", "SA", "name", "组织");
        DynamicObject org = TestData.save("hric_implitem", "number", "I1", "name", "组织", "enable", "1", "listseq", 1);
        DynamicObject post = TestData.save("hric_implitem", "number", "I2", "name", "岗位", "enable", "1", "listseq", 2);
        // The front-item link can only be set once org exists, so post is saved a second time to
        // store it.
        post.getDynamicObjectCollection("mulfrontimpl").addNew().set("fbasedataid", org);
        DataStore.save(post);
        DynamicObject root = node("总计划", null, "A", area, subArea);
        // post is listed before org, yet the drafted entries come out as 组织 then 岗位, as the first
        // test asserts.
        DynamicObject child = node("组织数据", root, "B", area, subArea, post, org);

        // The child is passed first and the root id is given separately, so the drafting does not
        // depend on the array's order.
        service.initTree(root.getString("id"), new DynamicObject[] {child, root}, drafts, true);
        masterNode = root.getString("id");
        master = drafts.get(masterNode);
        plan = drafts.get(child.getString("id"));
    }

    /**
     * Saves a hric_ptplplan node with layer 1 when it has no parent and 2 otherwise, one business
     * area and one sub-area, and its items in the given order. The node is saved again because the
     * entries are added after the first save.
     */
    private static DynamicObject node(String name, DynamicObject parent, String mode, DynamicObject area,
                                      DynamicObject subArea, DynamicObject... items) {
        DynamicObject node = TestData.save("hric_ptplplan", "planname", name, "parent", parent, "configmode", mode,
            "layer", parent == null ? 1 : 2);
        node.getDynamicObjectCollection("ptplplbizarea").addNew().set("fbasedataid", area);
        node.getDynamicObjectCollection("ptplplbizsubarea").addNew().set("fbasedataid", subArea);
        for (DynamicObject item : items) {
            node.getDynamicObjectCollection("hric_ptplitementry").addNew().set("fbasedataid", item);
        }
        DataStore.save(node);
        return node;
    }

    /** Numbers, owners and executors filled in as the user does; verification asked for the first item. */
    private void fillIn() {
        master.set("number", "P1");
        master.set("planperson", user);
        plan.set("number", "P1-1");
        plan.set("planperson", user);
        for (DynamicObject row : plan.getDynamicObjectCollection("itementryentity")) {
            row.set("executeperson", user);
        }
        plan.getDynamicObjectCollection("itementryentity").get(0).set("isdataverify", true);
    }

    /**
     * Each task becomes "number name" followed by tasktype and taskstatus run together, then "
     * after X" for each pre-task. For example, "P1-1-Z0002 岗位执行 BA after P1-1-Z0001" is type B,
     * status A. The list is sorted so storage order does not matter.
     */
    private static List<String> tasks() {
        return Arrays.stream(TestData.all("hric_inittask")).map(task -> task.getString("number") + " "
            + task.getString("name") + " " + task.getString("tasktype") + task.getString("taskstatus")
            + task.getDynamicObjectCollection("pretask").stream()
                .map(pre -> " after " + pre.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.joining()))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void startingInCooperationModeMakesExecTasksInFrontItemOrderAndVerifyTasks() {
        // The child's structnumber is the master's structnumber, then "!", then the child's own
        // primary key.
        assertEquals(master.getString("structnumber") + "!" + plan.getPkValue(), plan.getString("structnumber"));
        assertEquals(Arrays.asList("组织", "岗位"), plan.getDynamicObjectCollection("itementryentity").stream()
            .map(row -> row.getString("itemname")).collect(Collectors.toList()));
        // initCooperative runs before the switch is saved, and only then does
        // saveSystemParameter(true) report success.
        cooperative.initCooperative();
        assertTrue(cooperative.saveSystemParameter(true));
        fillIn();
        // With cooperation on, the item marked for verification also needs a verifier, otherwise
        // mustInputCheck reports it, as the third test shows.
        plan.getDynamicObjectCollection("itementryentity").get(0).set("verifyperson", user);
        assertEquals("", service.mustInputCheck(drafts));

        assertTrue(service.startUp(drafts));

        // Exec tasks are numbered Z0001 and Z0002 in item order. 组织 has no front item and starts
        // at status B, while 岗位 waits at A after Z0001. The verify task Y0001 (type C, status A)
        // follows 组织's exec task.
        assertEquals(Arrays.asList("P1-1-Y0001 组织验证 CA after P1-1-Z0001", "P1-1-Z0001 组织执行 BB",
            "P1-1-Z0002 岗位执行 BA after P1-1-Z0001"), tasks());
        // startUp stores a start time on the plan, so the plan is read back from the store rather
        // than from the draft.
        assertNotNull(DataStore.get("hric_initplan", plan.getPkValue()).getDate("startuptime"));
    }

    @Test
    void withoutCooperationThereAreNoVerifyTasksNorVerifiersToAskFor() {
        // isdataverify is still set, yet without cooperation no verifier is required and no Y task
        // is made.
        fillIn();
        assertEquals("", service.mustInputCheck(drafts));

        assertTrue(service.startUp(drafts));

        assertEquals(Arrays.asList("P1-1-Z0001 组织执行 BB", "P1-1-Z0002 岗位执行 BA after P1-1-Z0001"), tasks());
    }

    @Test
    void missingValuesRepeatedNamesAndNumbersAreReported() {
        cooperative.initCooperative();
        cooperative.saveSystemParameter(true);
        // Messages are separated by newlines and compared as a set, so their order does not
        // matter. Before fillIn there are six: number and owner for each plan, and an executor for
        // each item.
        assertEquals(new HashSet<>(Arrays.asList("计划“总计划”的计划编码为空，请填写；", "计划“组织数据”的计划编码为空，请填写；",
            "计划“总计划”的计划负责人为空，请填写；", "计划“组织数据”的计划负责人为空，请填写；",
            "计划“组织数据”下的实施项“组织”执行负责人为空，请填写；", "计划“组织数据”下的实施项“岗位”执行负责人为空，请填写；")),
            new HashSet<>(Arrays.asList(service.mustInputCheck(drafts).split("\n"))));
        fillIn();
        // Once everything else is filled in, only the cooperation-only verifier message is left.
        assertEquals("计划“组织数据”下的实施项“组织”验证负责人为空，请填写；", service.mustInputCheck(drafts));

        // 组织数据 clashes with the child's name, while 总计划, the master node's own name, is not
        // counted against itself.
        assertEquals("计划“组织数据”的计划名称重复，请修改；", service.checkPlanNameUnique(masterNode, "组织数据", drafts));
        assertEquals("", service.checkPlanNameUnique(masterNode, "总计划", drafts));
        // A stored plan numbered P1-1, with the master also renamed P1-1, produces both the
        // duplicate-among-drafts message and the already-exists message.
        TestData.save("hric_initplan", "number", "P1-1", "name", "旧计划", "structnumber", "009");
        master.set("number", "P1-1");
        String numbers = service.planNumberUniqueCheck(drafts);
        assertTrue(numbers.contains("的计划编码“P1-1”重复，请修改；"), numbers);
        assertTrue(numbers.contains("的计划编码“P1-1”已存在，请修改；"), numbers);

        // An entry list in which every row is skipped is reported as empty.
        plan.getDynamicObjectCollection("itementryentity").forEach(row -> row.set("isskip", true));
        assertEquals("“组织数据”实施项分录为空，请配置；", service.checkImplItemEntryEmpty(drafts));
    }

    @Test
    void aStartedPlanSavedAsATemplateDraftsTheSameTreeAgain() {
        fillIn();
        assertTrue(service.startUp(drafts));

        // The nodes are looked up by the master's structnumber, then saved and reloaded so they
        // carry stored ids before drafting.
        List<DynamicObject> nodes = ServiceFactory.getService(IPTplPlanDomainService.class)
            .planTransToTemplate(master.getString("structnumber"));
        DataStore.save(nodes.toArray(new DynamicObject[0]));
        nodes = nodes.stream().map(node -> DataStore.get("hric_ptplplan", node.getPkValue())).collect(Collectors.toList());
        // The root is the node whose parent is null or has id 0.
        DynamicObject root = nodes.stream().filter(node -> node.getDynamicObject("parent") == null
            || node.getDynamicObject("parent").getLong("id") == 0L).findFirst().get();
        Map<String, DynamicObject> again = new HashMap<>();
        service.initTree(root.getString("id"), nodes.toArray(new DynamicObject[0]), again, true);

        // Each draft is rendered as "name configmode layer [items]", items carrying " after" for
        // each front item, and sorted because map order is not fixed.
        assertEquals(Arrays.asList("总计划 A 1 []", "组织数据 B 2 [组织, 岗位 after 组织]"), again.values().stream()
            .map(draft -> draft.getString("name") + " " + draft.getString("configmode") + " " + draft.getInt("layer") + " "
                + draft.getDynamicObjectCollection("itementryentity").stream().map(row -> row.getString("itemname")
                    + row.getDynamicObjectCollection("mulfrontimpl").stream()
                        .map(pre -> " after " + pre.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.joining()))
                    .collect(Collectors.toList()))
            .sorted().collect(Collectors.toList()));
    }
}
