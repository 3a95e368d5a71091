/*
 * Abstract base for implementation-item edit forms. When the form opens in add mode with operate
 * set to compose, beforeBindData prefills the new item and loads all selected ids into the
 * base-item entry. setEntryInfo appends items to any entry without duplicating existing ones.
 * showImplItemF7 opens a picker whose filter is built by getImplItemF7QFilter from the subclass's
 * getEntryImplItemField, and the picker's close callback carries the entry key as its action id.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.bussiness.service.ImplItemListDaoHelper;
import kd.hrmp.hric.formplugin.web.util.ImplItemFormUtils;

/**
 * 实施项编辑页面插件基类: 组合实施项的新增, 分录中实施项(如前置实施项)的填充与 F7 选择
 */
public abstract class ImplItemBaseEditPlugin extends HRDataBaseEdit {

    /**
     * 组合实施项（列表“组合”打开, 参数 operate=compose、selectIdList）: 新增的实施项为所选基础实施项的组合,
     * 业务领域、业务子领域、接口数据来源取自所选实施项, 基础实施项分录填充所选实施项
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Any other status or operate value leaves binding untouched.
        if (showParameter.getStatus() != OperationStatus.ADDNEW
                || !HRStringUtils.equals((String) showParameter.getCustomParam("operate"), "compose")) {
            return;
        }
        // selectIdList must be present and hold comma-separated numeric ids. For example, 12,15
        // gives [12, 15], and a non-numeric part throws NumberFormatException.
        List<Long> implItemIds = Arrays.stream(((String) showParameter.getCustomParam("selectIdList")).split(","))
                .map(Long::valueOf).collect(Collectors.toList());
        // Group, sub-area and data source are taken from element 0 of the returned array only, and
        // the query fetches just those fields plus id.
        DynamicObject implItem = ImplItemListDaoHelper.getImplItemObjectByIds("id, group, bizsubarea, initfordatasource",
                implItemIds)[0];
        IDataModel model = this.getModel();
        model.setValue("category", "1");
        model.setValue("group", implItem.getDynamicObject("group"));
        model.setValue("bizsubarea", implItem.getDynamicObject("bizsubarea"));
        model.setValue("initfordatasource", implItem.getString("initfordatasource"));
        setEntryInfo("baseimplentry", "implitem", implItemIds);
    }

    /**
     * 按实施项id为分录填充实施项, 每个实施项一行(分录中已有的不重复添加)
     *
     * @param entryKey 分录标识
     * @param implItemField 分录中的实施项字段
     * @param implItemIds 实施项id, 按此顺序填充
     */
    protected void setEntryInfo(String entryKey, String implItemField, List<Long> implItemIds) {
        if (implItemIds == null || implItemIds.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        Set<Long> existIds = getEntryImplItemIds(entryKey, implItemField);
        // A LinkedHashSet drops repeated ids but keeps the caller's order, and then ids already in
        // the entry are removed. For example, [5, 7, 5] with 7 already present adds a single row
        // for 5.
        List<Long> addIds = new ArrayList<>(new LinkedHashSet<>(implItemIds));
        addIds.removeIf(existIds::contains);
        // Values set between beginInit and endInit are treated as initialization. The finally
        // block guarantees endInit runs even if creating a row or setting a value throws.
        model.beginInit();
        try {
            for (Long implItemId : addIds) {
                int row = model.createNewEntryRow(entryKey);
                model.setValue(implItemField, implItemId, row);
            }
        } finally {
            model.endInit();
        }
        // The entry control is refreshed once after all rows are added, not once per row.
        this.getView().updateView(entryKey);
    }

    /**
     * 打开实施项 F7 多选列表, 选择结果回调到本插件, 回调标识为分录标识
     *
     * @param entryKey 分录标识
     */
    protected void showImplItemF7(String entryKey) {
        ImplItemFormUtils.showImplItemF7(this.getView(), new CloseCallBack(this, entryKey), getImplItemF7QFilter(entryKey));
    }

    /**
     * 实施项 F7 的过滤条件: 排除分录中已选的实施项和当前实施项本身
     *
     * @param entryKey 分录标识
     * @return 过滤条件
     */
    protected QFilter getImplItemF7QFilter(String entryKey) {
        // The excluded ids are the entry's current items plus the item itself once it has an id.
        // An unsaved new item has id 0 and is not added.
        Set<Long> excludeIds = getEntryImplItemIds(entryKey, getEntryImplItemField());
        long currentId = this.getModel().getDataEntity().getLong("id");
        if (currentId != 0L) {
            excludeIds.add(currentId);
        }
        return new QFilter("id", "not in", excludeIds);
    }

    /**
     * 分录中的实施项字段
     *
     * @return 实施项字段标识
     */
    public abstract String getEntryImplItemField();

    /**
     * Rows whose item field is empty are skipped. The ids keep row order, and the result is a new
     * mutable set, which getImplItemF7QFilter then adds to.
     */
    private Set<Long> getEntryImplItemIds(String entryKey, String implItemField) {
        return this.getModel().getEntryEntity(entryKey).stream()
                .map(row -> row.getDynamicObject(implItemField))
                .filter(Objects::nonNull)
                .map(implItem -> implItem.getLong("id"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
