/*
 * Dialog plugin for choosing an integration service for an implementation item. It listens to its
 * own OK and cancel buttons. On OK it requires the source system, service type and scheme to be
 * filled, then passes them back to the parent form in one map before closing.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.constants.ImplItemDiConstants;

/**
 * 实施项集成服务弹窗插件: 确定时把来源系统id、集成服务类型、集成方案返回给打开它的实施项页面, 取消时直接关闭
 */
public class ImplItemDiEditPlugin extends HRDataBaseEdit implements ImplItemDiConstants {

    /**
     * 注册确定、取消按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, and then both buttons report their clicks to this
        // plugin's click method.
        super.registerListener(e);
        ((Button) getControl(BTN_OK)).addClickListener(this);
        ((Button) getControl(BTN_CANCEL)).addClickListener(this);
    }

    /**
     * 确定: 三项都已填写时返回并关闭; 取消: 不返回数据直接关闭
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(BTN_OK, key)) {
            DynamicObject sourceSystem = (DynamicObject) getModel().getValue(SOURCE_SYSTEM);
            String serviceType = (String) getModel().getValue(INTEGRATION_SERVICE_TYPE);
            DynamicObject diScheme = (DynamicObject) getModel().getValue(DI_SCHEME);
            // If any one of the three values is missing, the return is blocked and the dialog
            // stays open showing a tip.
            if (sourceSystem == null || HRStringUtils.isEmpty(serviceType) || diScheme == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写来源系统、集成服务类型和集成方案",
                        "ImplItemDiEditPlugin_0", "hrmp-hric-formplugin", new Object[0]));
                return;
            }
            // The map is keyed by the same field constants the form uses. The source system is
            // reduced to its id while the scheme is passed as the whole object, so the parent must
            // read each value with the matching type.
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put(SOURCE_SYSTEM, sourceSystem.getLong("id"));
            returnData.put(INTEGRATION_SERVICE_TYPE, serviceType);
            returnData.put(DI_SCHEME, diScheme);
            // The data is handed to the parent before the view closes, so it is available when the
            // parent handles the close.
            getView().returnDataToParent(returnData);
            getView().close();
        } else if (HRStringUtils.equals(BTN_CANCEL, key)) {
            getView().close();
        }
    }
}
