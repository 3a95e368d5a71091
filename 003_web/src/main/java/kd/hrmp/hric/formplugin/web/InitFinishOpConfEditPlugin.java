/*
 * Confirmation dialog plugin. After binding it shows the note and explain texts passed in by the
 * opener. Before the returndata operation it compares the typed inputtext with the confirmtext2
 * parameter and cancels the operation when they differ.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 初始化完成确认弹窗(hric_initfinishopconf): 显示提示与说明, 输入的文字与要求的一致时才返回数据, 否则提示并保持打开
 */
public class InitFinishOpConfEditPlugin extends HRDataBaseEdit {

    /**
     * 显示提示与说明
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ((Label) getControl("note")).setText(getView().getFormShowParameter().getCustomParam("note"));
        ((Label) getControl("explain")).setText(getView().getFormShowParameter().getCustomParam("explain"));
    }

    /**
     * 返回数据前校验输入的文字
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the returndata operation is checked, and the comparison is exact. A trailing space
        // or a difference in case therefore fails the check.
        if (HRStringUtils.equals("returndata", ((FormOperate) args.getSource()).getOperateKey())
                && !HRStringUtils.equals(getView().getFormShowParameter().getCustomParam("confirmtext2"),
                (String) getModel().getValue("inputtext"))) {
            getView().showTipNotification(ResManager.loadKDString("输入的文字不正确，请按说明输入。",
                    "InitFinishOpConfEditPlugin_0", "hrmp-hric-formplugin", new Object[0]));
            // Cancelling stops the data from being returned, so the user can correct the text and
            // try again.
            args.setCancel(true);
        }
    }
}
