/*
 * Reads hric_ptplplan plan templates by id. The first method groups a template's business areas
 * and sub-areas into lists, but only for a template that passes QFilterUtils' enable filter. The
 * second returns the template's id and structnumber with no enable condition.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPlanTemplateEntityService;
import kd.hrmp.hric.common.util.QFilterUtils;

public class PlanTemplateEntityServiceImpl extends AbstractBaseEntityService implements IPlanTemplateEntityService {

    public PlanTemplateEntityServiceImpl() {
        super("hric_ptplplan");
    }

    @Override
    public Map<String, List<DynamicObject>> getBizAreaAndSubBizAreaListMap(long id) {
        QFilter qFilter = new QFilter("id", QCP.equals, id);
        // Both the id and the enable filter must match, so a disabled template is treated as
        // missing.
        DynamicObject planTpl = queryOne("ptplplbizarea.id,ptplplbizarea.number,ptplplbizarea.name,ptplplbizsubarea.id,ptplplbizsubarea.number,ptplplbizsubarea.name",
                new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()});
        // Returns null rather than an empty map when no enabled template has this id.
        if(HRObjectUtils.isEmpty(planTpl)){
            return null;
        }
        Map<String, List<DynamicObject>> result = Maps.newHashMap();
        // For each row of the multi-value field, takes the value at index 1 and casts it to
        // DynamicObject. The map keys are "ptplbizarea" and "ptplbizsubarea", not the field names
        // "ptplplbizarea" and "ptplplbizsubarea".
        result.put("ptplbizarea", planTpl.getDynamicObjectCollection("ptplplbizarea").stream().map(it -> it.get(1)).map(gro -> (DynamicObject)gro).collect(Collectors.toList()));
        result.put("ptplbizsubarea", planTpl.getDynamicObjectCollection("ptplplbizsubarea").stream().map(it -> it.get(1)).map(gro -> (DynamicObject)gro).collect(Collectors.toList()));
        return result;
    }

    @Override
    public DynamicObject getStructNumberById(long id) {
        return queryOne("id,structnumber", new QFilter("id", QCP.equals, id).toArray());
    }
}
