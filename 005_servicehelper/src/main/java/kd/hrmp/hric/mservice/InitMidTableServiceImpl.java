/*
 * Forwards middle-table work to the domain service. The sync call validates and then writes the
 * supplied rows. The query call returns records filtered by field values, init field values and an
 * execution task, limited to the selected fields.
 */
package kd.hrmp.hric.mservice;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;

/**
 * 缓存表服务实现：转交缓存表领域服务
 */
public class InitMidTableServiceImpl implements IInitMidTableService {

    private final IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);

    @Override
    public void syncMidTableData(String planNumber, String midTableNumber, String batchNumber,
        List<Map<String, Object>> data, String hricSourceSys) {
        // Validation runs first with exactly the same arguments, so if it throws, the rows are
        // never written.
        midTableDomainService.syncMidTableValidate(planNumber, midTableNumber, batchNumber, data, hricSourceSys);
        midTableDomainService.syncMidTableData(planNumber, midTableNumber, batchNumber, data, hricSourceSys);
    }

    @Override
    public DynamicObject[] getMidTblWithSpecifyParam(Map<String, Set<Object>> fieldFilterMap,
        Map<String, Set<Object>> initFieldFilterMap, Long execTaskId, Set<String> selectFieldSet) {
        return midTableDomainService.getMidTblWithSpecifyParam(fieldFilterMap, initFieldFilterMap, execTaskId,
            selectFieldSet);
    }
}
