/*
 * Limits the list to the primary keys of the DynamicObjects passed as pretask.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 任务页面的上级任务列表(hric_pretasklist): 只列出自定义参数pretask所指的任务
 */
public class InitPreTaskListPlugin extends HRDataBaseList {

    /**
     * 按自定义参数中的上级任务过滤
     *
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<DynamicObject> preTasks = getView().getFormShowParameter().getCustomParam("pretask");
        // The parameter must be present, because stream() is called on it directly; an empty list
        // gives an "in" filter with no ids.
        e.getQFilters().add(new QFilter("id", "in", preTasks.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())));
    }
}
