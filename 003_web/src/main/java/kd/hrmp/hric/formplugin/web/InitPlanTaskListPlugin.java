package kd.hrmp.hric.formplugin.web;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * 计划看板的任务清单(hric_initpretask): 只列出计划及其下级计划的任务(自定义参数hric_inittask)
 */
public class InitPlanTaskListPlugin extends BosUserF7AndInitFinishPlugin {

    /**
     * 按自定义参数中的任务id过滤
     *
     * @param event 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<Object> taskIds = getView().getFormShowParameter().getCustomParam("hric_inittask");
        event.getQFilters().add(new QFilter("id", "in", taskIds));
    }
}
