/*
 * Builds, edits, serializes and copies trees of plan template records held as DynamicObject lists.
 * A new tree has a root plan (layer 1), one layer-2 plan for each business area that has
 * sub-areas, and one layer-3 plan for each sub-area. Each plan's structnumber is its parent's
 * structnumber plus "!" and its own id string, and its parent is a stub object holding only the
 * parent id. Plans in configmode "A" carry no implementation-item entries, while the others get
 * entry rows for items of their first sub-area. Edits work on a Base64-serialized list:
 * updatePlanTemp deserializes it into an id-keyed map, changes one plan (possibly adding or
 * removing descendants or touching every plan), and serializes the map's values back.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IImplItemEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitPlanEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPTplPlanEntityService;
import kd.hrmp.hric.bussiness.domain.init.IImplItemDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPTplPlanDomainService;
import kd.hrmp.hric.bussiness.service.PlanTemplateServiceHelper;
import kd.hrmp.hric.common.constants.PlanTemplateConstants;
import kd.hrmp.hric.common.util.HricCacheUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 计划模板领域服务
 */
public class PTplPlanDomainServiceImpl implements IPTplPlanDomainService, PlanTemplateConstants {

    private static final Log logger = LogFactory.getLog(PTplPlanDomainServiceImpl.class);

    private final IPTplPlanEntityService pTplPlanEntityService = ServiceFactory.getService(IPTplPlanEntityService.class);

    private final IImplItemDomainService implItemDomainService = ServiceFactory.getService(IImplItemDomainService.class);

    private final IInitPlanEntityService initPlanEntityService = ServiceFactory.getService(IInitPlanEntityService.class);

    /**
     * Used only by updateConfigMode, which queries implementation items directly by sub-area with
     * the fields belongimplitem, industrytype and ismandatory.
     */
    IImplItemEntityService iImplItemEntityService = ServiceFactory.getService(IImplItemEntityService.class);


    /**
     * Reads the stored plans of one root and returns them Base64-encoded, with each plan's item
     * entries reduced to id-only rows by toBase64String.
     */
    @Override
    public String loadPlanInfo(Long rootId) {
        List<DynamicObject> planInfoList = pTplPlanEntityService.queryByRootId(rootId);
        return toBase64String(planInfoList);
    }


    /**
     * Builds a whole new tree under rootId: a root plan whose parent id is 0 and whose
     * structnumber is just the root id string, then the layer-2 and layer-3 plans from
     * createPlanBody. Only layer-3 plans whose sub-area id appears among the fbasedataid_id values
     * of eBizSubArea receive item entries, and createPlanBody may shrink bizAreaCo in place.
     */
    @Override
    public List<DynamicObject> createPlanInfo(Long rootId, DynamicObjectCollection bizAreaCo,
                                              DynamicObjectCollection bizSubAreaCo, DynamicObjectCollection eBizSubArea) {
        List<DynamicObject> pTplPlanList = new ArrayList<>();

        //总计划
        ILocaleString rootName = new LocaleString(ResManager.loadKDString("总计划", "PlanTemplateEditPlugin_0", "hrmp-hric-business"));
        // The name takes one resource text and then gets a separate zh_TW text.
        rootName.setLocaleValue_zh_TW(ResManager.loadKDString("總計劃", "PlanTemplateEditPlugin_2", "hrmp-hric-business"));
        DynamicObject rootPlan = createPlanInfo(rootId, rootName, 0L, bizAreaCo, bizSubAreaCo, ID.toStringId(rootId));
        // Mode A on the root means its children stand in for items, so getImplItem skips it.
        rootPlan.set("configmode", "A");
        rootPlan.set("layer", 1);
        pTplPlanList.add(rootPlan);

        // 一级编制计划
        pTplPlanList.addAll(createPlanBody(rootId, bizAreaCo, bizSubAreaCo));

        //二级编制计划的实施事项
        getImplItem(pTplPlanList, eBizSubArea.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet()));

        return pTplPlanList;
    }


    /**
     * Converts the init plans with a given struct number into template plans, giving each a new
     * id, parent id and structnumber through the map built by PlanTemplateServiceHelper; name,
     * business area (from group), sub-areas, configmode, layer and industry type carry over.
     */
    @Override
    public List<DynamicObject> planTransToTemplate(String structNumber) {

        DynamicObject[] initPlanDynArr = initPlanEntityService.getByStructNumber(structNumber);
        Map<Object, Object> transFieldMap = PlanTemplateServiceHelper.transIdAndStructNumber(initPlanDynArr);
        List<DynamicObject> pTplPlanList = new ArrayList<>(initPlanDynArr.length);

        for (DynamicObject plan : initPlanDynArr) {
            // Each lookup is cast straight to long or String, so the map must hold a Long for
            // every plan id and every parent id looked up, including the top plan's parent, and a
            // String for every structnumber.
            long templateId = (long) transFieldMap.get(plan.getLong("id"));
            long parent = (long) transFieldMap.get(plan.getLong("parent.id"));
            String planStructNumber = (String) transFieldMap.get(plan.getString("structnumber"));

            ILocaleString name = plan.getLocaleString("name");
            DynamicObjectCollection bizArea = plan.getDynamicObjectCollection("group");
            DynamicObjectCollection bizSubArea = plan.getDynamicObjectCollection("bizsubarea");

            DynamicObject planTemplate = createPlanInfo(templateId, name, parent, bizArea, bizSubArea, planStructNumber);
            planTemplate.set("configmode", plan.getString("configmode"));
            planTemplate.set("layer", plan.getInt("layer"));
            planTemplate.set("industrytype", plan.getDynamicObject("industrytype"));
            // Item entries become id-only rows in the order of the init plan's itementryentity
            // rows, whereas simpleImplItem(DynamicObjectCollection) sorts by listseq.
            List<Long> implItemIdSet = plan.getDynamicObjectCollection("itementryentity")
                    .stream().map(s -> s.getLong("implitem.id")).collect(Collectors.toList());
            DynamicObjectCollection implItemCo = simpleImplItem(implItemIdSet);
            planTemplate.set("hric_ptplitementry", implItemCo);

            pTplPlanList.add(planTemplate);
        }
        return pTplPlanList;
    }


    /**
     * Creates a mode-A layer-2 plan for each business area that has at least one sub-area, then a
     * layer-3 plan for each of that area's sub-areas. All layer-2 plans come before any layer-3
     * plan in the result, and layer-3 plans follow the HashMap order of area ids, not the input
     * order.
     */
    public List<DynamicObject> createPlanBody(Long rootId, DynamicObjectCollection bizAreaCo, DynamicObjectCollection bizSubAreaCo) {
        List<DynamicObject> pTplPlanList = new ArrayList<>();

        long[] ids = ID.genLongIds(bizAreaCo.size() + bizSubAreaCo.size());
        int i = 0;

        //按业务子域所属业务域分组
        Map<Long, DynamicObjectCollection> bizSubAreaMap = bizSubAreaCo.stream()
                .collect(Collectors.groupingBy(subArea -> subArea.getLong("fbasedataid.group.id"),
                        Collectors.toCollection(DynamicObjectCollection::new)));

        // Sub-areas are grouped by the id of their base data's group, which is matched against
        // each area's fbasedataid_id; parentMap then records which layer-2 plan was made for each
        // area id so its sub-areas can be attached under it.
        Map<Long, DynamicObject> parentMap = new HashMap<>();
        //去除空业务域
        bizAreaCo.removeIf(bizArea1 -> !bizSubAreaMap.containsKey(bizArea1.getLong("fbasedataid_id")));
        // The removeIf just above edits the caller's collection in place: when called from
        // updateConfigMode that is the current plan's own ptplplbizarea, which loses every area
        // without sub-areas.
        for (DynamicObject bizArea : bizAreaCo) {
            Long bizAreaId = bizArea.getLong("fbasedataid_id");
            if (!bizSubAreaMap.containsKey(bizAreaId)) {
                continue;
            }
            long secondId = ids[i++];
            // Example: root id r and new id a give structnumber "r!a", each id in its
            // ID.toStringId form.
            String planStructNum = String.join("!",
                    ID.toStringId(rootId), ID.toStringId(secondId));
            //业务域
            DynamicObjectCollection bizAreaItemCo = new DynamicObjectCollection();
            bizAreaItemCo.add(bizArea);
            //新编制方案
            ILocaleString name = bizArea.getLocaleString("fbasedataid.name");
            // The layer-2 plan holds only this one business area and, as its sub-areas, that
            // area's group from bizSubAreaMap.
            DynamicObject planObj = createPlanInfo(secondId, name, rootId, bizAreaItemCo, bizSubAreaMap.get(bizAreaId), planStructNum);
            planObj.set("configmode", "A");
            planObj.set("layer", 2);
            pTplPlanList.add(planObj);
            parentMap.put(bizAreaId, planObj);
        }

        // Sub-areas whose group id matched no kept area have no parent plan and produce no layer-3
        // plan.
        bizSubAreaMap.forEach((k, v) -> {
            DynamicObject parentPlan = parentMap.get(k);
            if (parentPlan != null) {
                pTplPlanList.addAll(createPlanBizSubArea(parentPlan, v));
            }
        });

        return pTplPlanList;
    }


    /**
     * Creates one mode-B layer-3 plan per sub-area under bizAreaDyn, each inheriting the parent's
     * full ptplplbizarea list and holding just that one sub-area. The parent must have id,
     * structnumber and ptplplbizarea set; example: parent structnumber "r!a" and new id s give
     * "r!a!s".
     */
    public List<DynamicObject> createPlanBizSubArea(DynamicObject bizAreaDyn, DynamicObjectCollection bizSubAreaCo) {
        List<DynamicObject> pTplPlanList = new ArrayList<>();

        long[] ids = ID.genLongIds(bizSubAreaCo.size());
        int i = 0;
        for (DynamicObject bizSubArea : bizSubAreaCo) {
            DynamicObjectCollection bizSubAreaItemCo = new DynamicObjectCollection();
            bizSubAreaItemCo.add(bizSubArea);
            //新编制方案
            ILocaleString subName = bizSubArea.getLocaleString("fbasedataid.name");
            Long parentId = bizAreaDyn.getLong("id");
            DynamicObjectCollection bizAreaCoS = bizAreaDyn.getDynamicObjectCollection("ptplplbizarea");
            long thirdId = ids[i++];
            String planStructNum = String.join("!", bizAreaDyn.getString("structnumber"), ID.toStringId(thirdId));
            DynamicObject planSubObj = createPlanInfo(thirdId, subName, parentId, bizAreaCoS, bizSubAreaItemCo, planStructNum);
            planSubObj.set("configmode", "B");
            planSubObj.set("layer", 3);
            pTplPlanList.add(planSubObj);
        }
        return pTplPlanList;

    }


    /**
     * Fills a fresh template plan with the given values and enable "1"; parent is a separate empty
     * plan object holding only the parent id (0 for the root), and both area lists are rebuilt by
     * handleMulBaseData to fit this entity's multi-basedata fields. configmode, layer and items
     * are left to the caller.
     */
    private DynamicObject createPlanInfo(Long id, ILocaleString name, Long parent, DynamicObjectCollection bizArea,
                                         DynamicObjectCollection bizSubArea, String structNumber) {
        DynamicObject planSubObj = pTplPlanEntityService.generateEmptyDynamicObject();
        planSubObj.set("id", id);
        planSubObj.set("planname", name);
        DynamicObject parentObj = pTplPlanEntityService.generateEmptyDynamicObject();
        parentObj.set("id", parent);
        planSubObj.set("parent", parentObj);
        planSubObj.set("ptplplbizarea", handleMulBaseData(bizArea, "ptplplbizarea"));
        planSubObj.set("ptplplbizsubarea", handleMulBaseData(bizSubArea, "ptplplbizsubarea"));
        planSubObj.set("structnumber", structNumber);
        planSubObj.set("enable", "1");
        return planSubObj;
    }


    /**
     * Applies one field edit from the page to the cached tree and returns the new cache string.
     * currentId must equal String.valueOf of a plan id, otherwise the input string is returned
     * unchanged; an unknown field name changes nothing but still reserializes, and the output list
     * follows HashMap order of ids rather than the input order.
     */
    @Override
    public String updatePlanTemp(String pTplPlanCache, String currentId, String field, Object newValue) {
        Map<String, DynamicObject> pTplPlanMap = pTplPlanListToMap(pTplPlanCache);
        DynamicObject pTplPlan = pTplPlanMap.get(currentId);

        if (pTplPlan == null) {
            return pTplPlanCache;
        }

        if ("configmode".equals(field)) {
            // updateConfigMode may add child plans to the map or remove descendants before the new
            // mode is stored on the current plan.
            updateConfigMode(pTplPlanMap, currentId, newValue);
            pTplPlan.set(field, newValue);
        } else if ("planname".equals(field)) {
            // newValue must be a LocaleDynamicObjectCollection of per-locale rows; an empty one
            // keeps the old value and returns the input cache as is.
            if (CollectionUtils.isEmpty((DynamicObjectCollection) newValue)) {
                return pTplPlanCache;
            }
            pTplPlan.set(field, getLocalValueByField((LocaleDynamicObjectCollection) newValue, field));
        } else if ("plandescription".equals(field)) {
            if (CollectionUtils.isEmpty((DynamicObjectCollection) newValue)) {
                return pTplPlanCache;
            }
            pTplPlan.set(field, getLocalValueByField((LocaleDynamicObjectCollection) newValue, field));
        } else if ("deleteentry".equals(field)) {
            // Both entry edits pass the grid's remaining rows, which are rebuilt as id-only rows
            // sorted by each item's listseq.
            pTplPlan.set("hric_ptplitementry", simpleImplItem((DynamicObjectCollection) newValue));
        } else if ("fbasedataid".equals(field)) {
            pTplPlan.set("hric_ptplitementry", simpleImplItem((DynamicObjectCollection) newValue));
        } else if ("industrytype".equals(field)) {
            // An industry change is written to every plan in the tree, not only the current one.
            updateIndustryType(pTplPlanMap, currentId, (DynamicObject) newValue);
        }

        return SerializationUtils.serializeToBase64(new ArrayList<>(pTplPlanMap.values()));
    }


    /**
     * Sets the industry on all plans, then rebuilds item entries from the items of the current
     * plan's sub-areas. A non-A plan is rebuilt only if the item map holds its first sub-area,
     * that is, if that sub-area is among the current plan's sub-areas and has items; every other
     * plan keeps its entries.
     */
    private void updateIndustryType(Map<String, DynamicObject> pTplPlanMap, String currentId, DynamicObject newValue) {
        for (Map.Entry<String, DynamicObject> tplMap : pTplPlanMap.entrySet()) { //将新行业赋值给所有计划模板
            DynamicObject pTplDyn = tplMap.getValue();
            pTplDyn.set("industrytype", newValue);
        }
        DynamicObject pTplPlan = pTplPlanMap.get(currentId);
        DynamicObjectCollection bizSubAreaCollection = pTplPlan.getDynamicObjectCollection("ptplplbizsubarea");
        Set<Long> bizSubAreaSet = bizSubAreaCollection.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Map<Long, DynamicObjectCollection> implItemMap = implItemDomainService.getImplItemByBizSubArea(bizSubAreaSet);

        for (Map.Entry<String, DynamicObject> tplMap : pTplPlanMap.entrySet()) {
            DynamicObject dy = tplMap.getValue();
            if ("A".equals(dy.getString("configmode"))) {
                continue;
            }
            Long itemAreaId = dy.getDynamicObjectCollection("ptplplbizsubarea").get(0).getLong("fbasedataid_id");
            if (implItemMap.get(itemAreaId) == null) {
                continue;
            }
            DynamicObjectCollection bizSubAreaCol = dy.getDynamicObjectCollection("ptplplbizsubarea");
            if (bizSubAreaCol.size() == 0) {
                return;
            }

            DynamicObjectCollection implCollect;
            // Mode B keeps every matching item; any other non-A mode, such as C, keeps only
            // mandatory ones. An item matches when newValue is null, the item lists no industry,
            // or the row property at index 1 of one of its industry rows has newValue's id; items
            // with a non-empty belongimplitem are dropped.
            if ("B".equals(dy.getString("configmode"))) {
                implCollect = implItemMap.get(itemAreaId)
                        .stream()
                        .filter(it -> newValue == null || CollectionUtils.isEmpty(it.getDynamicObjectCollection("industrytype")) || it.getDynamicObjectCollection("industrytype")
                                .stream()
                                .anyMatch(dyn -> dyn.getDynamicObject(1).getLong("id") == newValue.getLong("id")))
                        .filter(it -> CollectionUtils.isEmpty(it.getDynamicObjectCollection("belongimplitem")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
            } else {
                implCollect = implItemMap.get(itemAreaId)
                        .stream()
                        .filter(it -> newValue == null || CollectionUtils.isEmpty(it.getDynamicObjectCollection("industrytype")) || it.getDynamicObjectCollection("industrytype")
                                .stream()
                                .anyMatch(dyn -> dyn.getDynamicObject(1).getLong("id") == newValue.getLong("id")))
                        .filter(it -> CollectionUtils.isEmpty(it.getDynamicObjectCollection("belongimplitem")))
                        .filter(it -> it.getBoolean("ismandatory"))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            dy.set("hric_ptplitementry", transImplItem(implCollect));
        }
    }

    /**
     * Reacts to a mode change of the current plan: mode A generates child plans and moves items
     * down to them, while any other value removes the descendants and puts items straight on this
     * plan.
     */
    private void updateConfigMode(Map<String, DynamicObject> pTplPlanMap, String currentId, Object newValue) {

        DynamicObject pTplPlan = pTplPlanMap.get(currentId);
        DynamicObjectCollection bizAreaCollection = pTplPlan.getDynamicObjectCollection("ptplplbizarea");
        DynamicObjectCollection bizSubAreaCollection = pTplPlan.getDynamicObjectCollection("ptplplbizsubarea");
        Set<Long> bizSubAreaSet = bizSubAreaCollection.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet());
        DynamicObject[] implItemDirect = iImplItemEntityService.queryByBizSubArea("belongimplitem,industrytype,ismandatory", bizSubAreaSet);
        List<DynamicObject> implItemDirectList = Arrays.stream(implItemDirect).collect(Collectors.toList());
        // With an industry set on the plan, only items listing no industry or listing that
        // industry (matched through the row property at index 1) are kept; this list is used only
        // by the non-A branch.
        if (pTplPlan.getDynamicObject("industrytype") != null) {
            implItemDirectList = implItemDirectList.stream()
                    .filter(it -> CollectionUtils.isEmpty(it.getDynamicObjectCollection("industrytype")) || it.getDynamicObjectCollection("industrytype").stream()
                            .anyMatch(dyn -> dyn.getDynamicObject(1).getLong("id") == pTplPlan.getDynamicObject("industrytype").getLong("id")))
                    .collect(Collectors.toList());
        }

        if ("A".equals(newValue.toString())) {
            List<DynamicObject> addPlanInfo;
            // A plan with parent id 0 is the root, so its children are business-area plans built
            // from its own area and sub-area lists, with currentId parsed as the root id; any
            // other plan gets one layer-3 child per sub-area.
            if (pTplPlan.getLong("parent.id") == 0) {
                addPlanInfo = createPlanBody(Long.valueOf(currentId), bizAreaCollection, bizSubAreaCollection);
            } else {
                addPlanInfo = createPlanBizSubArea(pTplPlan, bizSubAreaCollection);
            }

            // The current plan drops its own entries, and the new children get the items of the
            // current plan's sub-areas through getImplItem, which skips mode-A children.
            pTplPlan.set("hric_ptplitementry", null);
            getImplItem(addPlanInfo, bizSubAreaCollection.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet()));

            // New plans are keyed by their id string so that later edits can find them by
            // currentId.
            addPlanInfo.forEach(s -> {
                        DynamicObject object = pTplPlanMap.put(String.valueOf(s.getLong("id")), s);
                    }
            );
        } else {

            // Mode C narrows the items to mandatory ones; other non-A modes keep all matching
            // items.
            if ("C".equals(newValue.toString())) {
                implItemDirectList = implItemDirectList.stream().filter(it -> it.getBoolean("ismandatory")).collect(Collectors.toList());
            }

            //只保留未归属上级事项的实施事项,并移除当前计划的所有下级计划
            List<Long> implItemIdSet = implItemDirectList.stream().filter(it -> CollectionUtils.isEmpty(it.getDynamicObjectCollection("belongimplitem"))).map(s -> s.getLong("id")).collect(Collectors.toList());
            pTplPlan.set("hric_ptplitementry", simpleImplItem(implItemIdSet));

            // Descendants at any depth are found and then removed through the map's values view,
            // which removes them from pTplPlanMap itself.
            Set<Long> children = findChildren(pTplPlanMap.values(), pTplPlan.getLong("id"));
            pTplPlanMap.values().removeIf(s -> children.contains(s.getLong("id")));

        }
    }


    /**
     * Returns the ids of all descendants of currentId, not only direct children, by testing each
     * plan's ancestor chain with parentEqual.
     */
    private Set<Long> findChildren(Collection<DynamicObject> pTplPlanList, Long currentId) {
        List<DynamicObject> children = new ArrayList<>();
        for (DynamicObject dyn : pTplPlanList) {
            DynamicObject dynamicObject = parentEqual(pTplPlanList, dyn, currentId);
            if (dynamicObject != null) {
                children.add(dyn);
            }
        }
        return children.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Walks up from currentDyn through parent ids, returning a non-null plan as soon as a parent
     * id equals currentId and null once a plan with parent id 0 is reached. Example: root r, area
     * plan a under r, sub plan s under a; for s with currentId r it checks s's parent a, moves to
     * a, sees a's parent r and returns a. Each step scans the whole list for the parent, and the
     * last match wins.
     */
    private DynamicObject parentEqual(Collection<DynamicObject> pTplPlanList, DynamicObject currentDyn, Long currentId) {

        if (currentDyn.getLong("parent.id") == 0) {
            return null;
        }
        if (currentDyn.getLong("parent.id") == currentId) {
            return currentDyn;
        }
        AtomicReference<DynamicObject> pTplPlanDyn = new AtomicReference<>();
        pTplPlanList.forEach(pTplPlan -> {
            if (pTplPlan.getLong("id") == currentDyn.getLong("parent.id")) {
                pTplPlanDyn.set(pTplPlan);
            }
        });
        return parentEqual(pTplPlanList, pTplPlanDyn.get(), currentId);
    }


    /**
     * Turns per-locale rows into a LocaleString keyed by each row's localeid, taking the text from
     * the column named field; a repeated localeid keeps the later row.
     */
    private LocaleString getLocalValueByField(LocaleDynamicObjectCollection collection, String field) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject tempObj : collection) {
            map.put(tempObj.getString("localeid"), tempObj.getString(field));
        }
        return LocaleString.fromMap(map);
    }


    /**
     * Rebuilds multi-basedata rows with the row type of the given field on an empty template plan,
     * copying only fbasedataid_id and fbasedataid from each source row, so rows from other
     * entities such as init plans or page grids can be stored in template fields.
     */
    private DynamicObjectCollection handleMulBaseData(DynamicObjectCollection mulBaseData, String field) {
        DynamicObjectType type =
                pTplPlanEntityService.generateEmptyDynamicObject().getDynamicObjectCollection(field).getDynamicObjectType();
        MulBasedataDynamicObjectCollection dys = new MulBasedataDynamicObjectCollection();
        mulBaseData.forEach(bizArea -> {
            DynamicObject dynamicObject = new DynamicObject(type);

            dynamicObject.set("fbasedataid_id", bizArea.getLong("fbasedataid_id"));
            dynamicObject.set("fbasedataid", bizArea.getDynamicObject("fbasedataid"));
            dys.add(dynamicObject);
        });
        return dys;
    }

    /**
     * Gives every non-A plan entry rows for the items of its first sub-area, looked up once for
     * all the given sub-area ids; each non-A plan needs at least one sub-area row because the
     * first is read. Plans whose first sub-area has no items in the map keep whatever entries they
     * had.
     */
    private void getImplItem(List<DynamicObject> pTplPlanList, Set<Long> eBizSubAreaSet) {

        Map<Long, DynamicObjectCollection> implItemMap = implItemDomainService.getImplItemByBizSubArea(eBizSubAreaSet);
        for (DynamicObject dy : pTplPlanList) {
            if ("A".equals(dy.getString("configmode"))) {
                continue;
            }
            Long itemAreaId = dy.getDynamicObjectCollection("ptplplbizsubarea").get(0).getLong("fbasedataid_id");
            if (implItemMap.get(itemAreaId) == null) {
                continue;
            }
            DynamicObjectCollection bizSubAreaCollection = dy.getDynamicObjectCollection("ptplplbizsubarea");
            if (bizSubAreaCollection.size() == 0) {
                return;
            }
            dy.set("hric_ptplitementry", transImplItem(implItemMap.get(itemAreaId)));
        }
    }


    /**
     * Replaces each plan's item entries with id-only rows sorted by listseq before serializing, so
     * the passed plans are modified and the cache carries only item ids.
     */
    @Override
    public String toBase64String(List<DynamicObject> planInfoList) {
        for (DynamicObject planInfo : planInfoList) {
            DynamicObjectCollection implItemCollection = planInfo.getDynamicObjectCollection("hric_ptplitementry");
            planInfo.set("hric_ptplitementry", simpleImplItem(implItemCollection));
        }
        return SerializationUtils.serializeToBase64(planInfoList);
    }


    /**
     * Reads the cached string stored under "hric_ptplplan" plus the root id and deserializes it;
     * any exception from the cache read or the deserialization is logged and gives null, so
     * callers must handle null.
     */
    @Override
    public List<DynamicObject> fromBase64String(long rootId) {
        String cacheKey = "hric_ptplplan" + rootId;
        String base64String;
        try {
            base64String = HricCacheUtils.get(cacheKey, String.class);
            List<DynamicObject> pTplPlanList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(base64String);
            return pTplPlanList;
        } catch (Exception ex) {
            logger.error("Cache Data Failed：", ex);
            return null;
        }
    }


    /**
     * Deserializes a cache string produced by this class and indexes the plans by id.
     */
    public Map<String, DynamicObject> pTplPlanListToMap(String pTplPlanCache) {
        List<DynamicObject> pTplPlanList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(pTplPlanCache);
        return pTplPlanListToMap(pTplPlanList);
    }


    /**
     * Keys are String.valueOf of each plan id; with repeated ids the later plan wins.
     */
    @Override
    public Map<String, DynamicObject> pTplPlanListToMap(List<DynamicObject> pTplPlanList) {
        Map<String, DynamicObject> PlanTempMap = new HashMap<>(pTplPlanList.size());
        for (DynamicObject planTemp : pTplPlanList) {
            PlanTempMap.put(String.valueOf(planTemp.getLong("id")), planTemp);
        }
        return PlanTempMap;
    }

    /**
     * Every row needs fbasedataid loaded with id and listseq; the ids are ordered by listseq
     * ascending. An empty input gives an empty collection.
     */
    private DynamicObjectCollection simpleImplItem(DynamicObjectCollection implItemCo) {
        List<Long> itemIdSet = null;
        if (implItemCo.size() != 0) {
            itemIdSet = implItemCo.stream()
                    .map(ptEntry -> ptEntry.getDynamicObject("fbasedataid"))
                    .sorted(Comparator.comparing(item -> item.getLong("listseq")))
                    .map(s -> s.getLong("id"))
                    .collect(Collectors.toList());
        }
        if (itemIdSet == null) {
            return new DynamicObjectCollection();
        }
        return simpleImplItem(itemIdSet);
    }


    /**
     * Creates one entry row per id, with only fbasedataid_id set, in list order; repeated ids give
     * repeated rows.
     */
    private DynamicObjectCollection simpleImplItem(List<Long> implItemIdSet) {
        DynamicObjectCollection implItemCollection = new DynamicObjectCollection();
        implItemIdSet.forEach(implItemId -> {
            DynamicObject entryEntityRow = pTplPlanEntityService.generateEmptyEntryDynamicObject("hric_ptplitementry");
            entryEntityRow.set("fbasedataid_id", implItemId);
            implItemCollection.add(entryEntityRow);
        });
        return implItemCollection;
    }

    /**
     * Keeps only items with no parent item (empty belongimplitem) and stores both the item id and
     * the full item object on each new entry row.
     */
    private DynamicObjectCollection transImplItem(DynamicObjectCollection implItemIdCo) {
        DynamicObjectCollection implItemCollection = new DynamicObjectCollection();
        List<DynamicObject> implItemIdCollect = implItemIdCo.stream().filter(it -> CollectionUtils.isEmpty(it.getDynamicObjectCollection("belongimplitem"))).collect(Collectors.toList());
        implItemIdCollect.forEach(implItemDyn -> {
            DynamicObject entryEntityRow = pTplPlanEntityService.generateEmptyEntryDynamicObject("hric_ptplitementry");
            entryEntityRow.set("fbasedataid_id", implItemDyn.getLong("id"));
            entryEntityRow.set("fbasedataid", implItemDyn);
            implItemCollection.add(entryEntityRow);
        });
        return implItemCollection;
    }


    /**
     * Finds every template plan id under the given roots and deletes them in one call.
     */
    @Override
    public void deletePlanTemp(Set<Long> rootIdSet) {
        List<Long> list = pTplPlanEntityService.queryPlanTempIdByRootId(rootIdSet);
        pTplPlanEntityService.delete(list.toArray());
    }

    /**
     * Copies plans under new ids: id, parent id and structnumber are mapped through the table
     * PlanTemplateServiceHelper builds from the source list, while name, layer, areas, mode,
     * description, industry and item entries carry over.
     */
    @Override
    public List<DynamicObject> copyPTplPlanList(List<DynamicObject> pTplPlanList) {
        // 获取原单据 id与 structNumber 对象转换关系
        Map<Object, Object> transFieldMap =
                PlanTemplateServiceHelper.transIdAndStructNumber(pTplPlanList.toArray(new DynamicObject[0]));

        List<DynamicObject> planCopyList = new ArrayList<>(pTplPlanList.size());
        DynamicObject planCopy;
        for (DynamicObject plan : pTplPlanList) {
            planCopy = pTplPlanEntityService.generateEmptyDynamicObject();
            planCopy.set("id", transFieldMap.get(plan.getLong("id")));

            DynamicObject parentObj = pTplPlanEntityService.generateEmptyDynamicObject();
            parentObj.set("id", transFieldMap.get(plan.getLong("parent.id")));

            planCopy.set("parent", parentObj);
            planCopy.set("structnumber", transFieldMap.get(plan.getString("structnumber")));
            planCopy.set("layer", plan.getInt("layer"));
            planCopy.set("planname", plan.getLocaleString("planname"));

            planCopy.set("ptplplbizarea",
                    handleMulBaseData(plan.getDynamicObjectCollection("ptplplbizarea"), "ptplplbizarea"));
            planCopy.set("ptplplbizsubarea",
                    handleMulBaseData(plan.getDynamicObjectCollection("ptplplbizsubarea"), "ptplplbizsubarea"));
            planCopy.set("configmode", plan.getString("configmode"));
            planCopy.set("plandescription", plan.getString("plandescription"));
            planCopy.set("industrytype", plan.getDynamicObject("industrytype"));
            planCopy.set("hric_ptplitementry", plan.getDynamicObjectCollection("hric_ptplitementry"));
            planCopyList.add(planCopy);
        }
        return planCopyList;
    }

}
