/*
 * Dialog opened from a task page, which passes messagelabel, id, op and isPass as custom
 * parameters. Results go back through the parent's page cache and, in verify mode, through
 * returnDataToParent. An op value of confirmCloseCallBack marks verify mode, which shows the
 * remark field, caches isPass for the task and returns the remark. Cancel closes the dialog
 * without writing anything.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 待办任务操作确认弹窗(hric_verifytip): 显示确认信息, 核实通过/不通过时填写备注;
 * 确认时把"完成后打开下一个任务"及核实结果写入任务页面的缓存并返回备注, 取消时直接关闭
 */
public class InitTaskVerifyTipPlugin extends HRDataBaseEdit {

    private static final String BTN_OK = "btnok";

    private static final String BTN_CANCEL = "btncancel";

    private static final String FIELD_EXECUTE_NEXT = "executenext";

    private static final String FIELD_REMARK = "remake";

    /**
     * 核实(通过/不通过)时任务页面的回调标识
     */
    private static final String VERIFY_CALLBACK = "confirmCloseCallBack";

    /**
     * 注册确认、取消按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Button) getControl(BTN_OK)).addClickListener(this);
        ((Button) getControl(BTN_CANCEL)).addClickListener(this);
    }

    /**
     * 显示确认信息; 只有核实时才填写备注
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String message = getView().getFormShowParameter().getCustomParam("messagelabel");
        ((Label) getControl("messagelabel")).setText(message);
        // Outside verify mode the remark field is hidden.
        getView().setVisible(isVerify(), FIELD_REMARK);
    }

    /**
     * 确认: 任务页面缓存写入是否打开下一个任务(核实时还有核实结果), 返回备注并关闭; 取消: 直接关闭
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The button is told apart by the key of the control that raised the click.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(BTN_OK, key)) {
            // The parent is the task page whose cache receives the results, so the dialog must
            // have been opened from a view.
            IFormView taskView = getView().getParentView();
            Object taskId = getView().getFormShowParameter().getCustomParam("id");
            // Stored as the string "true" or "false"; an unchecked or null value gives "false".
            taskView.getPageCache().put("executenext", String.valueOf(Boolean.TRUE.equals(getModel().getValue(FIELD_EXECUTE_NEXT))));
            if (isVerify()) {
                Object isPass = getView().getFormShowParameter().getCustomParam("isPass");
                // The key carries the task id: task 100 gives "isPass100". A missing parameter is
                // stored as the text "null".
                taskView.getPageCache().put("isPass" + taskId, String.valueOf(isPass));
                Object remark = getModel().getValue(FIELD_REMARK);
                // A remark that is not a LocaleString, such as null, is replaced with an empty
                // LocaleString, so the parent always receives one.
                getView().returnDataToParent(remark instanceof LocaleString ? remark : new LocaleString());
            }
            // Outside verify mode nothing is returned, and only executenext is cached before
            // closing.
            getView().close();
        } else if (HRStringUtils.equals(BTN_CANCEL, key)) {
            getView().close();
        }
    }

    private boolean isVerify() {
        return HRStringUtils.equals(VERIFY_CALLBACK, getView().getFormShowParameter().getCustomParam("op"));
    }
}
