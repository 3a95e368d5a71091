/*
 * Reads and deletes implementation-item data for the hric_implitem entity. Reads pass the caller's
 * select list and QFilter conditions to the base service's query helpers, and some add the shared
 * filter from QFilterUtils. The delete instead runs raw SQL against the item-group table on the
 * hric app's database route.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.common.util.QFilterUtils;

public class ImplItemEntityServiceImpl extends AbstractBaseEntityService implements IImplItemEntityService {

    public ImplItemEntityServiceImpl() {
        super("hric_implitem");
    }

    @Override
    public DynamicObject[] queryAllEnableImplItem(String selectProperties) {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        return query(selectProperties, new QFilter[]{qFilter, QFilterUtils.getEnableQFilter()});
    }

    @Override
    public DynamicObject[] queryByBizSubArea(String selectProperties, Set<Long> subAreaIDSet) {
        // Besides the sub-area match, the shared enable filter applies, and results come back
        // sorted by listseq ascending.
        QFilter qFilter = new QFilter("bizsubarea", QCP.in, subAreaIDSet);
        return query(selectProperties, new QFilter[]{qFilter,QFilterUtils.getEnableQFilter()},"listseq asc");
    }

    @Override
    public DynamicObject[] queryImplItemsByIdList(String selectProperties, List<Long> idList) {
        // Only the ID match applies here, with no enable filter.
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        return query(selectProperties, new QFilter[]{qFilter});
    }

    @Override
    public List<Long> queryEnabledComImplItemIdList() {
        QFilter qFilter = new QFilter("enable", QCP.in, "1");
        // Both conditions must hold, and the rows are then reduced to their IDs in the order the
        // query returned them.
        qFilter.and(new QFilter("category", QCP.equals, "1"));
        DynamicObject[] comDyns = query("id", qFilter.toArray());
        return Arrays.stream(comDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void deleteByImplItemId(Object[] ids) {
        // Builds one ? per id, so three ids give "?,?,?" and the ids are bound as parameters
        // instead of being pasted into the SQL.
        String placeholders = Arrays.stream(ids).map(id -> "?").collect(Collectors.joining(","));
        // The database route comes from the hric app's metadata, so the raw delete hits the same
        // database as that app's entities.
        HRDBUtil.execute(new DBRoute(AppMetadataCache.getAppInfo("hric").getDbRoute()), "delete from t_hric_implitemgroup where fbasedataid in (" + placeholders + ") ", ids);
    }
}
