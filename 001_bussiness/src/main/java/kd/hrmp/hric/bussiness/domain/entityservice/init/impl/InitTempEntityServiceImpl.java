/*
 * Reads and updates import templates of hric_initinducttp, mainly to link each intermediate table
 * to its template and target entity. Lookups go by id, by filter, or through a cached map keyed by
 * intermediate table number. getAllTemplateJudgeInfo instead copies what
 * MidTableAutoGenerateExecTaskServiceHelper returns into a new list. batchChangeTempPublishStatus
 * changes loaded template objects in memory and then saves them in a single call.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.service.MidTableAutoGenerateExecTaskServiceHelper;

public class InitTempEntityServiceImpl extends AbstractBaseEntityService implements IInitTempEntityService {

    public InitTempEntityServiceImpl() {
        super("hric_initinducttp");
    }

    /**
     * 通过id查询导入模板
     * @param selectProperties 指定字段
     * @param ids 模板id
     * @return List<DynamicObject>
     */
    @Override
    public List<DynamicObject> queryByIds(String selectProperties , Set<Long> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] query = query(selectProperties, new QFilter[]{qFilter});
        // The array is turned into a list as it stands, with no zero-length fallback like some
        // other services use.
        return Arrays.stream(query).collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> getAllTemplateJudgeInfo() {
        return Lists.newArrayList(MidTableAutoGenerateExecTaskServiceHelper.getAllTemplateJudgeInfo());
    }

    @Override
    public List<String> getMidTableNumberListByQFilter(QFilter[] qFilters) {
        // Only the intermediatetable field is read, and one string is kept per matching template,
        // so duplicates stay in the list.
        return queryOriginalList("intermediatetable", qFilters).stream()
                .map(it -> it.getString("intermediatetable"))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getMidTableNumberEntityNumberMap(Set<String> midTableNumberSet) {
        // getMapFromCache keys templates by an Object key, and only the values are used below.
        Map<Object, DynamicObject> templateDynMap = getMapFromCache("intermediatetable, entityobjscope",
                new QFilter("intermediatetable", QCP.in, midTableNumberSet).toArray());
        // Templates that share a table number collapse into one entry. If T1 maps to entities E1
        // and then E2 in value order, the merge function keeps E1.
        return templateDynMap.values().stream().collect(Collectors.toMap(
                it -> it.getString("intermediatetable"),
                it -> it.getDynamicObject("entityobjscope").getString("number"),
                (o1, o2) -> o1
        ));
    }

    @Override
    public void batchChangeTempPublishStatus(List<DynamicObject> dyList, boolean publish) {
        // Every object in the list gets the same flag before the single save, so they are all
        // written with one value.
        dyList.forEach(initTemp -> initTemp.set("ispublish", publish));
        save(dyList.toArray(new DynamicObject[]{}));
    }
}
