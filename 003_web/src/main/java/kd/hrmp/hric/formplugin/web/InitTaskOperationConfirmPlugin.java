/*
 * When new data is created, fills the taskentity entry from the task ids passed in the custom
 * parameter of the same key. Each task becomes one row holding its name, plan name, leader name
 * and status caption. Only the close button gets this plugin as click listener, and a click closes
 * the view.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.service.InitTaskServiceHelper;

/**
 * 撤回确认界面(hric_operationconfirm): 列出阻止撤回的后置任务(自定义参数taskentity)的名称、所属计划、负责人和状态,
 * 关闭按钮关闭界面
 */
public class InitTaskOperationConfirmPlugin extends HRDataBaseEdit {

    private static final String BTN_CLOSE = "btnclose";

    /**
     * One key serves as both the custom parameter name and the entry key.
     */
    private static final String TASK_ENTRY = "taskentity";

    /**
     * 注册关闭按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Button) getControl(BTN_CLOSE)).addClickListener(this);
    }

    /**
     * 按自定义参数中的任务id列出任务
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Long> ids = getView().getFormShowParameter().getCustomParam(TASK_ENTRY);
        // The order of addField must match the value order in each addRow below: name, plan,
        // leader, status.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("taskname");
        vs.addField("belongplan");
        vs.addField("taskleader");
        vs.addField("taskstatus");
        for (DynamicObject task : InitTaskServiceHelper.getTaskList(ids)) {
            // Looks up the combo item of the stored taskstatus value through the property's
            // ComboProp to get its display text.
            String status = ((ComboProp) task.getDynamicObjectType().getProperty("taskstatus"))
                    .getItemByName(task.getString("taskstatus"));
            // A task without a plan or a leader gets an empty string from nameOf, not null.
            vs.addRow(new Object[]{task.getString("name"), nameOf(task.getDynamicObject("belongplan")),
                    nameOf(task.getDynamicObject("taskleader")), status});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // All rows are created in one batch between beginInit and endInit, the model's
        // initialization bracket.
        model.beginInit();
        model.batchCreateNewEntryRow(TASK_ENTRY, vs);
        model.endInit();
    }

    /**
     * 关闭界面
     */
    @Override
    public void click(EventObject evt) {
        // Any click that reaches here closes the view, and btnclose is the only control
        // registered.
        super.click(evt);
        getView().close();
    }

    private static String nameOf(DynamicObject object) {
        return object == null ? "" : object.getString("name");
    }
}
