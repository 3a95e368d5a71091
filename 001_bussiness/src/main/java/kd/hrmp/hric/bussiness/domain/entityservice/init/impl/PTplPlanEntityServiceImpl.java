/*
 * Reads plan template records of hric_ptplplan as trees: a root's structnumber is looked up by id,
 * then a LIKE prefix on structnumber fetches the root together with everything beneath it.
 * queryByRootId returns the full plan fields and item entries for one root, while
 * queryPlanTempIdByRootId returns only ids across several roots. The remaining methods wrap
 * hrBaseServiceHelper to create blank entry objects, read one structnumber, or load full objects
 * by prefix.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPTplPlanEntityService;
import kd.hrmp.hric.common.constants.PlanTemplateConstants;

public class PTplPlanEntityServiceImpl extends AbstractBaseEntityService implements IPTplPlanEntityService, PlanTemplateConstants {

    public PTplPlanEntityServiceImpl() {
        super("hric_ptplplan");
    }

    @Override
    public List<DynamicObject> queryByRootId(Long rootId) {
        // Plan fields plus the hric_ptplitementry rows with their sequence and basedata id, so a
        // caller can rebuild both the tree and each node's items.
        String selectProp = "planname, ptplplbizarea, ptplplbizsubarea, configmode, plandescription, structnumber, industrytype, parent, layer, " +
                "hric_ptplitementry, hric_ptplitementry.seq, hric_ptplitementry.fbasedataid";
        // Step one loads only the root's structnumber, which becomes the prefix in step two.
        DynamicObject rootDyn = queryOne("structnumber", new QFilter[]{new QFilter("id", QCP.equals, rootId)});
        if(rootDyn == null){
            // An unknown rootId gives an empty mutable list rather than null.
            return new ArrayList<>();
        } else {
            QFilter qFilter = new QFilter("structnumber", "like", rootDyn.getString("structnumber")+"%");
            DynamicObject[] planInfoArr = query(selectProp, new QFilter[]{qFilter});
            return Arrays.stream(planInfoArr).collect(Collectors.toList());
        }
    }

    @Override
    public List<Long> queryPlanTempIdByRootId(Set<Long> rootIdSet) {
        // Only the roots found by id add prefixes; ids with no record are dropped silently.
        DynamicObject[] rootArray = query("id,structnumber",new QFilter[]{new QFilter("id", QCP.in, rootIdSet)});
        List<String> structNumberList = Arrays.stream(rootArray).map(s->s.getString("structnumber")).collect(Collectors.toList());
        // An empty rootIdSet or no matching roots returns early, so get(0) below never runs on an
        // empty list.
        if(structNumberList.size() == 0){
            return new ArrayList<>();
        }else {
            // Builds an OR chain of prefix conditions. For roots "01" and "05" the filter is
            // structnumber like "01%" OR like "05%", which returns the ids of both roots and all
            // records under them.
            QFilter structLongNumberFilter = new QFilter("structnumber", "like", structNumberList.get(0)+"%");
            for (int i=1 ; i<structNumberList.size(); i++){
                structLongNumberFilter.or("structnumber", "like", structNumberList.get(i)+"%");
            }
            DynamicObject[] planInfoArr = query("id", new QFilter[]{structLongNumberFilter});
            return Arrays.stream(planInfoArr).map(s->s.getLong("id")).collect(Collectors.toList());
        }
    }

    @Override
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return hrBaseServiceHelper.generateEmptyEntryDynamicObject(entryEntity);
    }

    @Override
    public DynamicObject queryStructNumberById(Long id) {
        QFilter idFilter = new QFilter("id", "=", id);
        return hrBaseServiceHelper.queryOne("structnumber", idFilter);
    }

    @Override
    public DynamicObject[] queryByStructNumber(String structnumber) {
        QFilter qFilter = new QFilter("structnumber", QCP.like, structnumber + "%");
        // Loads full objects instead of a field list; an empty result becomes a zero-length array.
        DynamicObject[] result = hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
        if (ObjectUtils.isEmpty(result)) {
            return new DynamicObject[0];
        }
        return result;
    }
}
