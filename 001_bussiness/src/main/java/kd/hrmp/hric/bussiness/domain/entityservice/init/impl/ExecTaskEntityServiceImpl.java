/*
 * Queries hric_exectask rows for one batch number, telling top-level rows (pid 0) apart from child
 * rows (any other pid). One method returns a top-level row with the EXEC_TASK_FIELDS columns. The
 * other reports whether any unfinished child row has status G.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.init.impl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.entityservice.AbstractBaseEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IExecTaskEntityService;

public class ExecTaskEntityServiceImpl extends AbstractBaseEntityService implements IExecTaskEntityService {

    private static String EXEC_TASK_FIELDS = "number,taskstatus,operatetype,taskinfo,batchnumber,count,pid,taskstarttime,taskendtime,lastretrytime,midtableids";

    public ExecTaskEntityServiceImpl() {
        super("hric_exectask");
    }

    @Override
    public DynamicObject getInitExecTaskByTaskId(Long taskId) {
        QFilter qFilter = new QFilter("batchnumber",QCP.equals,taskId);
        qFilter.and(new QFilter("pid",QCP.equals,0L));
        // Sorting by taskstarttime descending puts the most recently started top-level row first
        // when several rows share the batch number.
        return queryOne(EXEC_TASK_FIELDS, qFilter.toArray(),"taskstarttime desc");
    }

    @Override
    public boolean getInitSubExecTaskByTaskId(Long taskId) {
        QFilter qFilter = new QFilter("batchnumber",QCP.equals,taskId);
        qFilter.and(new QFilter("pid",QCP.not_equals,0L));
        // A null taskendtime marks a child task that has not ended; finished children are ignored
        // whatever their status.
        qFilter.and(new QFilter("taskendtime", QCP.is_null, null));
        DynamicObject[] execTask = query("taskstatus", qFilter.toArray());
        return Arrays.stream(execTask).anyMatch(it -> HRStringUtils.equals(it.getString("taskstatus"), "G"));
    }
}
