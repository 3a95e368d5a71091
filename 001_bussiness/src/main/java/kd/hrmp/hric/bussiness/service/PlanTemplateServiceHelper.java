/*
 * Generates new ids and structure numbers for a group of plans being copied.
 * transIdAndStructNumber assigns a new id to every plan first, then asks newStructNumber to build
 * each structure number from the new ids along the parent chain. getParentId reads the parent in
 * whichever form the row carries it.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

/**
 * 计划模板服务类
 */
public class PlanTemplateServiceHelper {

    private static final String STRUCT_SEPARATOR = "!";

    /**
     * 为一组计划（总计划及其下级计划）生成新的id和结构编码
     * <p>
     * 结果中：原id（Long）对应新id（Long），原结构编码（String）对应新结构编码（String）；
     * 新结构编码为从根计划起各级新id以“!”连接；原上级id 0（根计划无上级）对应 0。
     *
     * @param plans 计划，需含 id、parent、structnumber
     * @return 原值与新值的对应关系
     */
    public static Map<Object, Object> transIdAndStructNumber(DynamicObject[] plans) {
        // Sized for one id entry and one structure-number entry per plan, plus the 0 entry.
        Map<Object, Object> transMap = new HashMap<>(plans.length * 2 + 1);
        // Parent id 0 maps to 0, so a root plan's parent can be translated with the same map.
        transMap.put(0L, 0L);
        Map<Long, DynamicObject> planById = new HashMap<>(plans.length);
        // All new ids are assigned before any structure number is built, because a child's
        // structure number needs its parent's new id.
        for (DynamicObject plan : plans) {
            long newId = ID.genLongId();
            transMap.put(plan.getLong("id"), newId);
            planById.put(plan.getLong("id"), plan);
        }
        Map<Long, String> newStructById = new HashMap<>(plans.length);
        for (DynamicObject plan : plans) {
            String newStruct = newStructNumber(plan.getLong("id"), planById, transMap, newStructById);
            // If two plans share an old structure number, the last plan's value wins.
            transMap.put(plan.getString("structnumber"), newStruct);
        }
        return transMap;
    }

    private static String newStructNumber(long planId, Map<Long, DynamicObject> planById, Map<Object, Object> transMap,
                                          Map<Long, String> newStructById) {
        // Results are memoized, so each plan's structure is built once even when it is reached
        // through several children.
        String known = newStructById.get(planId);
        if (known != null) {
            return known;
        }
        String own = ID.toStringId((Long) transMap.get(planId));
        long parentId = getParentId(planById.get(planId));
        // Recursion climbs to the parent while the parent is non-zero, inside the given set and
        // not the plan itself; otherwise the plan starts the chain. Example: root 1 gets new id A
        // and its child 2 (parent 1) gets B, so the child's structure is "A!B" and a grandchild's
        // is "A!B!C".
        String struct = parentId != 0L && planById.containsKey(parentId) && parentId != planId
                ? newStructNumber(parentId, planById, transMap, newStructById) + STRUCT_SEPARATOR + own
                : own;
        newStructById.put(planId, struct);
        return struct;
    }

    private static long getParentId(DynamicObject plan) {
        // The parent may arrive as a loaded object, as a parent.id property or as a plain id
        // value.
        Object parent = plan.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return plan.containsProperty("parent.id") ? plan.getLong("parent.id") : plan.getLong("parent");
    }
}
