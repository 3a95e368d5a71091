package kd.hrmp.hric.formplugin.web;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.bussiness.service.RPCServiceHelper;

/**
 * 权限校验帮助类: 校验当前用户的权限项(如 4715a0df000000ac 修改、47150e89000000ac 查看)以及迁移计划的数据规则
 */
public class InitPermHelper {

    private static final Log LOG = LogFactory.getLog(InitPermHelper.class);

    /**
     * 初始化应用 id
     */
    private static final String APP_ID = "22/9TRQ536NA";

    /**
     * 迁移计划实体
     */
    private static final String ENTITY_INIT_PLAN = "hric_initplan";

    private InitPermHelper() {
    }

    /**
     * 校验当前用户是否没有权限项, 没有时在当前页面提示
     *
     * @param permItemId 权限项id
     * @param view 当前页面, 为空时不提示
     * @param entityNumber 校验权限的实体(菜单表单)
     * @return true 没有权限(调用方取消操作), false 有权限
     */
    public static boolean hasNotPermission(String permItemId, IFormView view, String entityNumber) {
        if (hasPermission(permItemId, entityNumber)) {
            return false;
        }
        if (view != null) {
            view.showTipNotification(getNoPermissionTip());
        }
        return true;
    }

    /**
     * 校验当前用户是否没有权限项(不提示)
     *
     * @param permItemId 权限项id
     * @param entityNumber 校验权限的实体(菜单表单)
     * @return true 没有权限, false 有权限
     */
    public static boolean hasNotPermission(String permItemId, String entityNumber) {
        return !hasPermission(permItemId, entityNumber);
    }

    /**
     * 校验当前用户是否没有权限项, 没有时在父页面提示(列表嵌在父页面中时, 提示显示在父页面上)
     *
     * @param permItemId 权限项id
     * @param view 当前页面
     * @param entityNumber 校验权限的实体(菜单表单)
     * @return true 没有权限(调用方取消操作), false 有权限
     */
    public static boolean hasPermShowTipForParent(String permItemId, IFormView view, String entityNumber) {
        if (hasPermission(permItemId, entityNumber)) {
            return false;
        }
        if (view != null) {
            IFormView parentView = view.getParentView();
            if (parentView == null) {
                view.showTipNotification(getNoPermissionTip());
            } else {
                parentView.showTipNotification(getNoPermissionTip());
                view.sendFormAction(parentView);
            }
        }
        return true;
    }

    /**
     * 校验迁移计划是否在当前用户的数据规则范围内
     *
     * @param planId 迁移计划id, 为 0 时没有要校验的计划
     * @param showTip 不在范围内或获取数据规则出错时是否提示
     * @param view 提示的页面, 可为空
     * @return true 在数据规则范围内, false 不在范围内或获取数据规则出错
     */
    public static boolean checkDataRule(long planId, boolean showTip, IFormView view) {
        if (planId == 0L) {
            return true;
        }
        QFilter dataRuleFilter;
        try {
            dataRuleFilter = RPCServiceHelper.getInitPlanDataRuleQFilter();
        } catch (Exception e) {
            LOG.error("[HRIC] InitPermHelper.checkDataRule: Call RPC IHRCSDataPermissionService-getDataRule failed", e);
            if (showTip && view != null) {
                view.showErrorNotification(ResManager.loadKDString("获取数据规则出错，请稍后再试或联系管理员。",
                        "InitPermHelper_1", "hrmp-hric-formplugin", new Object[0]));
            }
            return false;
        }
        if (dataRuleFilter == null) {
            return true;
        }
        boolean inScope = new HRBaseServiceHelper(ENTITY_INIT_PLAN)
                .isExists(new QFilter[]{new QFilter("id", "=", planId), dataRuleFilter});
        if (!inScope && showTip && view != null) {
            view.showTipNotification(getNoPermissionTip());
        }
        return inScope;
    }

    /**
     * 当前用户是否有实体上的权限项
     *
     * @param permItemId 权限项id
     * @param entityNumber 实体
     * @return 是否有权限
     */
    private static boolean hasPermission(String permItemId, String entityNumber) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, APP_ID, entityNumber, permItemId);
        if (!hasPerm) {
            LOG.info("[HRIC] user {} has no permission item {} on {}", userId, permItemId, entityNumber);
        }
        return hasPerm;
    }

    private static String getNoPermissionTip() {
        return ResManager.loadKDString("无当前菜单权限。", "InitPermHelper_0", "hrmp-hric-formplugin", new Object[0]);
    }
}
