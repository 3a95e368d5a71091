/*
 * Reads plan records of the hric_initplan entity, mostly by matching a prefix of the structnumber
 * field, so that a plan and every record whose structnumber starts with the same value come back
 * together. For example, the prefix "01" matches "01" and "0102" but not "0201". Each method
 * builds its QFilter and hands it to the inherited query helpers or to hrBaseServiceHelper. Only
 * two lookups turn an empty result into a zero-length array, and getByNumber returns null for an
 * unknown plan.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.InitPlanConstants;

public class InitPlanEntityServiceImpl extends AbstractBaseEntityService implements IInitPlanEntityService, InitPlanConstants {

    public InitPlanEntityServiceImpl() {
        super("hric_initplan");
    }

    /**
     * Plan status codes accepted by getImplItemPlanByStructNumber; any record whose planstatus is
     * not in this list is filtered out.
     */
    private static final List<String> PLANSTATUS_LIST  = ImmutableList.of("A", "B", "C");

    /**
     * Fields for the implementation-item lookup, including the item entry's skip flag and front
     * items so callers can work out item order without a second query.
     */
    private final static String GET_IMPLITEM_PLAN_BY_STRUCT_NUMBER_FIELD = "id,bizsubarea,planstatus,itementryentity.implitem,itementryentity.itemname"
                                                                           + ",itementryentity.isskip,itementryentity.mulfrontimpl";

    /**
     * Fields for getByStructNumber: the plan's tree position (parent, structnumber, layer) plus
     * the implementation item of each entry row.
     */
    private static final String SELECT_ROP = "id, name, parent.id, structnumber, layer, configmode, group, bizsubarea, industrytype,itementryentity.implitem";

    /**
     * 通过结构化名称，获取计划信息（包含实施项的信息）
     * @param structNumber 结构化名称
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getImplItemPlanByStructNumber(String structNumber) {
        // The empty array is returned directly for a blank structNumber, because a blank prefix
        // would become "%" and match every plan.
        DynamicObject[] result = new DynamicObject[0];
        if (HRStringUtils.isEmpty(structNumber)) {
            return result;
        }
        // All three conditions are joined with and(), so a plan must sit under the prefix, use one
        // of the AppConstants configuration modes and have an accepted status.
        QFilter[] filters = {
                new QFilter("structnumber", "like", structNumber + "%").and(new QFilter("configmode", "in", AppConstants.CONFIG_MODE_LIST))
                        .and(new QFilter("planstatus", "in", PLANSTATUS_LIST))};
        result = query(GET_IMPLITEM_PLAN_BY_STRUCT_NUMBER_FIELD, filters);
        // A null or empty query result becomes a zero-length array, so callers can loop over the
        // result without a null check.
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    @Override
    public DynamicObject[] getPlanInfoByNumbers(Set<String> numbers) {
        DynamicObject[] result = new DynamicObject[0];
        if(CollectionUtils.isEmpty(numbers)){
            return result;
        }
        QFilter qFilter = new QFilter("number", "in", numbers);
        result = query("number", qFilter.toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }

    /**
     * 查询出对应的迁移计划
     *
     * @param structNumber 结构化编码
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] getByStructNumber(String structNumber) {
        // There is no blank check here, unlike getImplItemPlanByStructNumber, so an empty
        // structNumber gives the pattern "%" and every plan matches.
        QFilter qFilter = new QFilter("structnumber", "like", structNumber + "%");
        return query(SELECT_ROP, new QFilter[]{qFilter});
    }

    /**
     * 根据迁移计划编码查询其下使用指定中间表的迁移计划
     *
     * @param number 迁移计划编码
     * @param midTableNumber 中间表编码
     * @return DynamicObject[]，计划不存在时为 null
     */
    @Override
    public DynamicObject[] getByNumber(String number,String midTableNumber) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Two steps: first the plan's own structnumber is read by its exact number, then that
        // value is used as the prefix for the second query.
        DynamicObject planDyn = queryOne("structnumber", new QFilter[]{qFilter});
        if (planDyn == null) {
            return null;
        }
        QFilter structNumberQFilter = new QFilter("structnumber", "like", planDyn.getString("structnumber") + "%");
        // This condition follows the item entry to its implementation item's import template, so
        // only plans in the subtree whose template uses midTableNumber are returned.
        structNumberQFilter.and(new QFilter("itementryentity.implitem.initimporttemplat.intermediatetable", "=", midTableNumber));
        return query("number", new QFilter[]{structNumberQFilter});
    }

    /**
     * 判断迁移计划名称是否存在
     *
     * @param masterPlanName 迁移计划名称
     * @return boolean
     */
    @Override
    public boolean isExistMasterPlan(String masterPlanName) {
        QFilter nameFilter = new QFilter("name", "=", masterPlanName);
        // Only records at layer 1 count, so a plan with the same name at a deeper layer does not
        // make this return true.
        QFilter layerFilter = new QFilter("layer", "=", 1);
        return hrBaseServiceHelper.isExists(nameFilter.and(layerFilter));
    }

    @Override
    public boolean isExistUnConfig(String structNumber) {
        QFilter qFilter = new QFilter("structnumber", "like", structNumber + "%");
        // True as soon as any plan under the prefix, including the prefix plan itself, still has
        // status "A".
        qFilter.and(new QFilter("planstatus", "=", "A"));
        return hrBaseServiceHelper.isExists(qFilter);
    }
}
