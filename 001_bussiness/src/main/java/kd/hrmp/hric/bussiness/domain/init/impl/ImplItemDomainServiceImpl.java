/*
 * Serves implementation items from entity services obtained through ServiceFactory. It groups
 * items by business sub-area, following chains of predecessor items through the mulfrontimpl
 * collection. It also validates composing items, returning a message or "" when valid. It adds or
 * removes belongimplitem links and disables items. It finds which business entities are already
 * used by enabled single items or by the sub-item rows of enabled compose items. Each query method
 * loads records with a fixed select list and works only on the loaded fields.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IBaseImplEntryEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.init.IImplItemDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.ImplItemMsgEnum;
import kd.hrmp.hric.common.util.QFilterUtils;

public class ImplItemDomainServiceImpl implements IImplItemDomainService {

    IImplItemEntityService iImplItemEntityService =
        ServiceFactory.getService(IImplItemEntityService.class);

    IBaseImplEntryEntityService iBaseImplEntryEntityService =
        ServiceFactory.getService(IBaseImplEntryEntityService.class);

    private static final String SELECT_PROP =
        "bizsubarea.id,mulfrontimpl.id,listseq,belongimplitem,industrytype,ismandatory,baseimplentry.implitem";


    /**
     * Returns a map from sub-area id to items ordered by listseq. Each item in the requested
     * sub-areas is included, plus every predecessor reached through mulfrontimpl, at any depth.
     * Predecessors are grouped under their own bizsubarea, so keys outside eBizSubAreaIdSet can
     * appear.
     */
    @Override
    public Map<Long, DynamicObjectCollection> getImplItemByBizSubArea(Set<Long> eBizSubAreaIdSet) {
        // 查询业务子领域下的实施项
        DynamicObject[] implItemDirect = iImplItemEntityService.queryByBizSubArea(
            SELECT_PROP, eBizSubAreaIdSet);

        List<DynamicObject> implItemList = Arrays.stream(implItemDirect).filter(Objects::nonNull)
            .collect(Collectors.toList());

        // Walks each direct item's predecessor chain, appending every predecessor found to
        // implItemList, so the list ends up holding direct items and predecessors together.
        Arrays.stream(implItemDirect).forEach(implItem -> getMulFrontImpl(
            implItem.getDynamicObjectCollection("mulfrontimpl"), implItemList));


        // Ids are re-queried so that all records, predecessors included, are reloaded with
        // SELECT_PROP and the shared enable condition. An id repeated in implItemList matches one
        // record only once.
        QFilter qFilter = new QFilter("id", "in",
            implItemList.stream().filter(Objects::nonNull).map(implItem -> implItem.getLong("id"))
                .collect(Collectors.toList()));
        qFilter.and(QFilterUtils.getEnableQFilter());

        DynamicObject[] itemsByIdList =
            iImplItemEntityService.query(SELECT_PROP, new QFilter[] {qFilter}, "listseq asc");

        // Records without a sub-area are dropped. groupingBy keeps the query's encounter order, so
        // each group stays in listseq ascending order.
        return Arrays.stream(itemsByIdList).filter(g -> g.getDynamicObject("bizsubarea") != null)
            .collect(Collectors.groupingBy(g -> g.getDynamicObject("bizsubarea").getLong("id"),
                Collectors.toCollection(DynamicObjectCollection::new)));
    }

    /**
     * Depth-first walk of predecessors. Each row's fbasedataid holds the referenced item, which is
     * appended to the accumulator before its own predecessors are visited. For A→B→C starting from
     * A's collection, the list gets B, then C.
     */
    private void getMulFrontImpl(DynamicObjectCollection mulFrontImplList,
        List<DynamicObject> implItemIdList) {
        // An empty collection ends this branch of the recursion.
        if (mulFrontImplList.isEmpty()) {
            return;
        }
        // 第一层前置实施项
        List<DynamicObject> recurMulFrontImpl =
            (List) mulFrontImplList.stream().filter(java.util.Objects::nonNull)
                .map(s -> s.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        // 收集所有前置实施项
        implItemIdList.addAll(recurMulFrontImpl);
        if (!recurMulFrontImpl.isEmpty()) {
            // 递归收集下一层级的前置实施项
            recurMulFrontImpl.forEach(s -> {
                // A referenced item loaded without the mulfrontimpl property ends the walk at that
                // depth.
                if (s != null && s.containsProperty("mulfrontimpl")) {
                    getMulFrontImpl(s.getDynamicObjectCollection("mulfrontimpl"), implItemIdList);
                }
            });
        }
    }

    /**
     * Appends the current level to relateImplItem. It then follows only the first predecessor row
     * of each item, reading the value at property index 1 of that row as the referenced item. It
     * resolves those ids against allImplItemList and recurses while the next level still has
     * predecessors.
     */
    private void buildResultArea(List<DynamicObject> allImplItemList,
        List<DynamicObject> implItemDirect, List<DynamicObject> relateImplItem) {
        relateImplItem.addAll(implItemDirect);

        Set<Long> implSet = implItemDirect.stream()
            .filter(it -> !CollectionUtils.isEmpty(it.getDynamicObjectCollection("mulfrontimpl")))
            .map(it -> it.getDynamicObjectCollection("mulfrontimpl")).map(it -> it.get(0))
            .map(it -> it.get(1)).map(gro -> (DynamicObject) gro)
            .map(it -> it.getLong("id")).collect(Collectors.toSet());

        List<DynamicObject> preImplItemList = allImplItemList.stream()
            .filter(it -> implSet.contains(it.getLong("id"))).collect(Collectors.toList());

        // 检查是否还有非空的多前置实施项集合
        boolean hasNonEmptyMulFrontImpl = preImplItemList.stream()
            .anyMatch(it -> !CollectionUtils.isEmpty(it.getDynamicObjectCollection("mulfrontimpl")));

        if (hasNonEmptyMulFrontImpl) {
            // 如果有非空的集合，继续递归调用
            buildResultArea(allImplItemList, preImplItemList, relateImplItem);
        }
    }


    /**
     * Returns the first failing rule's message, or "" when all pass. The rules are checked in this
     * order: at least two ids, no already-composed item, no mix of the two data sources, a single
     * sub-area, and at most ten ids. For example, eleven ids from one sub-area, all of source "A",
     * pass every check until the size limit.
     */
    @Override
    public String validateComposeOperation(List<Long> selectIdList) {
        if (CollectionUtils.isEmpty(selectIdList) || selectIdList.size() < 2) {
            return ImplItemMsgEnum.GE_TWO_SAME_BIZ_SUBAREA_IMPL_ITEM_COMPOSE.getMsg();
        }

        // 判断是否包含已组合实施项的实施项
        DynamicObject[] implItems = iImplItemEntityService
            .queryImplItemsByIdList("id,bizsubarea,category,initfordatasource", selectIdList);
        // Category "1" marks an item that is itself a composition.
        boolean hasComposeImplItem = Arrays.stream(implItems)
            .anyMatch(implItem -> HRStringUtils.equals("1",
                implItem.getString("category")));
        if (hasComposeImplItem) {
            return ImplItemMsgEnum.COMPOSED_IMPL_ITEM_NOT_SUPPORTED.getMsg();
        }

        // 如果是手工录入的实施项，只能组合手工这一种，不能跟缓存配备型的实施项组合到一起
        boolean hasManualImplItem = Arrays.stream(implItems).anyMatch(implItem -> HRStringUtils
            .equals("C", implItem.getString("initfordatasource")));
        boolean hasCacheImplItem = Arrays.stream(implItems).anyMatch(implItem -> HRStringUtils
            .equals("A", implItem.getString("initfordatasource")));
        // Only the mix of "C" and "A" is rejected; items with any other data source are not
        // restricted by this check.
        if (hasManualImplItem && hasCacheImplItem) {
            return ImplItemMsgEnum.MANUAL_IMPL_ITEM_NOT_SUPPORTED.getMsg();
        }

        // 是否存在多个不同业务子领域的实施项
        boolean hasMultiBizSubAreaByImplItems = Arrays.stream(implItems)
            .map(implItem -> implItem.getDynamicObject("bizsubarea").getLong("id")).distinct()
            .count() > 1;
        if (hasMultiBizSubAreaByImplItems) {
            return ImplItemMsgEnum.SAME_BIZ_SUBAREA_IMPL_ITEM_COMPOSE.getMsg();
        }

        // 校验数量
        if (selectIdList.size() > AppConstants.INT_TEN) {
            return ImplItemMsgEnum.LE_TEN_IMPL_ITEM_COMPOSE.getMsg();
        }
        return "";
    }


    /**
     * Valid when the composed item has from two to ten baseimplentry rows inclusive. One row
     * returns the at-least-two message and eleven rows return the at-most-ten message. Repeated
     * sub-items each count as a row.
     */
    @Override
    public String validateRepeatComposeImplItem(DynamicObject implItemDyn) {
        DynamicObjectCollection baseImplItemEntryCol =
            implItemDyn.getDynamicObjectCollection("baseimplentry");
        if (baseImplItemEntryCol.size() < 2) {
            return ImplItemMsgEnum.GE_TWO_IMPL_ITEM_COMPOSE.getMsg();
        }

        if (baseImplItemEntryCol.size() > AppConstants.INT_TEN) {
            return ImplItemMsgEnum.LE_TEN_IMPL_ITEM_COMPOSE.getMsg();
        }
        return "";
    }



    /**
     * Fills the caller's map with id to name; a repeated id keeps the last name seen.
     */
    private void setImplItemIdNameMap(Map<Long, String> implItemIdNameMap,
        DynamicObject[] implItemDyns) {
        Arrays.stream(implItemDyns).forEach(implItemDyn -> implItemIdNameMap
            .put(implItemDyn.getLong("id"), implItemDyn.getString("name")));
    }

    /**
     * 按id查询实施项的id和名称
     * 
     * @param implItemIdCol 实施项id集合
     * @return 实施项
     */
    private DynamicObject[] getImplItemDynsById(Collection implItemIdCol) {
        QFilter implItemQFilter = new QFilter("id", "in", implItemIdCol);
        return iImplItemEntityService.query("id,name",
            new QFilter[] {implItemQFilter});
    }

    /**
     * Maps each sub-item id to an enabled compose item, other than this one, that also contains
     * it. When a sub-item belongs to several, the toMap merge keeps the first row returned.
     */
    private Map<Long, Long> getSubItemToComposeItemMap(DynamicObject implItemDyn) {
        DynamicObject[] baseImplEntryDyns = getEnabledComposeImplItemDyns(implItemDyn);
        return Arrays.stream(baseImplEntryDyns).collect(Collectors.toMap(
            entryDyn -> entryDyn.getLong("implitem.id"),
            entryDyn -> entryDyn.getLong("parentimplitem"), (k1, k2) -> k1));
    }


    /**
     * 查询启用了的子项包含了该实施项的组合实施项
     * 
     * @param composeImplItemDyn 当前组合实施项
     * @return 子项包含了该实施项的组合实施项
     */
    private DynamicObject[] getEnabledComposeImplItemDyns(DynamicObject composeImplItemDyn) {
        DynamicObjectCollection baseImplItemEntryCol =
            composeImplItemDyn.getDynamicObjectCollection("baseimplentry");
        // Collects the ids of this composed item's sub-items from its entry rows.
        List<Long> baseImplItemIdList =
            baseImplItemEntryCol.stream().map(dyn -> dyn.getDynamicObject("implitem")
                .getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("implitem", "in", baseImplItemIdList);
        // Excludes this item's own rows so it is not matched against itself.
        qFilter.and(new QFilter("parentimplitem", "!=",
            composeImplItemDyn.getLong("id")));
        List<Long> enabledComImplItemIdList =
            iImplItemEntityService.queryEnabledComImplItemIdList();
        // 只取启用的组合实施项
        qFilter.and(new QFilter("parentimplitem", "in", enabledComImplItemIdList));
        return iBaseImplEntryEntityService.query(
            "implitem.id,parentimplitem",
            qFilter.toArray());
    }

    /**
     * Loads the items by id, sets enable to "0" on each and saves them all in one call.
     */
    @Override
    public void disableImplItemByIdSet(Set<Long> implItemIdSet) {
        DynamicObject[] implItemDyns =
            iImplItemEntityService.query("id,enable",
                implItemIdSet.toArray());
        Arrays.stream(implItemDyns).forEach(
            implItemDyn -> implItemDyn.set("enable", "0"));
        iImplItemEntityService.save(implItemDyns);
    }



    /**
     * Reads each related item's entityobjscope id, then returns the union of entity ids referenced
     * by enabled single items and by entry rows of enabled compose items.
     */
    @Override
    public Set<String> getEnabledImplItemRelEntitySet(List<DynamicObject> relatedImplItemDynList) {
        List<String> entityNumberList = relatedImplItemDynList.stream()
            .map(implItem -> implItem
                .getDynamicObject("entityobjscope")
                .getString("id"))
            .collect(Collectors.toList());
        Set<String> repeatEnableImplEntitySet = getEnabledBaseImplItemEntitySet(entityNumberList);
        repeatEnableImplEntitySet.addAll(getEnabledComImplItemEntitySet(entityNumberList));
        return repeatEnableImplEntitySet;
    }

    @Override
    public void updateBelongImplItem(Set<Long> implItemIdSet, DynamicObject implItem) {
        DynamicObject[] implItemDyns =
            iImplItemEntityService.query("id,belongimplitem",
                implItemIdSet.toArray());
        // A blank hric_implitem object is built only to obtain the row type of belongimplitem, so
        // new rows match the collection's type.
        DynamicObject implItemEntity =
            new DynamicObject(EntityMetadataCache.getDataEntityType("hric_implitem"));
        DynamicObjectType dynamicObjectType = implItemEntity
            .getDynamicObjectCollection("belongimplitem").getDynamicObjectType();

        // Appends one row pointing to implItem to each loaded item's belongimplitem. Existing
        // links are not checked, so a repeated call adds another row.
        Arrays.stream(implItemDyns).forEach(implItemDyn -> {
            DynamicObjectCollection belongImplItemList =
                implItemDyn.getDynamicObjectCollection("belongimplitem");
            MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
            DynamicObject dy = new DynamicObject(dynamicObjectType);
            dy.set("fbasedataid", implItem);
            dys.add(dy);
            belongImplItemList.addAll(dys);
        });
        iImplItemEntityService.save(implItemDyns);
    }

    /**
     * Uses the same select list as the sub-area query, but with no enable condition and no
     * ordering.
     */
    @Override
    public DynamicObject[] getImplItemByIds(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return iImplItemEntityService.query(SELECT_PROP, new QFilter[] {qFilter});
    }

    @Override
    public void removeBelongImplItem(List<Long> baseIds, DynamicObject implItemById) {
        DynamicObject[] implItemDyns = iImplItemEntityService
            .query("id,belongimplitem", baseIds.toArray());
        Arrays.stream(implItemDyns).forEach(implItemDyn -> {
            DynamicObjectCollection belongImplItemList =
                implItemDyn.getDynamicObjectCollection("belongimplitem");
            // Removes every row linking to implItemById. After a removal, i is stepped back so the
            // row shifted into slot i is checked next. For rows [X, X, Y] with X as the target,
            // both X rows are removed and Y stays.
            for (int i = 0; i < belongImplItemList.size(); i++) {
                DynamicObject dynamicObject = belongImplItemList.get(i);
                long id = dynamicObject.getDynamicObject("fbasedataid").getLong("id");
                if (implItemById.getLong("id") == id) {
                    belongImplItemList.remove(i);
                    i--;
                }
            }
        });
        iImplItemEntityService.save(implItemDyns);
    }

    /**
     * 获取重复生效的单一实施项对应的业务实体编码
     * 
     * @param entityNumberList 所有启用的单一实施项对应的业务实体编码
     * @return 重复生效的单一实施项对应的业务实体编码
     * @see IImplItemDomainService#getEnabledImplItemRelEntitySet(List)
     */
    private Set<String> getEnabledBaseImplItemEntitySet(List<String> entityNumberList) {
        // Matches items whose entityobjscope is in the list under the shared enable condition; the
        // Set drops repeated entity ids.
        QFilter baseImplFilter = new QFilter("entityobjscope", "in", entityNumberList);
        baseImplFilter.and(QFilterUtils.getEnableQFilter());
        DynamicObject[] baseImplImplDyns = iImplItemEntityService
            .query("entityobjscope", baseImplFilter.toArray());
        return Arrays.stream(baseImplImplDyns)
            .map(implItem -> implItem
                .getDynamicObject("entityobjscope")
                .getString("id"))
            .collect(Collectors.toSet());
    }

    /**
     * 获取重复生效的组合实施项对应的业务实体编码
     * 
     * @param entityNumberList 所有启用的单一实施项对应的业务实体编码
     * @return 重复生效的组合实施项对应的业务实体编码
     * @see IImplItemDomainService#getEnabledImplItemRelEntitySet(List)
     */
    private Set<String> getEnabledComImplItemEntitySet(List<String> entityNumberList) {
        // Searches entry rows whose sub-item's entityobjscope is in the list, keeping only rows
        // whose parent is in the enabled compose id list.
        QFilter entityFilter = new QFilter(
            "implitem.entityobjscope", "in",
            entityNumberList);
        List<Long> enabledComImplItemIdList =
            iImplItemEntityService.queryEnabledComImplItemIdList();
        entityFilter.and(
            new QFilter("parentimplitem", "in", enabledComImplItemIdList));
        DynamicObject[] dyns =
            iBaseImplEntryEntityService.query(
                "id,implitem.entityobjscope.id",
                entityFilter.toArray());
        return Arrays.stream(dyns)
            .map(dyn -> dyn.getDynamicObject("implitem")
                .getDynamicObject("entityobjscope").getString("id"))
            .collect(Collectors.toSet());
    }

}
