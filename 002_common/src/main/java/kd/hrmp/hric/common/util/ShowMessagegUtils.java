/*
 * Sends a showMessage action to the client with the message, its detail and a type, which falls
 * back to Default when none is given. When a callback listener is supplied, its id is added to the
 * action. The listener is also serialized into the page cache under "ConfirmCallBackListener."
 * plus that same id.
 */
package kd.hrmp.hric.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;

public class ShowMessagegUtils {

    /**
     * 展示提示信息
     * @param msg 信息
     * @param detail 详细信息
     * @param view 当前页面对象
     * @param msgType 消息类型
     * @param callBack 消息回调对象
     */
    public static void showMessage(String msg, String detail, IFormView view, MessageTypes msgType,
        ConfirmCallBackListener callBack) {
        Map<String, Object> messageParams = new HashMap<>();
        if (callBack != null) {
            // 设置回调id
            messageParams.put("id", callBack.getCallBackId());
            IPageCache cache = view.getService(IPageCache.class);
            cache.put("ConfirmCallBackListener." + callBack.getCallBackId(), SerializationUtils.toJsonString(callBack));
        }
        messageParams.put("msg", msg);
        messageParams.put("detail", detail);
        messageParams.put("messageType", msgType == null ? MessageTypes.Default.getValue() : msgType.getValue());
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("showMessage", messageParams);
    }
}
