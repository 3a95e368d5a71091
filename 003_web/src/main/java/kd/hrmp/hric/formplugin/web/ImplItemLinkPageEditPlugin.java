/*
 * Manages two lists of page links, "input" and "check", on an implementation item form. Each list
 * is kept as JSON: a map from a running number to a key/value pair, plus a "maxcount" entry that
 * holds the highest number. The JSON is stored in the inputpageaddr or checkpageaddr field and
 * mirrored in the page cache under inputMenuPageCache or checkMenuPageCache. Loading the record
 * rebuilds the link panels from those fields. A vector icon opens a modal quick-launch config, and
 * its close callback merges the picks into the panel, the cache and the field, while a delete icon
 * removes one entry. Links picked for input are also added to the check list unless it already
 * holds five.
 */
package kd.hrmp.hric.formplugin.web;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.InitPlanServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.formplugin.web.util.InitFormUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ImplItemLinkPageEditPlugin extends StructurePagePlugin {

    /**
     * Next number for a link control and its JSON entry key; findMaxCount resets it to the stored
     * maximum plus one, and addLinkPanel post-increments it for each link.
     */
    private int tempCount = 1;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dyc = this.getModel().getDataEntity();
        if (ObjectUtils.isEmpty(dyc)) {
            return;
        }
        // A preset record opens read-only; the status is changed before the status check below, so
        // preset records also reach setLockField.
        if (dyc.getBoolean("issyspreset")) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
        // Panels are built from the saved fields with isDb false, so only the cache is filled and
        // the field, which already holds this JSON, is not rewritten.
        loadlinkPanel(dyc.getString("inputpageaddr"), "input");
        loadlinkPanel(dyc.getString("checkpageaddr"), "check");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (HRStringUtils.equals(status.name(), OperationStatus.EDIT.name()) || HRStringUtils.equals(status.name(), OperationStatus.VIEW.name())) {
            setLockField();
        }
    }

    /**
     * When InitPlanServiceHelper reports, for the selected sub business area id, that base fields
     * may not be updated, lockField is called with false for the five base-field controls.
     */
    private void setLockField() {
        DynamicObject subBizArea = (DynamicObject) this.getModel().getValue("bizsubarea");
        if (!InitPlanServiceHelper.isUpdateBaseField(subBizArea.getLong("id"))) {
            InitFormUtils.lockField(false, this.getControl("group"));
            InitFormUtils.lockField(false, this.getControl("bizsubarea"));
            InitFormUtils.lockField(false, this.getControl("entityobjscope"));
            InitFormUtils.lockField(false, this.getControl("initfordatasource"));
            InitFormUtils.lockField(false, this.getControl("impltype"));
        }
    }

    /**
     * Empty addresses add nothing; otherwise the raw JSON goes into the cache first, and
     * addLinkPanel then reads it to find the next number and to merge.
     */
    private void loadlinkPanel(String pageaddr, String type) {
        if (HRStringUtils.isEmpty(pageaddr)) {
            return;
        }
        getPageCache().put(type + "MenuPageCache", pageaddr);

        Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(pageaddr, Map.class);
        // The "maxcount" entry is bookkeeping, not a link, so it is dropped before the pairs are
        // built.
        linkPageMaps.remove("maxcount");
        List<Pair<String, String>> menuList = new ArrayList<>();
        linkPageMaps.values().forEach(map -> {
            menuList.add(Pair.of(map.get("key"), map.get("value")));
        });
        if (!CollectionUtils.isEmpty(menuList)) {
            this.addLinkPanel(menuList, type, Boolean.FALSE);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"inputvectorap", "checkvectorap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (HRStringUtils.equals(formOperate.getOperateKey(), "save")) {
            DynamicObject dyc = this.getModel().getDataEntity();
            delOldValue(dyc);
        }
    }

    /**
     * On save, fields that do not apply to the chosen data source are cleared: source "A" clears
     * descforinput and inputpageaddr, source "C" clears four fields, and any other value keeps
     * everything.
     */
    private void delOldValue(DynamicObject dyc) {
        switch (dyc.getString("initfordatasource")) {
            case "A":
                setValue("descforinput", "inputpageaddr");
                break;
            case "C":
                setValue("entityobjscope", "initimporttemplat", "middletableconf", "implclass");
                break;
            default:
                break;
        }
    }

    private void setValue(String... args) {
        Arrays.stream(args).forEach(value -> {
            this.getModel().setValue(value, null);
        });
    }


    @Override
    public void click(EventObject e) {
        super.click(e);
        String opKey = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            opKey = ((Control) source).getKey();
        }
        // Both prefixes, "input" and "check", are five letters long, so the first five characters
        // of the control key give the list type.
        String keyType = opKey.substring(0, 5);
        if (opKey.endsWith("vectorap")) {
            showF7(keyType);
        } else if (opKey.contains("iconap_del")) {
            removeQuickLaunchFromView(opKey, keyType, keyType + "linkpanel");
        } else if (opKey.contains("iconap")) {
            Map<String, Object> params = new HashMap();
            params.put("pageResource", "implitem");
            params.put("pageLinkType", "");
            this.openPage(opKey, keyType, params);
        }
    }


    /**
     * The current menu map is passed only when the cache holds links, so the config form can show
     * what is already chosen; the callback id is the type plus "linkPageConfigCallBack".
     */
    private void showF7(String keyType) {
        FormShowParameter fsp = new FormShowParameter();
        if (!HRStringUtils.isEmpty(this.getPageCache().get(keyType + "MenuPageCache"))) {
            fsp.setCustomParam("menuMap", SerializationUtils.toJsonString(this.getCurrConfigMap(keyType)));
        }
        fsp.setShowTitle(true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId("bos_quicklaunchconfig");
        fsp.setCloseCallBack(new CloseCallBack(this, keyType + "linkPageConfigCallBack"));
        // The app id is cleared before the modal opens, and closedCallBack sets it back to "hric".
        this.getView().getFormShowParameter().setAppId(null);
        this.getView().showForm(fsp);
    }

    private void removeQuickLaunchFromView(String key, String type, String panel) {
        // The key is the type (5 chars) plus "iconap_del" (10 chars) plus the number, so the
        // number starts at index 15, e.g. "checkiconap_del4" gives "4" and removes
        // "checkiflexpanel4".
        String num = key.substring(15);
        Container c = this.getView().getControl(panel);
        c.deleteControls(new String[]{type + "iflexpanel" + num});
        delCacheAndPageFieldData(num, type + "MenuPageCache", type + "pageaddr");
    }

    /**
     * Removes one numbered entry from the cached JSON, recomputes "maxcount" and writes the result
     * to the cache and to the page-address field; when the last link is removed, both become null
     * instead of "{}".
     */
    private void delCacheAndPageFieldData(String num, String cache, String addr) {
        String pageCache = this.getPageCache().get(cache);
        if (HRStringUtils.isNotEmpty(pageCache)) {
            Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(pageCache, Map.class);
            linkPageMaps.remove(num);
            linkPageMaps.remove("maxcount");
            if (!CollectionUtils.isEmpty(linkPageMaps)) {
                // The maximum is taken in string order over the remaining keys and becomes the new
                // "maxcount" value.
                String max = linkPageMaps.keySet().stream().max(Comparator.naturalOrder()).orElse("");
                linkPageMaps.put("maxcount", new HashMap<String, String>() {{
                    put("key", "maxcount");
                    put("value", max);
                }});
            }
            String dataStr = SerializationUtils.toJsonString(linkPageMaps);
            this.getPageCache().put(cache, HRStringUtils.equals(dataStr, "{}") ? null : dataStr);
            this.getModel().setValue(addr, HRStringUtils.equals(dataStr, "{}") ? null : dataStr);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Restores the app id that showF7 cleared before the modal opened.
        this.getView().getFormShowParameter().setAppId("hric");
        super.closedCallBack(e);
        String actionId = e.getActionId();
        List<Map<String, String>> retDatas = (List) e.getReturnData();
        if (CollectionUtils.isEmpty(retDatas)) {
            return;
        }
        List<Pair<String, String>> menuList = new ArrayList<>();
        // Custom URL links become (title, JSON with pageUrl/imgUrl); menu picks become (app id,
        // menu id).
        retDatas.forEach(data -> {
            if (data.containsKey("cache_linkUrl")) {
                menuList.add(Pair.of(data.get("cache_linkTitle"), linkUrlInit(data)));
            } else {
                menuList.add(Pair.of(data.get("cache_sel_appId"), data.get("cache_sel_menuId")));
            }
        });
        if ("inputlinkPageConfigCallBack".equals(actionId)) {
            // The copy and both cached sets are taken before addLinkPanel rewrites the input
            // cache, so the auto-fill works on the state as it was before this pick.
            List<Pair<String, String>> menuListCopy = new ArrayList<>(menuList.size());
            menuListCopy.addAll(menuList);
            Set<Pair<String, String>> inputPageLinkSet = pageLinkCache2Set(this.getPageCache().get("inputMenuPageCache"));
            Set<Pair<String, String>> checkPageLinkSet = pageLinkCache2Set(this.getPageCache().get("checkMenuPageCache"));
            this.addLinkPanel(menuList, "input", Boolean.TRUE);
            // A check list that already holds five links is left unchanged.
            if (checkPageLinkSet.size() == AppConstants.INT_FIVE.intValue()) {
                return;
            }
            autoFillCheckPageLink(menuListCopy, inputPageLinkSet, checkPageLinkSet);
        } else if ("checklinkPageConfigCallBack".equals(actionId)) {
            this.addLinkPanel(menuList, "check", Boolean.TRUE);
        }
    }

    /**
     * Builds a JSON object that has pageUrl and imgUrl only when each value is non-empty; the
     * "pageUrl" text is what addLinkPanel later uses to tell URL links from menu links.
     */
    private String linkUrlInit(Map<String, String> dataMap) {
        Map<String, String> extUrlMap = new HashMap<>();
        String cacheLinkUrl = dataMap.get("cache_linkUrl");
        String cacheLinkIcon = dataMap.get("cache_linkIcon");
        if (HRStringUtils.isNotEmpty(cacheLinkUrl)) {
            extUrlMap.put("pageUrl", cacheLinkUrl);
        }
        if (HRStringUtils.isNotEmpty(cacheLinkIcon)) {
            extUrlMap.put("imgUrl", cacheLinkIcon);
        }
        return JSONObject.toJSONString(extUrlMap);
    }

    /**
     * When the check list is empty, only the new picks are added; otherwise the previous input
     * links come first, then the new picks whose values are not among them, and addLinkPanel
     * merges that with the existing check links.
     */
    private void autoFillCheckPageLink(List<Pair<String, String>> menuListCopy, Set<Pair<String, String>> inputPageLinkSet, Set<Pair<String, String>> checkPageLinkSet) {
        //校验页面已有链接时，先与录入页面链接合并去重，再把结果填充到校验页面
        if (!CollectionUtils.isEmpty(checkPageLinkSet)) {
            menuListCopy = removeDuplication(menuListCopy, inputPageLinkSet);
        }
        this.addLinkPanel(menuListCopy, "check", Boolean.TRUE);
    }

    /**
     * Parses a cached link JSON into an ordered set of (key, value) pairs without "maxcount"; an
     * empty cache gives an empty set.
     */
    Set<Pair<String, String>> pageLinkCache2Set(String cacheStr) {
        if (HRStringUtils.isNotEmpty(cacheStr)) {
            Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(cacheStr, Map.class);
            linkPageMaps.remove("maxcount");
            Set<Pair<String, String>> cacheLinkSet = new LinkedHashSet<>(linkPageMaps.size());
            for (Map.Entry<String, Map<String, String>> entry : linkPageMaps.entrySet()) {
                cacheLinkSet.add(Pair.of(entry.getValue().get("key"), entry.getValue().get("value")));
            }
            return cacheLinkSet;
        }
        return new LinkedHashSet<>();
    }


    /**
     * 去除缓存中的重复数据，最多保留五个链接
     */
    private List<Pair<String, String>> checkRetDatas(List<Pair<String, String>> menuList, String type, boolean isDb) {
        // With cached links, every existing control is deleted and the cache is cleared, so the
        // merged list below can be re-added in full under new numbers.
        String cacheValue = this.getPageCache().get(type + "MenuPageCache");
        Map<String, Map<String, String>> linkPageMaps = new HashMap<>();
        if (HRStringUtils.isNotEmpty(cacheValue)) {
            linkPageMaps = SerializationUtils.fromJsonString(cacheValue, Map.class);
        }
        //判断缓存是否有值
        if (!ObjectUtils.isEmpty(linkPageMaps)) {
            // 清除缓存和面板中已有的链接控件，后续按合并结果重新添加
            List<String> countList = linkPageMaps.keySet().stream().collect(Collectors.toList());
            countList.remove("maxcount");
            Container c = this.getView().getControl(type + "linkpanel");
            countList.forEach(count -> c.deleteControls(new String[]{type + "iflexpanel" + count}));
            this.getPageCache().remove(type + "MenuPageCache");
            if (isDb) {
                this.getModel().setValue(type + "pageaddr", null);
            }
            //去除缓存中的重复数据，取并集
            linkPageMaps.remove("maxcount");
            Set<Pair<String, String>> cacheLinkSet = new LinkedHashSet<>(linkPageMaps.size());
            for (Map.Entry<String, Map<String, String>> entry : linkPageMaps.entrySet()) {
                cacheLinkSet.add(Pair.of(entry.getValue().get("key"), entry.getValue().get("value")));
            }
            // Cached links come first in the merged result, so when the cap applies, new picks are
            // the ones dropped.
            menuList = removeDuplication(menuList, cacheLinkSet);
        }

        // Example: three cached links plus four new distinct picks make seven; a confirm message
        // is shown and only the first five are kept.
        if (menuList.size() > AppConstants.INT_FIVE) {
            this.getView().showConfirm(ResManager.loadKDString("页面链接最多可配置五个，超出部分已自动忽略，如需调整，请重新选择！",
                    "ImplItemLinkPageEditPlugin_0", "hrmp-hric-formplugin"), MessageBoxOptions.OK);
            return menuList.subList(0, AppConstants.INT_FIVE);
        }
        return menuList;
    }

    /**
     * Merges new links into the cached set. New pairs whose value matches a cached value, ignoring
     * case, are dropped. Example: cache {(a,"MENU1")}, new [(a,"menu1"),(b,"x")] gives
     * [(a,"MENU1"),(b,"x")].
     */
    private List<Pair<String, String>> removeDuplication(List<Pair<String, String>> menuList, Set<Pair<String, String>> cacheLinkSet) {
        Set<Pair<String, String>> menuLinkSet = new LinkedHashSet<>(menuList);
        Set<String> cacheMenuIdSet = cacheLinkSet.stream().map(menu -> menu.getValue().toUpperCase(Locale.ROOT)).collect(Collectors.toSet());
        Iterator<Pair<String, String>> it = menuLinkSet.iterator();
        while (it.hasNext()) {
            Pair<String, String> link = it.next();
            if (cacheMenuIdSet.contains(link.getValue().toUpperCase(Locale.ROOT))) {
                it.remove();
            }
        }
        // This appends to the caller's set as well as building the result.
        cacheLinkSet.addAll(menuLinkSet);
        return new ArrayList<>(cacheLinkSet);
    }

    /**
     * Builds one flex panel per link under the type's link panel, numbering them from tempCount,
     * then stores the numbered map in the cache and, when isDb is true, in the page-address field.
     */
    private void addLinkPanel(List<Pair<String, String>> menuList, String type, boolean isDb) {
        if (CollectionUtils.isEmpty(menuList)) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList(menuList.size());
        Map<String, Map<String, String>> pageMap = new HashMap<>();
        // tempCount is moved past the stored maximum before checkRetDatas deletes the old
        // controls, so the re-added controls get numbers that have not been used before.
        String pageaddr = this.getPageCache().get(type + "MenuPageCache");
        if (HRStringUtils.isNotEmpty(pageaddr)) {
            findMaxCount(pageaddr);
        }
        menuList = checkRetDatas(menuList, type, isDb);
        menuList.forEach(menuPair -> {
            FlexPanelAp flexAp;
            // A value that contains "pageUrl" is treated as a custom URL link and its pair is
            // passed to createFlexAp; otherwise the value is a menu id and its AppMenuInfo is
            // passed.
            if (menuPair.getValue().contains("pageUrl")) {
                pageMap.put(tempCount + "", new HashMap<String, String>() {{
                    put("key", menuPair.getKey());
                    put("value", menuPair.getValue());
                }});
                flexAp = createFlexAp(type, menuPair, null, tempCount++, this.getView());
            } else {
                AppMenuInfo appMenuInfo = getAppMenuInfo(menuPair);
                pageMap.put(tempCount + "", new HashMap<String, String>() {{
                    put("key", menuPair.getKey());
                    put("value", menuPair.getValue());
                }});
                flexAp = createFlexAp(type, null, appMenuInfo, tempCount++, this.getView());
            }
            list.add(flexAp.createControl());
        });
        Container c = this.getView().getControl(type + "linkpanel");
        c.addControls(list);
        createOrUpdateCacheAndDb(pageMap, type, isDb);
    }

    /**
     * Looks up the menu in AppMetadataCache by app id, trying the menu id in upper case, then in
     * lower case, then as given; null if none match.
     */
    private AppMenuInfo getAppMenuInfo(Pair<String, String> menuPair) {
        AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(menuPair.getKey(), menuPair.getValue().toUpperCase(Locale.ROOT));
        if (appMenuInfo == null) {
            appMenuInfo = AppMetadataCache.getAppMenuInfo(menuPair.getKey(), menuPair.getValue().toLowerCase(Locale.ROOT));
        }
        if (appMenuInfo == null) {
            appMenuInfo = AppMetadataCache.getAppMenuInfo(menuPair.getKey(), menuPair.getValue());
        }
        return appMenuInfo;
    }


    /**
     * Reads the "maxcount" value; an empty value counts as 1. Example: "3" sets tempCount to 4.
     */
    private void findMaxCount(String pageaddr) {
        Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(pageaddr, Map.class);
        String s = linkPageMaps.get("maxcount").get("value");
        int count = "".equals(s) ? 1 : Integer.parseInt(s);
        tempCount = count + 1;
    }

    private void createOrUpdateCacheAndDb(Map<String, Map<String, String>> pageMap, String type, boolean isDb) {
        String s = this.getPageCache().get(type + "MenuPageCache");
        // When isDb is true, entries still in the cache are merged under the new map; entries with
        // the same number are overwritten by the cached ones.
        if (isDb && HRStringUtils.isNotEmpty(s)) {
            Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(s, Map.class);
            linkPageMaps.remove("maxcount");
            pageMap.putAll(linkPageMaps);
        }
        // Keys are parsed as integers for the maximum, e.g. keys "4" and "5" give "maxcount" value
        // "5"; an empty map gives 0.
        Integer max = pageMap.keySet().stream().map(Integer::new).max(Comparator.naturalOrder()).orElse(0);
        pageMap.put("maxcount", new HashMap<String, String>() {{
            put("key", "maxcount");
            put("value", String.valueOf(max));
        }});
        String dataStr = SerializationUtils.toJsonString(pageMap);
        this.getPageCache().put(type + "MenuPageCache", HRStringUtils.equals(dataStr, "{}") ? null : dataStr);
        if (isDb) {
            this.getModel().setValue(type + "pageaddr", HRStringUtils.equals(dataStr, "{}") ? null : dataStr);
        }
    }

    /**
     * Returns null when nothing is cached; otherwise maps each menu id, in lower case, to its app
     * id, for use as the config form's "menuMap".
     */
    private Map<String, String> getCurrConfigMap(String type) {
        String pageCache = this.getPageCache().get(type + "MenuPageCache");
        if (HRStringUtils.isEmpty(pageCache)) {
            return null;
        } else {
            HashMap<String, String> currConfigMap = new HashMap();
            Map<String, Map<String, String>> linkPageMaps = SerializationUtils.fromJsonString(pageCache, Map.class);
            linkPageMaps.values().forEach(linkPage -> {
                // Entries whose value contains "http", such as URL links, and the "maxcount" entry
                // are left out.
                if (!linkPage.get("value").toLowerCase().contains("http")) {
                    if (!HRStringUtils.equals(linkPage.get("key"), "maxcount")) {
                        currConfigMap.put(linkPage.get("value").toLowerCase(), linkPage.get("key"));
                    }
                }
            });
            return currConfigMap;
        }
    }
}
