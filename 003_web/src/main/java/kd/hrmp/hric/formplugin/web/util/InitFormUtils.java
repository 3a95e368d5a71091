package kd.hrmp.hric.formplugin.web.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 初始化表单通用工具类
 */
public class InitFormUtils {

    private InitFormUtils() {
    }

    /**
     * 设置字段是否可编辑: 传 false 锁定字段(如基础字段已被计划引用后不允许修改)
     *
     * @param enable 是否可编辑, false 为锁定
     * @param control 字段控件, 为空时不处理
     */
    public static void lockField(boolean enable, Control control) {
        if (control == null) {
            return;
        }
        IFormView view = control.getView();
        if (view == null) {
            return;
        }
        view.setEnable(enable, control.getKey());
    }
}
