/*
 * Reads and updates implementation items in hric_implitem. The two list queries filter by business
 * sub-area or by referenced business objects and return the fixed LIST_FIELDS columns. Id lookups
 * either call loadSingle or query caller-chosen fields, and updateImplItem writes an item back.
 * Conditions are chained with QFilter.and, so every condition of a query must hold.
 */
package kd.hrmp.hric.bussiness.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 实施项（hric_implitem）数据访问服务类
 */
public class ImplItemListDaoHelper {

    private static final HRBaseServiceHelper IMPL_ITEM_HELPER = new HRBaseServiceHelper("hric_implitem");

    private static final String LIST_FIELDS = "id, number, name, enable, isinitlog, impltype, category, bizsubarea, group,"
            + " entityobjscope, initfordatasource";

    /**
     * 业务子领域下可用及禁用的实施项
     *
     * @param bizSubAreaIds 业务子领域id
     * @return 实施项
     */
    public static DynamicObject[] getAvailableAndDisableImplByBizSubArea(Set<Long> bizSubAreaIds) {
        QFilter filter = new QFilter("bizsubarea.id", "in", bizSubAreaIds);
        // Both enable values "0" and "1" are accepted, so disabled items are listed together with
        // enabled ones; any other enable value is left out.
        filter.and(new QFilter("enable", "in", new String[] {"0", "1"}));
        return IMPL_ITEM_HELPER.query(LIST_FIELDS, new QFilter[] {filter});
    }

    /**
     * 使用这些业务对象的其他可用基础实施项（初始化方式不是“其他”）
     *
     * @param entityNumbers 业务对象编码
     * @param excludeIds 排除的实施项id（当前实施项）
     * @return 实施项
     */
    public static DynamicObject[] getImplByEntityNumber(List<String> entityNumbers, List<Long> excludeIds) {
        // An item matches when any number in its entityobjscope is in entityNumbers.
        QFilter filter = new QFilter("entityobjscope.number", "in", entityNumbers);
        // Example: an item that references one of the numbers is returned only if enable is "1",
        // category is "0", initfordatasource is anything but "C", and its id is not in excludeIds.
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("category", "=", "0"));
        filter.and(new QFilter("initfordatasource", "!=", "C"));
        filter.and(new QFilter("id", "not in", excludeIds));
        return IMPL_ITEM_HELPER.query(LIST_FIELDS, new QFilter[] {filter});
    }

    /**
     * 按id查询实施项
     *
     * @param implItemId 实施项id
     * @return 实施项
     */
    public static DynamicObject getImplItemById(long implItemId) {
        // The id is passed straight to loadSingle, unlike the list queries, which select only
        // named fields.
        return IMPL_ITEM_HELPER.loadSingle(implItemId);
    }

    /**
     * 按id查询实施项的集成方案（实施项页面保存的分录 dientryentity：来源系统、集成服务类型、集成方案）
     *
     * @param implItemId 实施项id
     * @return 实施项集成方案
     */
    public static DynamicObject getImplItemDiEntityById(Long implItemId) {
        // Makes the same loadSingle call as getImplItemById, so both return the same data. The
        // boxed Long parameter lets callers pass null, which is handed to loadSingle unchanged.
        return IMPL_ITEM_HELPER.loadSingle(implItemId);
    }

    /**
     * 按id查询实施项的指定字段
     *
     * @param selectFields 查询字段
     * @param ids 实施项id
     * @return 实施项
     */
    public static DynamicObject[] getImplItemObjectByIds(String selectFields, List<Long> ids) {
        // Only the caller's selectFields are loaded, so the caller must list every property it
        // later reads.
        return IMPL_ITEM_HELPER.query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 更新实施项
     *
     * @param implItem 实施项
     */
    public static void updateImplItem(DynamicObject implItem) {
        // Writes back the object the caller passes in, so any changes made to it are stored.
        IMPL_ITEM_HELPER.updateOne(implItem);
    }
}
