/*
 * Immutable result of a form-plugin check. When pass is false, the title, text, message box option
 * and confirm type describe the prompt to show the user. getInstance returns the passing result,
 * which carries nothing to show.
 */
package kd.hrmp.hric.common.bean;

import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;

/**
 * 表单插件校验结果: 是否通过, 以及不通过时要给用户弹出的提示
 */
public class FormPluginResponse {

    private final boolean pass;

    private final String title;

    private final String context;

    private final MessageBoxOptions msgType;

    private final ConfirmTypes confirmTypes;

    /**
     * 是否为必填项校验不通过(只提示, 不可确认继续)
     */
    private final boolean mandatoryValidate;

    public FormPluginResponse(boolean pass, String title, String context, MessageBoxOptions msgType,
                              ConfirmTypes confirmTypes) {
        // Delegates to the full constructor with mandatoryValidate false, so a plain failure can
        // still be confirmed and continued.
        this(pass, title, context, msgType, confirmTypes, false);
    }

    public FormPluginResponse(boolean pass, String title, String context, MessageBoxOptions msgType,
                              ConfirmTypes confirmTypes, boolean mandatoryValidate) {
        this.pass = pass;
        this.title = title;
        this.context = context;
        this.msgType = msgType;
        this.confirmTypes = confirmTypes;
        this.mandatoryValidate = mandatoryValidate;
    }

    /**
     * 获取校验通过的结果
     *
     * @return 通过的结果
     */
    public static FormPluginResponse getInstance() {
        // Empty title and text, MessageBoxOptions.None and ConfirmTypes.Default mean no prompt
        // needs to be built when the check passes.
        return new FormPluginResponse(true, "", "", MessageBoxOptions.None, ConfirmTypes.Default);
    }

    public boolean isPass() {
        return pass;
    }

    public boolean isMandatoryValidate() {
        return mandatoryValidate;
    }

    public String getTitle() {
        return title;
    }

    public String getContext() {
        return context;
    }

    public MessageBoxOptions getMsgType() {
        return msgType;
    }

    public ConfirmTypes getConfirmTypes() {
        return confirmTypes;
    }
}
