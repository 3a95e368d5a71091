/*
 * Drives a two-step wizard for picking and filling a data fix tool. The first tab feeds a custom
 * control with every fix scene grouped by cloud, and the user's choice comes back through
 * customEvent into the fixscene field. The second tab shows the scene's prompt and its entry.
 * doStepAction writes the "wizardTabIndex" custom parameter on the form show parameter, and
 * handleCtrlVisible reads it to switch the previous, next and save buttons. Going back deletes the
 * chosen scene's entry rows, after a confirm when the model has unsaved changes. The org, post and
 * user pickers are all limited by the same initdatasource filter.
 */
package kd.hrmp.hric.formplugin.web.datafix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixSceneEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IDataFixToolEntityService;
import kd.hrmp.hric.bussiness.domain.init.IDataFixSceneDomainService;
import kd.hrmp.hric.common.DataFixEnum;
import kd.hrmp.hric.common.bean.bo.DataFixToolBo;

public class DataFixToolFormPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Services are resolved once per plugin instance and shared by all the handlers below.
     */
    private final IDataFixToolEntityService dataFixToolEntityService = ServiceFactory.getService(IDataFixToolEntityService.class);
    private final IDataFixSceneEntityService dataFixSceneEntityService = ServiceFactory.getService(IDataFixSceneEntityService.class);
    private final IDataFixSceneDomainService dataFixSceneDomainService = ServiceFactory.getService(IDataFixSceneDomainService.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Applies to every operation on this form: for a non-admin user an error is shown and the
        // operation is cancelled before it runs.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            // 校验当前用户是否是管理员
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有管理员权限，请检查。", "DataFixTooListPlugin_0", "hrmp-hric-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For a brand-new tool with no number yet, previous, save and exit are hidden, so the
        // first step offers only next.
        if (status.getValue() == OperationStatus.ADDNEW.getValue() && ObjectUtils.isEmpty(this.getView().getModel().getValue("number"))) {
            // 新增
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonlast", "savebutton", "exitbutton"});
        }
        // Editing an existing tool skips the wizard by jumping straight to the second tab. Save is
        // shown only when cusstatus is "0".
        if (status.getValue() == OperationStatus.EDIT.getValue()) {
            // 编辑
            // 根据数据修复工具状态确定是否显示保存按钮
            openDetail(getView());
            this.getView().setVisible(Boolean.TRUE, new String[]{"exitbutton"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"prompt"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonlast", "savebutton", "buttonnext"});
            DynamicObject dataFixTool = this.getModel().getDataEntity();
            if (dataFixTool != null && "0".equals(dataFixTool.getString("cusstatus"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"savebutton"});
            }
        }
        // The wizard step bar is disabled in every status, so steps change only through the
        // buttons handled in click.
        this.getView().setEnable(Boolean.FALSE, new String[]{"wizardap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initData();
    }

    /**
     * The custom control raises "confirm" with JSON arguments carrying checkId. For example,
     * {"checkId":"123"} sets fixscene to 123L. The changed flag is then reset, so picking a scene
     * alone does not trigger the unsaved-changes confirm.
     */
    public void customEvent(final CustomEventArgs e) {
        final String eventName = e.getEventName();
        final String args = e.getEventArgs();
        final JSONObject json = JSON.parseObject(args);
        if ("confirm".equals(eventName)) { // 选中
            this.getModel().setValue("fixscene", Long.parseLong(json.getString("checkId")));
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object pkId = ((BillShowParameter)formShowParameter).getPkId();
        // When a record is opened by primary key, the caption becomes the "详情-%s" text filled with
        // that tool's scene name. If the tool is not found, the caption is left as it is.
        if (formShowParameter != null && pkId != null) {
            DynamicObject dataFixToolDyn =  dataFixToolEntityService.query("name,fixscene.name,prompt,cusstatus", Long.parseLong(pkId.toString()));
            if (dataFixToolDyn != null){
                e.getFormShowParameter().setCaption(String.format(Locale.ROOT, ResManager.loadKDString("详情-%s", "DataFixToolFormPlugin_1", "hrmp-hric-formplugin", new Object[0]),dataFixToolDyn.getLocaleString("fixscene.name")));
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both wizard buttons are routed to click; the base data controls below get
        // beforeF7Select.
        this.addClickListeners(new String[]{"buttonlast", "buttonnext"});
        // Each picker that is not on the form is skipped, so a layout without one of these fields
        // still loads.
        BasedataEdit bOrgEdit = (BasedataEdit) this.getView().getControl("b_org");
        if (bOrgEdit != null) {
            bOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit aOrgEdit = (BasedataEdit) this.getView().getControl("a_org");
        if (aOrgEdit != null) {
            aOrgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit fPostEdit = (BasedataEdit) this.getView().getControl("f_post");
        if (fPostEdit != null) {
            fPostEdit.addBeforeF7SelectListener(this);
        }
        addUserF7SleListener();
    }

    /**
     * Registers the same F7 filter on the four user pickers; any of them that is missing from the
     * view is skipped.
     */
    public void addUserF7SleListener() {
        BasedataEdit cUserEdit = (BasedataEdit) this.getView().getControl("c_user");
        if (cUserEdit != null) {
            cUserEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit dUserEdit = (BasedataEdit) this.getView().getControl("d_user");
        if (dUserEdit != null) {
            dUserEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit eUserEdit = (BasedataEdit) this.getView().getControl("e_user");
        if (eUserEdit != null) {
            eUserEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit gUserEdit = (BasedataEdit) this.getView().getControl("g_user");
        if (gUserEdit != null) {
            gUserEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // With unsaved changes, the step back is deferred to confirmCallBack under the callback id
        // "buttonlast". Otherwise it happens at once. Next always calls doStepAction forward,
        // which makes its own checks.
        switch (key) {
            case "buttonlast":
                if (getView().getModel().getDataChanged()) {
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener("buttonlast", this);
                    getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存将丢失这些更改。",
                            "DataFixToolFormPlugin_4", "hrmp-hric-formplugin"), MessageBoxOptions.OKCancel, confirm);
                } else {
                    previous();
                    handleCtrlVisible(getView());
                }
                break;
            case "buttonnext":
                doStepAction(getView(), true);
                break;
            default:
                break;
        }
        // Refreshes button visibility after every click. On the confirm path the tab index has not
        // changed yet, so this only reapplies the current step's state.
        handleCtrlVisible(getView());
    }

    /**
     * Groups all scenes by cloud number and builds one bo per cloud. For example, three scenes,
     * two in cloud A and one in cloud B, give two bos. The list is sent as {"data": [...]} to
     * customcontrolap. With no scenes or no control, nothing is pushed.
     */
    private void initData() {
        // 获取所有数据修复场景
        DynamicObject[] dynamicObjects = dataFixSceneDomainService.queryAllScene();
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Map<String, List<DynamicObject>> dataFixSceneMap = Arrays.asList(dynamicObjects)
                .stream().collect(Collectors.groupingBy(t -> t.getString("cloud.number")));

        CustomControl customcontrol = (CustomControl) this.getView().getControl("customcontrolap");
        if (customcontrol == null) {
            return;
        }

        // 循环构建应用列表数据
        Map<String, Object> result = new HashMap(16);
        List<DataFixToolBo> boList = new ArrayList(10);
        dataFixSceneMap.forEach((cloud, dataFixSceneDyn) -> {
            DataFixToolBo dataFixToolBo = new DataFixToolBo();
            initDataFixToolBo(dataFixToolBo, dataFixSceneDyn);
            boList.add(dataFixToolBo);
        });

        // 数据设置进前端组件
        result.put("data", boList);
        customcontrol.setData(result);
        this.getView().updateView("customcontrolap");
    }

    private void initDataFixToolBo(DataFixToolBo dataFixToolBo, List<DynamicObject> dataFixSceneDyn) {
        // groupingBy only creates a group for at least one element, so get(0) exists. Cloud id and
        // name are taken from that first scene, since all members share the cloud number.
        dataFixToolBo.setCloudId(dataFixSceneDyn.get(0).getString("cloud.id"));
        dataFixToolBo.setCloudName(dataFixSceneDyn.get(0).getString("cloud.name"));
        List<Map<String, Object>> dataFixSceneList = Lists.newArrayListWithCapacity(dataFixSceneDyn.size());
        // Only id and name of each scene reach the front-end control; the id comes back later as
        // checkId.
        for (DynamicObject dynamicObject : dataFixSceneDyn) {
            Map<String, Object> fixSceneMap = new HashMap<>();
            fixSceneMap.put("id", dynamicObject.getString("id"));
            fixSceneMap.put("name", dynamicObject.getString("name"));
            dataFixSceneList.add(fixSceneMap);
        }
        dataFixToolBo.setInfoList(dataFixSceneList);
    }

    private void handleCtrlVisible(IFormView formView) {
        // "0" means the first step: only next is shown. "1" means the second step: previous and
        // save are shown, and next is hidden. A null or any other value leaves the buttons
        // untouched.
        String tabIndex = (String) formView.getFormShowParameter().getCustomParam("wizardTabIndex");
        if (HRStringUtils.equals("0", tabIndex)) {
            formView.setVisible(Boolean.FALSE, new String[]{"buttonlast"});
            formView.setVisible(Boolean.FALSE, new String[]{"savebutton"});
            formView.setVisible(Boolean.TRUE, new String[]{"buttonnext"});
        }
        if (HRStringUtils.equals("1", tabIndex)) {
            formView.setVisible(Boolean.TRUE, new String[]{"buttonlast"});
            formView.setVisible(Boolean.TRUE, new String[]{"savebutton"});
            formView.setVisible(Boolean.FALSE, new String[]{"buttonnext"});
        }
    }

    /**
     * 上一步
     */
    private void previous() {
        doStepAction(getView(), false);
    }

    /**
     * 下一步或者上一步
     */
    public void doStepAction(IFormView formView, boolean forward) {
        // No tab change happens without a chosen scene. The check comes before the scene lookup,
        // which needs fixscene.id.
        if (ObjectUtils.isEmpty(this.getModel().getValue("fixscene"))) {
            // 未选择数据修复场景时，给予提示。
            this.getView().showMessage(ResManager.loadKDString("请选择场景", "DataFixToolFormPlugin_3", "hrmp-hric-formplugin", new Object[0]));
            return;
        }

        // 获取数据修复场景信息
        Long fixSceneId = this.getModel().getDataEntity().getLong("fixscene.id");
        // The scene is read fresh each time so that its prompt and number are current. Its number
        // selects the entry that is cleared when going back.
        DynamicObject dataFixScene = dataFixSceneEntityService.query("number,name,iscopy,prompt", fixSceneId);
        if (dataFixScene == null) {
            this.getView().showMessage(ResManager.loadKDString("场景不存在", "DataFixToolFormPlugin_2", "hrmp-hric-formplugin", new Object[0]));
            return;
        }

        // 展示说明
        getModel().setValue("prompt", dataFixScene.get("prompt"));
        getView().setEnable(Boolean.FALSE, new String[]{"prompt"});

        Tab tab = (Tab) formView.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        int tabIndex = 0;
        // Finds the position i of the active tab and activates i+1 or i-1. For example, a current
        // tab at 0 going forward activates item 1 and records "1". If no item matches, tabIndex
        // stays 0.
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (!control.getKey().equals(currentTab)) {
                continue;
            }
            if (forward) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                tabIndex = i + 1;

            } else {
                // 重置数据修复场景所在的分录
                getView().getModel().deleteEntryData(DataFixEnum.getEntryByNumber(dataFixScene.getString("number")));
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                tabIndex = i - 1;
            }
            break;
        }
        // Stored as a string because handleCtrlVisible compares against "0" and "1".
        formView.getFormShowParameter().setCustomParam("wizardTabIndex", tabIndex + "");
        // The prompt write and the entry deletion above are not counted as user changes, so a
        // later previous click does not ask for confirmation because of them.
        getView().getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the "buttonlast" confirm is handled here, and it steps back only when the result is
        // Yes.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equals(callBackId, "buttonlast")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                previous();
                handleCtrlVisible(getView());
            }
        }
    }

    /**
     * Used in edit status: shows the tab at index 1 directly and hides the step bar. It does not
     * set wizardTabIndex.
     */
    public void openDetail(IFormView formView) {
        Tab tab = (Tab) formView.getControl("tabap");
        int tabIndex = 1;
        tab.activeTab(tab.getItems().get(tabIndex).getKey());
        getView().setVisible(Boolean.FALSE, new String[]{"wizardap"});
    }

    /**
     * Every picker registered in registerListener and addUserF7SleListener gets the same extra
     * condition: initdatasource equal to "1".
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        QFilter initDataSourceFilter = new QFilter("initdatasource", "=", "1");
        beforeF7SelectEvent.addCustomQFilter(initDataSourceFilter);
    }
}
