/*
 * Builds the show parameter for a modal operation-result form that receives the operation's
 * returned text under the custom parameter operateresult. Callers must handle the null returned
 * when there is no text.
 */
package kd.hrmp.hric.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 操作结果展示工具
 */
public class InitOperationResultUtils {

    /**
     * 操作结果页面
     */
    private static final String OPERATION_RESULT_FORM = "bos_operationresult";

    /**
     * 构造以弹窗展示操作结果信息的页面参数
     *
     * @param returnData 操作返回的结果信息
     * @return 页面参数，没有结果信息时为 null
     */
    public static FormShowParameter getShowOperationResultPageParameter(String returnData) {
        // HRStringUtils.isEmpty decides this case, so no form parameter is built for missing text.
        if (HRStringUtils.isEmpty(returnData)) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(OPERATION_RESULT_FORM);
        parameter.setCustomParam("operateresult", returnData);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
