/*
 * Modal dialog that the attachment list opens for the zip import. afterBindData embeds the
 * naming-rule form in the tip container, and the OK click reads the attachment panel and returns a
 * map from each attachment's url to its name. The list receives that map in closedCallBack under
 * OP_ZIP. Closing any other way returns nothing, so the list starts no import.
 */
package kd.hrmp.hric.formplugin.web.annex;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.constants.AnnexConstants;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;

/**
 * 上传附件包弹窗插件: 显示附件命名规范, 确定时把上传的附件包(临时文件地址 - 文件名)返回给附件迁移列表
 */
public class AnnexUploadEditPlugin extends HRDataBaseEdit implements AnnexConstants {

    /**
     * 注册确定按钮的点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets this plugin as click listener.
        super.registerListener(e);
        ((Button) getControl(BTN_OK)).addClickListener(this);
    }

    /**
     * 在命名规范容器中显示附件命名规范
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_TIP);
        // InContainer with a target key embeds the form in that panel instead of opening it as a
        // separate window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_TIP_PANEL);
        getView().showForm(showParameter);
    }

    /**
     * 确定: 未上传附件包时提示, 否则返回附件包并关闭
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks from any other control are ignored.
        if (!HRStringUtils.equals(((Control) evt.getSource()).getKey(), BTN_OK)) {
            return;
        }
        List<Map<String, Object>> attachments = ((AttachmentPanel) getControl(KEY_ATTACHMENT)).getAttachmentData();
        // With nothing uploaded, the tip is shown and the dialog stays open.
        if (CollectionUtils.isEmpty(attachments)) {
            getView().showTipNotification(AnnexEnum.ANNEX_EMPTY_CHECK.get());
            return;
        }
        // MAP_SIZE is only the initial capacity.
        Map<String, String> zipParamMap = new HashMap<>(AppConstants.MAP_SIZE);
        // Each attachment must have a url and a name; two attachments with the same url keep the
        // later name.
        attachments.forEach(attachment -> zipParamMap.put(attachment.get("url").toString(), attachment.get("name").toString()));
        // The data is returned before closing, so the list finds it in its close callback.
        getView().returnDataToParent(zipParamMap);
        getView().close();
    }
}
