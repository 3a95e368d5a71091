/*
 * Static helpers for the implementation item entity: opening one item in a new main tab, opening a
 * modal multi-select lookup list of items, and turning the lookup's selection into entry rows. The
 * lookup and its callback work as a pair. showImplItemF7 registers the caller's close callback,
 * and the caller passes the close event to handleImplItemF7Callback. That method reads the
 * selected primary keys and appends one row for each item not already in the entry.
 */
package kd.hrmp.hric.formplugin.web.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 实施项表单工具类: 打开实施项页面、实施项 F7 选择及其回填
 */
public class ImplItemFormUtils {

    /**
     * 实施项实体
     */
    private static final String ENTITY_IMPL_ITEM = "hric_implitem";

    private ImplItemFormUtils() {
    }

    /**
     * 在新页签中打开实施项页面
     * <p>
     * 以查看状态打开时视为从计划页面跳转(isPlanJump), 实施项页面隐藏其新增类按钮
     *
     * @param view 当前页面
     * @param implItemId 实施项id
     * @param status 打开状态
     * @param callBack 关闭回调, 可为空
     */
    public static void showImplItemForm(IFormView view, Long implItemId, OperationStatus status, CloseCallBack callBack) {
        // A null or 0 id means there is no item to show, so nothing opens.
        if (implItemId == null || implItemId == 0L) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(ENTITY_IMPL_ITEM);
        showParameter.setPkId(implItemId);
        showParameter.setStatus(status);
        // The flag is true only for VIEW status; any other status passes false.
        showParameter.setCustomParam("isPlanJump", status == OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (callBack != null) {
            showParameter.setCloseCallBack(callBack);
        }
        view.showForm(showParameter);
    }

    /**
     * 打开实施项 F7 多选列表(启用的实施项, 再按过滤条件过滤)
     *
     * @param view 当前页面
     * @param callBack 关闭回调, 选中的行作为返回数据
     * @param filter 过滤条件, 可为空
     */
    public static void showImplItemF7(IFormView view, CloseCallBack callBack, QFilter filter) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(ENTITY_IMPL_ITEM);
        // The page itself is the entity's F7 list form taken from its list form config, while the
        // bill form id stays the item entity.
        showParameter.setFormId(FormMetadataCache.getListFormConfig(ENTITY_IMPL_ITEM).getF7ListFormId());
        OpenStyle style = new OpenStyle();
        StyleCss css = new StyleCss();
        style.setShowType(ShowType.Modal);
        css.setWidth("900px");
        css.setHeight("600px");
        style.setInlineStyleCss(css);
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        // Lookup mode with multi-select returns the selected rows as close data, which is the
        // ListSelectedRowCollection the callback handler checks for.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(true);
        showParameter.setAppId("hric");
        showParameter.setHasRight(true);
        // The filter is passed through as given, including null.
        showParameter.getListFilterParameter().setFilter(filter);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }

    /**
     * 实施项 F7 选择后的回填: 将选中的实施项追加到分录中(分录中已有的不重复添加)
     *
     * @param view 当前页面
     * @param entryKey 分录标识
     * @param implItemField 分录中的实施项字段
     * @param event 关闭回调事件, 返回数据为选中的行
     */
    public static void handleImplItemF7Callback(IFormView view, String entryKey, String implItemField,
                                                ClosedCallBackEvent event) {
        // Closing without a selection brings other return data, such as null, and the entry is
        // left unchanged.
        if (!(event.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        // Keys are converted through their string form, so Long keys and numeric String keys both
        // become Long; null keys are dropped first.
        List<Long> selectedIds = ((ListSelectedRowCollection) event.getReturnData()).stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .filter(Objects::nonNull)
                .map(pk -> Long.valueOf(pk.toString()))
                .collect(Collectors.toList());
        addImplItemRows(view.getModel(), entryKey, implItemField, selectedIds);
        // The entry is refreshed once, after all rows are added.
        view.updateView(entryKey);
    }

    /**
     * 为分录中还没有的实施项各新增一行
     *
     * @param model 数据模型
     * @param entryKey 分录标识
     * @param implItemField 分录中的实施项字段
     * @param implItemIds 实施项id, 按此顺序添加
     */
    private static void addImplItemRows(IDataModel model, String entryKey, String implItemField, List<Long> implItemIds) {
        if (implItemIds == null || implItemIds.isEmpty()) {
            return;
        }
        // Existing ids come from the current rows; rows with no item set are ignored.
        Set<Long> existIds = model.getEntryEntity(entryKey).stream()
                .map(row -> row.getDynamicObject(implItemField))
                .filter(Objects::nonNull)
                .map(implItem -> implItem.getLong("id"))
                .collect(Collectors.toSet());
        // The LinkedHashSet drops repeated ids while keeping first-seen order. Example: selection
        // [5, 3, 5, 7] with 3 already in the entry adds rows for 5 and then 7.
        List<Long> addIds = new ArrayList<>(new LinkedHashSet<>(implItemIds));
        addIds.removeIf(existIds::contains);
        for (Long implItemId : addIds) {
            // Each remaining id gets a new row appended at the end, in selection order.
            int row = model.createNewEntryRow(entryKey);
            model.setValue(implItemField, implItemId, row);
        }
    }
}
