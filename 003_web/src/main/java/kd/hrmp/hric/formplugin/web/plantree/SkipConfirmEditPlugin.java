/*
 * Drives the skip confirmation dialog: Confirm hands the entered skip reason back through
 * returnDataToParent and closes the dialog, and Cancel closes it without returning data, so the
 * opener gets data only on confirm.
 */
package kd.hrmp.hric.formplugin.web.plantree;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.constants.SkipConfirmConstants;

/**
 * 跳过确认弹窗插件: 确认时把填写的跳过原因返回给打开它的计划页面, 取消时直接关闭
 */
public class SkipConfirmEditPlugin extends HRDataBaseEdit implements SkipConfirmConstants {

    /**
     * 注册确认、取消按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Button) getControl(BTN_CONFIRM)).addClickListener(this);
        ((Button) getControl(BTN_CANCEL)).addClickListener(this);
    }

    /**
     * 确认: 返回跳过原因并关闭; 取消: 不返回数据直接关闭
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any other control fall through with no action.
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(BTN_CONFIRM, key)) {
            // Data is returned before close so that it goes back together with closing; a blank
            // reason field is returned as whatever the model holds.
            getView().returnDataToParent(getModel().getValue(SKIP_REASON));
            getView().close();
        } else if (HRStringUtils.equals(BTN_CANCEL, key)) {
            getView().close();
        }
    }
}
