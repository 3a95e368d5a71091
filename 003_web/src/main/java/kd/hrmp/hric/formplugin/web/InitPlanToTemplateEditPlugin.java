/*
 * Copies the structnumber custom parameter into the new template record and closes the dialog once
 * save_donothing succeeds.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 计划保存为模板弹窗(hric_ptplbase_to): 带入计划的结构码, 保存成功后关闭
 */
public class InitPlanToTemplateEditPlugin extends HRDataBaseEdit {

    /**
     * 带入要保存为模板的计划结构码
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An absent parameter sets the field to null.
        getModel().setValue("structnumber", getView().getFormShowParameter().getCustomParam("structnumber"));
    }

    /**
     * 保存成功后关闭弹窗
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The null check guards the result, and a failed save leaves the dialog open.
        if (HRStringUtils.equals("save_donothing", args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            getView().close();
        }
    }
}
