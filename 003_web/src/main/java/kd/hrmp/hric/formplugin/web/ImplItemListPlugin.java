/*
 * List plugin for implementation items. It sorts rows by enable state, list sequence and number.
 * It handles the compose operation by asking the domain service to validate the selected ids, then
 * either cancels the operation with a tip or opens the hric_implitem form in a new main tab in
 * compose mode.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IImplItemDomainService;

public class ImplItemListPlugin extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(ImplItemListPlugin.class);

    private String ERR_TIP = ResManager.loadKDString("启用失败", "ImplItemListPlugin_0", "hrmp-hric-formplugin");
    private String ERR_TIP_DETAIL = ResManager.loadKDString("%1$s，%2$s已经有可用的实施项选择，不能启用", "ImplItemListPlugin_1", "hrmp-hric-formplugin");

    private final IImplItemDomainService iImplItemDomainService = ServiceFactory.getService(IImplItemDomainService.class);


    @Override
    public void setFilter(SetFilterEvent e) {
        // Enabled rows come first, then ascending list sequence, then descending number.
        e.setOrderBy("enable desc,listseq asc,number desc");
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate)args.getSource();
        String operateKey = formOp.getOperateKey();
        // Only the "compose" key satisfies this test, so no other operation reaches
        // composeOperation.
        if (!"enable".equals(operateKey) && "compose".equals(operateKey)) {
            composeOperation(args);
        }
    }

    private void composeOperation(BeforeDoOperationEventArgs args) {
        List<Long> selectIdList = getSelectedIdList();
        // A non-empty message from the service means the selection cannot be composed; the
        // operation is cancelled and the message is shown instead of the form.
        String validateMsg = iImplItemDomainService.validateComposeOperation(selectIdList);
        if (HRStringUtils.isNotEmpty(validateMsg)) {
            this.getView().showTipNotification(validateMsg);
            args.setCancel(true);
            return;
        }
        openComposeImplItemPage(selectIdList);
    }

    private void openComposeImplItemPage(List<Long> selectIdList) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("hric_implitem");
        parameter.setCustomParam("operate", "compose");
        // The ids are passed as one comma-separated string, e.g. 12 and 35 become "12,35".
        parameter.setCustomParam("selectIdList", selectIdList.stream().map(String::valueOf).collect(Collectors.joining(",")));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private List<Long> getSelectedIdList() {
        // Only positive primary keys are kept, e.g. selected ids 12, 0 and 35 give [12, 35].
        return this.getSelectedRows().stream().map(it -> (Long)it.getPrimaryKeyValue()).filter(id -> id > 0).collect(Collectors.toList());
    }
}
