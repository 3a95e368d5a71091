/*
 * Before the plan transaction commits, each plan without a structure number gets one built from
 * its id, along with a layer. The plan's sub plans are then synced from its entry. Stored sub
 * plans are loaded first into a map keyed by id. Each entry row claims and updates its match or
 * creates a new status A sub plan, and whatever stays unclaimed in the map is deleted.
 */
package kd.hrmp.hric.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;

/**
 * 初始化计划保存操作插件: 新计划生成结构码与层级; 子计划分录是下级计划的视图,
 * 按分录新增(分录id为0)、修改(分录id为子计划id)、删除(分录已移除)子计划, 分录本身不随计划保存
 */
public class InitPlanSaveOpPlugin extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(InitPlanSaveOpPlugin.class);

    private final IInitPlanEntityService initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);

    /**
     * 保存计划前生成结构码与层级, 并按子计划分录保存下级计划
     *
     * @param e 事务开始参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject plan : e.getDataEntities()) {
            long planId = plan.getLong("id");
            // A new plan with id 0 skips the service call and starts with an empty map.
            Map<Long, DynamicObject> sonPlanMap = Arrays.stream(planId == 0L ? new DynamicObject[0]
                    : InitPlanServiceHelper.getInitPlansById(planId))
                    .collect(Collectors.toMap(son -> son.getLong("id"), Function.identity()));
            // Only plans without a structure number get one, so an existing plan keeps its number.
            if (HRStringUtils.isEmpty(plan.getString("structnumber"))) {
                setStructNumber(plan, plan.getDynamicObject("parent"));
            }
            saveSonPlans(plan, sonPlanMap);
        }
    }

    /**
     * 结构码为上级结构码!自身id, 层级为上级层级加1, 一级计划层级为1
     */
    private void setStructNumber(DynamicObject plan, DynamicObject parent) {
        // A new plan gets its id here because the structure number is built from it. Example:
        // parent '100!200' at layer 2 and new id 300 give '100!200!300' and layer 3.
        if (plan.getLong("id") == 0L) {
            plan.set("id", ID.genLongId());
        }
        String structNumber = ID.toStringId(plan.getLong("id"));
        plan.set("structnumber", parent == null ? structNumber : parent.getString("structnumber") + "!" + structNumber);
        plan.set("layer", parent == null ? 1 : parent.getInt("layer") + 1);
    }

    private void saveSonPlans(DynamicObject plan, Map<Long, DynamicObject> sonPlanMap) {
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("entryentity");
        List<DynamicObject> sonPlans = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // remove both finds the matching sub plan and takes it out of the map, so at the end
            // the map holds only sub plans that no longer have a row. A row with no matching key
            // creates a new sub plan.
            DynamicObject sonPlan = sonPlanMap.remove(row.getLong("id"));
            if (sonPlan == null) {
                sonPlan = initPlanEntityService.generateEmptyDynamicObject();
                // Uses the parent's structure number, which the caller has already set before
                // calling this method.
                setStructNumber(sonPlan, plan);
                sonPlan.set("planstatus", "A");
            }
            sonPlan.set("number", row.getString("entrynumber"));
            sonPlan.set("name", row.getLocaleString("entryname"));
            setMulBasedata(sonPlan.getDynamicObjectCollection("group"), row.getDynamicObjectCollection("entrygroup"));
            setMulBasedata(sonPlan.getDynamicObjectCollection("bizsubarea"), row.getDynamicObjectCollection("entrybizsubarea"));
            sonPlan.set("startdate", row.getDate("entrystartdate"));
            sonPlan.set("enddate", row.getDate("entryenddate"));
            sonPlan.set("planperson", row.getDynamicObject("entryplanperson"));
            sonPlan.set("datarange", row.getLocaleString("entrydatarange"));
            sonPlan.set("parent", plan);
            sonPlans.add(sonPlan);
        }
        // The rows are cleared only after the sub plans have been built from them, so the entry is
        // not stored with the plan.
        rows.clear();
        initPlanEntityService.save(sonPlans.toArray(new DynamicObject[0]));
        // Deletes happen after the save and remove exactly the sub plans that no entry row
        // claimed.
        initPlanEntityService.delete(sonPlanMap.keySet().toArray());
        LOG.info("[HRIC] Init plan {} saved {} sub plans, deleted {}", plan.getString("number"), sonPlans.size(),
                sonPlanMap.size());
    }

    private void setMulBasedata(DynamicObjectCollection values, DynamicObjectCollection rows) {
        // The target's values are replaced: it is cleared first, then one new row is added per
        // source row, copying both the id and the base data object.
        values.clear();
        rows.forEach(row -> {
            DynamicObject value = values.addNew();
            value.set("fbasedataid_id", row.get("fbasedataid_id"));
            value.set("fbasedataid", row.get("fbasedataid"));
        });
    }
}
