/*
 * Entity service for hric_dtclr data-clear schemes. It offers single and bulk reads, a cached flag
 * lookup for one fixed scheme number, and a timestamp update that saves at once. Bulk reads are
 * wrapped in Guava ImmutableList, so callers cannot add or remove elements.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataClearEntityService;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

public class DataClearEntityServiceImpl extends AbstractBaseEntityService implements IDataClearEntityService {

    private static final String METADATA_CLEAR_SCHEM_NUMBER = "CL_00001_S";
    public DataClearEntityServiceImpl() {
        super("hric_dtclr");
    }

    @Override
    public DynamicObject getDataById(String selectProperties, long id) {
        return query(selectProperties, Long.valueOf(id));
    }

    @Override
    public List<DynamicObject> listAll() {
        return ImmutableList.copyOf(query(HricDynamicObjectUtils.getFieldByPage("hric_dtclr"), null));
    }

    @Override
    public List<DynamicObject> listByIdList(List<Long> idList) {
        return ImmutableList.copyOf(query(HricDynamicObjectUtils.getFieldByPage("hric_dtclr"),
                new QFilter("id", QCP.in, idList).toArray()));
    }

    @Override
    public boolean isMetadataClear() {
        // Reads isclear from the row numbered CL_00001_S through the inherited cache lookup rather
        // than a fresh query.
        DynamicObject dataClear = getSingleFromCache("isclear", new QFilter("number", QCP.equals, METADATA_CLEAR_SCHEM_NUMBER).toArray());
        return dataClear.getBoolean("isclear");
    }

    @Override
    public void updateLatestExecTime(DynamicObject dy, Date execTime) {
        // The field is set before save so that the new time is part of what gets persisted.
        dy.set("latestexectime", execTime);
        save(dy);
    }


}
