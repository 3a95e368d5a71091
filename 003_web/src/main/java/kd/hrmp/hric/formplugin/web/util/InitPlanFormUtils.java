/*
 * Static helpers for plan pages. autoGenerateItemEntry rebuilds the plan's item entry from the
 * items of the selected business sub-areas. It keeps only items that belong to no other item and
 * that fit the plan's industry, plus only mandatory ones when asked, and copies each item's fields
 * into a new row. linkInitPlan opens a plan in a new tab, using the edit bill for status A and the
 * detail form otherwise, and remembers the page in the session so that a repeat link reuses it.
 * handleCollaborationMode just hides the buttons it is given.
 */
package kd.hrmp.hric.formplugin.web.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;

/**
 * 迁移计划表单工具类: 实施项分录的自动生成、协作模式的按钮处理、打开计划页面
 */
public class InitPlanFormUtils {

    private static final Log LOG = LogFactory.getLog(InitPlanFormUtils.class);

    /**
     * 计划的实施项分录
     */
    private static final String ITEM_ENTRY = "itementryentity";

    /**
     * 生成分录时查询的实施项字段
     */
    private static final String IMPL_ITEM_FIELDS = "id,name,number,impltype,implsubtype,group,bizsubarea,entityobjscope,"
            + "usescene,mulfrontimpl,belongimplitem,industrytype,ismandatory,listseq";

    private InitPlanFormUtils() {
    }

    /**
     * 按计划的业务子领域和行业自动生成实施项分录(替换原有分录)
     * <p>
     * 取业务子领域下启用的、未归属组合实施项的实施项, 行业不限或包含计划行业的, 按排序号排列;
     * 与计划模板按配置方式生成实施项一致, 配置方式 C 只取必须执行的实施项
     *
     * @param model 计划数据模型
     * @param view 计划页面
     * @param onlyMandatory 是否只取必须执行的实施项(配置方式 C 时为 true, B 时为 false)
     * @param industry 计划的行业, 为空时不按行业过滤
     */
    public static void autoGenerateItemEntry(IDataModel model, IFormView view, boolean onlyMandatory, DynamicObject industry) {
        // The entry is cleared first, so even with no sub-areas the old rows are gone and the
        // refreshed entry is empty.
        model.deleteEntryData(ITEM_ENTRY);
        DynamicObjectCollection bizSubAreas = (DynamicObjectCollection) model.getValue("bizsubarea");
        if (CollectionUtils.isEmpty(bizSubAreas)) {
            view.updateView(ITEM_ENTRY);
            return;
        }
        // Sub-area ids are read from the multi-select rows' fbasedataid_id.
        Set<Long> bizSubAreaIds = bizSubAreas.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toSet());
        DynamicObject[] implItems = ServiceFactory.getService(IImplItemEntityService.class)
                .queryByBizSubArea(IMPL_ITEM_FIELDS, bizSubAreaIds);
        // An item with a non-empty belongimplitem belongs to another item and is left out. Rows
        // keep the order that queryByBizSubArea returns, because nothing is sorted here.
        List<DynamicObject> generateItems = Arrays.stream(implItems)
                .filter(implItem -> CollectionUtils.isEmpty(implItem.getDynamicObjectCollection("belongimplitem")))
                .filter(implItem -> isIndustryMatch(implItem, industry))
                .filter(implItem -> !onlyMandatory || implItem.getBoolean("ismandatory"))
                .collect(Collectors.toList());
        // The bulk fill is wrapped in beginInit and endInit, and the finally makes endInit run
        // even when a setValue throws.
        model.beginInit();
        try {
            for (DynamicObject implItem : generateItems) {
                int row = model.createNewEntryRow(ITEM_ENTRY);
                model.setValue("implitem", implItem, row);
                model.setValue("itemname", implItem.getLocaleString("name"), row);
                model.setValue("impltype", implItem.getString("impltype"), row);
                model.setValue("implsubtype", implItem.getString("implsubtype"), row);
                model.setValue("implgroup", implItem.getDynamicObject("group"), row);
                model.setValue("implbizsubarea", implItem.getDynamicObject("bizsubarea"), row);
                model.setValue("usescene", implItem.getString("usescene"), row);
                model.setValue("entityobjscope", implItem.getDynamicObject("entityobjscope"), row);
                // Prerequisites are set as an array of base data ids; an item without
                // prerequisites gives an empty array.
                Object[] frontImplIds = implItem.getDynamicObjectCollection("mulfrontimpl").stream()
                        .map(front -> front.get("fbasedataid_id"))
                        .toArray();
                model.setValue("mulfrontimpl", frontImplIds, row);
            }
        } finally {
            model.endInit();
        }
        LOG.info("[HRIC] generated {} implementation items for the plan (only mandatory: {})", generateItems.size(), onlyMandatory);
        // The entry is refreshed after endInit, so the client sees the finished set of rows.
        view.updateView(ITEM_ENTRY);
    }

    /**
     * 非协作模式下隐藏协作相关的按钮(数据验证的分配、开启、关闭)
     *
     * @param view 页面
     * @param hideButtons 要隐藏的按钮
     */
    public static void handleCollaborationMode(IFormView view, List<String> hideButtons) {
        if (CollectionUtils.isEmpty(hideButtons)) {
            return;
        }
        // All given keys are hidden in one call; a null or empty list hides nothing.
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[0]));
    }

    /**
     * 在新页签中打开计划: 待配置的计划打开计划编辑页面, 其余打开计划详情页面; 已打开时切换到该页面
     *
     * @param view 当前页面
     * @param planId 计划id
     */
    public static void linkInitPlan(IFormView view, Long planId) {
        // A null or 0 plan id opens nothing.
        if (planId == null || planId == 0L) {
            return;
        }
        DynamicObject plan = InitPlanServiceHelper.getPlansById(planId);
        if (plan == null) {
            LOG.warn("[HRIC] linkInitPlan: no plan with id {}", planId);
            return;
        }
        // Only status A plans open as an editable bill; every other status opens the detail form,
        // with the id passed as a custom parameter.
        boolean toBeConfigured = HRStringUtils.equals(plan.getString("planstatus"), "A");
        String formId = toBeConfigured ? "hric_initplan" : "hric_initplandetail";
        // The key combines the opener page id, form id and plan id, so each opener page keeps one
        // tab per plan. Example: opener page 'p1', form hric_initplan and plan 42 give
        // 'p1hric_initplan42'.
        String sessionKey = view.getPageId() + formId + planId;
        String pageId = SessionManager.getCurrent().get(sessionKey);
        FormShowParameter showParameter;
        // A remembered page id is reused only while its view still exists in the session;
        // otherwise a new show parameter is built.
        if (HRStringUtils.isEmpty(pageId) || SessionManager.getCurrent().getView(pageId) == null) {
            if (toBeConfigured) {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(planId);
                billShowParameter.setStatus(OperationStatus.EDIT);
                showParameter = billShowParameter;
            } else {
                showParameter = new FormShowParameter();
                showParameter.setCustomParam("id", planId);
            }
            showParameter.setFormId(formId);
            showParameter.setCaption(plan.getLocaleString("name").getLocaleValue());
        } else {
            // The stored show parameter keeps the existing page's id, so showForm is given that
            // same page again.
            showParameter = SessionManager.getCurrent().getFormShowParameter(pageId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
        // The key is rewritten on every call, so it always points at the page just shown.
        SessionManager.getCurrent().put(sessionKey, showParameter.getPageId());
    }

    /**
     * 行业不限(实施项未设行业)或实施项的行业包含计划的行业
     */
    private static boolean isIndustryMatch(DynamicObject implItem, DynamicObject industry) {
        // When the plan has no industry, every item passes.
        if (industry == null) {
            return true;
        }
        DynamicObjectCollection industryTypes = implItem.getDynamicObjectCollection("industrytype");
        // An item with no industries matches any plan; otherwise one of its industry ids must
        // equal the plan's industry id.
        return CollectionUtils.isEmpty(industryTypes)
                || industryTypes.stream().anyMatch(row -> row.getLong("fbasedataid_id") == industry.getLong("id"));
    }
}
