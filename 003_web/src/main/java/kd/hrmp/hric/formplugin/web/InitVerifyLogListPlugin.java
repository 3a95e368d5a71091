/*
 * Limits the verify log list to rows whose verifytaskid equals the id custom parameter.
 */
package kd.hrmp.hric.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 任务页面的核实日志列表(hric_verifytasklog): 只列出自定义参数id所指任务的核实日志
 */
public class InitVerifyLogListPlugin extends HRDataBaseList {

    /**
     * 按自定义参数中的任务id过滤
     *
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The parameter value is used as given in the "=" filter.
        e.getQFilters().add(new QFilter("verifytaskid", "=", getView().getFormShowParameter().getCustomParam("id")));
    }
}
