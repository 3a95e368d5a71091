/*
 * Checks, before a plan starts, whether any non-skipped item row lists a prerequisite item that is
 * not configured. A prerequisite counts as configured when it is a non-skipped row of this plan or
 * of another saved plan under the same top-level structure number. For each missing pair the check
 * appends one message line, then opens a yes/no confirm whose callback goes to the plan edit
 * plugin under the startup key. The page cache flag is the handshake between the confirm and the
 * next startup run, and doValidate consumes it.
 */
package kd.hrmp.hric.formplugin.web.plan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.formplugin.web.InitPlanEditPlugin;

/**
 * 计划启动前的前置实施项校验: 计划配置的实施项有前置实施项未在总计划中配置时, 请用户确认后再启动
 * <p>
 * 用户确认后计划插件记录确认标识并再次执行启动, 此时不再校验
 */
public class InitPlanFrontImplHandle {

    /**
     * 启动操作(确认框回调标识)
     */
    private static final String STARTUP = "startup";

    /**
     * 用户已确认前置实施项提示的页面缓存标识
     */
    private static final String FRONT_IMPL_CONFIRMED = "startup_frontimpl_confirmed";

    /**
     * 计划的实施项分录
     */
    private static final String ITEM_ENTRY = "itementryentity";

    private final InitPlanEditPlugin plugin;

    private final IDataModel model;

    /**
     * @param plugin 计划编辑插件, 确认框回调到该插件
     * @param model 计划数据模型
     */
    public InitPlanFrontImplHandle(InitPlanEditPlugin plugin, IDataModel model) {
        this.plugin = plugin;
        this.model = model;
    }

    /**
     * 校验前置实施项
     *
     * @return true 有未配置的前置实施项, 已请用户确认, 本次启动取消; false 校验通过或用户已确认
     */
    public boolean doValidate() {
        IFormView view = plugin.getView();
        IPageCache pageCache = view.getPageCache();
        // The flag is removed as soon as it is read, so only the one startup right after
        // confirming bypasses the check; any later startup is validated again.
        if (HRStringUtils.isNotEmpty(pageCache.get(FRONT_IMPL_CONFIRMED))) {
            pageCache.remove(FRONT_IMPL_CONFIRMED);
            return false;
        }
        // Plans whose config mode is not in CONFIG_MODE_LIST are not checked at all.
        if (!AppConstants.CONFIG_MODE_LIST.contains(ConvertUtils.toString(model.getValue("configmode")))) {
            return false;
        }
        DynamicObjectCollection itemEntry = model.getEntryEntity(ITEM_ENTRY);
        Set<Long> configuredIds = getConfiguredImplItemIds(itemEntry);
        StringBuilder detail = new StringBuilder();
        // Skipped rows add neither missing prerequisites nor configured ids.
        itemEntry.stream().filter(row -> !row.getBoolean("isskip")).forEach(row -> {
            DynamicObjectCollection frontImpls = row.getDynamicObjectCollection("mulfrontimpl");
            if (frontImpls == null) {
                return;
            }
            // Each prerequisite row holds the base data under fbasedataid, and empty references
            // are ignored. Example: row A lists prerequisites B and C and only B is configured, so
            // one line naming A and C is appended.
            frontImpls.stream()
                    .map(front -> front.getDynamicObject("fbasedataid"))
                    .filter(front -> front != null && !configuredIds.contains(front.getLong("id")))
                    .forEach(front -> detail.append(String.format(Locale.ROOT,
                            ResManager.loadKDString("“%1$s”的前置实施项“%2$s”未配置；", "InitPlanFrontImplHandle_1",
                                    "hrmp-hric-formplugin", new Object[0]),
                            getItemName(row), front.getString("name"))).append("\n"));
        });
        // An empty detail means every prerequisite was found, so the caller goes on with startup.
        if (detail.length() == 0) {
            return false;
        }
        view.showConfirm(ResManager.loadKDString("以下实施项的前置实施项未在总计划中配置，是否继续启动？", "InitPlanFrontImplHandle_0",
                        "hrmp-hric-formplugin", new Object[0]), detail.toString(), MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener(STARTUP, plugin));
        // True tells the caller to stop this startup; whether it runs again depends on the confirm
        // callback.
        return true;
    }

    /**
     * 总计划中配置(未跳过)的实施项: 当前计划分录中的, 以及同一总计划下其它计划已保存的
     */
    private Set<Long> getConfiguredImplItemIds(DynamicObjectCollection itemEntry) {
        // Rows from the entry on screen are collected first, so unsaved edits to this plan count
        // as configured.
        Set<Long> ids = new HashSet<>();
        itemEntry.stream().filter(row -> !row.getBoolean("isskip"))
                .map(row -> row.getDynamicObject("implitem"))
                .filter(implItem -> implItem != null)
                .forEach(implItem -> ids.add(implItem.getLong("id")));
        String structNumber = ConvertUtils.toString(model.getValue("structnumber"));
        if (HRStringUtils.isEmpty(structNumber)) {
            return ids;
        }
        // The top-level number is the part before the first '!'. For example, '100!200!300' gives
        // '100', so every plan under that top plan is searched.
        String masterStructNumber = structNumber.split("!")[0];
        long currentPlanId = model.getDataEntity().getLong("id");
        // The current plan's saved rows are left out, because its on-screen entry was already
        // collected above.
        Arrays.stream(InitPlanServiceHelper.getImplItemPlanByStructNumber(masterStructNumber))
                .filter(plan -> plan.getLong("id") != currentPlanId)
                .flatMap(plan -> plan.getDynamicObjectCollection(ITEM_ENTRY).stream())
                .filter(row -> !row.getBoolean("isskip"))
                .map(row -> row.getDynamicObject("implitem"))
                .filter(implItem -> implItem != null)
                .forEach(implItem -> ids.add(implItem.getLong("id")));
        return ids;
    }

    /**
     * Prefers the row's own item name, then the referenced item's name, and gives an empty string
     * when the row has no item.
     */
    private static String getItemName(DynamicObject row) {
        String itemName = row.getString("itemname");
        if (HRStringUtils.isNotEmpty(itemName)) {
            return itemName;
        }
        DynamicObject implItem = row.getDynamicObject("implitem");
        return implItem == null ? "" : implItem.getString("name");
    }
}
