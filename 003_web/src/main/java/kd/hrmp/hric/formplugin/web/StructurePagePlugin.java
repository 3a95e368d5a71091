/*
 * Builds the clickable icon-and-label tiles of a form page and opens whatever a clicked tile links
 * to. A subclass is expected to store a JSON map per tile group ("input" or "check") in the page
 * cache, keyed by the tile's number. openPage(String, String, Map) reads that map and chooses one
 * of four routes: an in-app list view, a query-list URL, a plain external URL, or an app menu.
 * openPageInAppView first fills the instance fields, and buildParamMap, openPageWhenAppPageOpen
 * and getListShowParameter then read them, so that order must hold. When the caller's custom
 * parameters mark an init task, its batch values are added to every opened page.
 */
package kd.hrmp.hric.formplugin.web;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.PredicateContainer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;

public class StructurePagePlugin extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(StructurePagePlugin.class);
    protected static final String LINK_PAGE_CONFIG_CALL_BACK = "linkPageConfigCallBack";
    protected static final String MENU_PAGE_CACHE = "MenuPageCache";
    protected static final String IFLEXPANEL = "iflexpanel";
    protected static final String ICONAP_DEL = "iconap_del";
    protected static final String LINKPANEL = "linkpanel";
    protected static final String VECTORAP = "vectorap";
    protected static final String PAGEADDR = "pageaddr";
    protected static final String MAXCOUNT = "maxcount";
    protected static final String ICONAP = "iconap";
    protected static final String CENTER = "center";
    protected static final String INPUT = "input";
    protected static final String CHECK = "check";
    protected static final String VALUE = "value";
    protected static final String KEY = "key";
    protected static final String EMPTYFLAG = "{}";
    protected static final String PAGE_URL = "pageUrl";
    protected static final String IMGURL = "imgUrl";

    /**
     * Flag key that getInitCustomParam adds, set to true, when the page is opened from an init
     * task.
     */
    private static final String INIT_$_SOURCE = "init@#$source";
    /**
     * "${current_env." and "${current_env_url." differ at the character after "env", so neither
     * marker contains the other and openPage may test them in either order.
     */
    private static final String $_CURRENT_ENV = "${current_env.}";
    private static final String $_CURRENT_ENV_URL = "${current_env_url.}";
    /**
     * Marker prefix that openQueryList replaces with the client's full context path.
     */
    private static final String LINK_PRE = "http://" + $_CURRENT_ENV_URL;
    private static final String FORMID = "formid";
    private static final String BILLFORMID = "billformid";
    private static final String BILLFORM_ID = "billformId";
    private static final String SEPARATOR = "&";
    private static final String SEPARATOR1 = "=";
    private static final String WHY = "?";
    private static final String VIEW = "view";
    private static final String APP＿NAME = "appname";
    private static final String APP＿MAIN＿NUMBER = "appmainnumber";
    private static final String SUB_MAIN_TAB_KEY = "_submaintab_";
    private static final String APP = "app";
    private static final String RIGHT_APP = "rightapp";
    private static final String PAGE_PREFIX = "hric_init";

    /**
     * The fields below are set by openPage and openPageInAppView and read only by the private
     * helpers that follow them, so they reflect the last link opened.
     */
    private String openAppId;
    private String checkRightAppId;
    private String formPageId;
    private Map<String, String> urlParam;
    private MainEntityType dataEntityType;
    private Map<String, Object> customParams;

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // 进到此处的控件都是已经配置的功能,这里根据key绑定点击事件
        if (key.startsWith("inputiconap") || key.startsWith("checkiconap")) {
            Button button = new Button();
            button.setKey(key);
            button.setView(getView());
            if (!HRStringUtils.equals(key, "inputvectorap") && !HRStringUtils.equals(key, "checkvectorap")) {
                button.addClickListener(this);
            }
            e.setControl(button);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops the two per-group link maps that openPage reads, named from each group prefix plus
        // MENU_PAGE_CACHE.
        getPageCache().remove("inputMenuPageCache");
        getPageCache().remove("checkMenuPageCache");
    }

    protected void openPage(String key, String keyType, Map<String, Object> customParamMap) {
        customParams = customParamMap;
        String pageCache = getPageCache().get(keyType + "MenuPageCache");
        Map<String, Map<String, String>> linkPageMap = SerializationUtils.fromJsonString(pageCache, Map.class);
        // "inputiconap" and "checkiconap" are both 11 characters, so this strips the group prefix
        // and keeps the tile count given by createIconAp: "inputiconap3" becomes "3".
        String num = key.substring(11);
        if (linkPageMap.containsKey(num)) {
            Map<String, String> argMap = linkPageMap.get(num);
            // 页面是外链 由于value中的内容也是一个json,此处用简单的页面地址包含pageUrl来判断
            if (argMap.get("value").contains(PAGE_URL)) {
                String rawUrl = JSONObject.parseObject(argMap.get("value")).getString(PAGE_URL);
                // The URL is lowercased before parsing, so query keys come out lowercase, which is
                // why the BILLFORMID and FORMID lookups use lowercase names.
                String str =  rawUrl.toLowerCase(Locale.ROOT);
                if (str.contains($_CURRENT_ENV)) {
                    // Splits the part after "?" into a map: "...?type=list&billformid=a&formid=b"
                    // gives {type=list, billformid=a, formid=b}. If there is no "?", indexOf
                    // returns -1 and the whole string is split. Guava's map splitter throws
                    // IllegalArgumentException on an entry without "=" or on a repeated key.
                    Map<String, String> param =
                            Splitter.on(SEPARATOR).withKeyValueSeparator(SEPARATOR1).split(str.substring(str.indexOf(WHY) + 1));
                    if(HRStringUtils.equals(param.get("type") ,"list")){
                        openPageInAppView(param);
                    }
                }else if (str.contains($_CURRENT_ENV_URL)) {
                    openQueryList(str);
                } else {
                    // Opens rawUrl, not the lowercased copy, so the external address keeps its
                    // original case.
                    getView().openUrl(rawUrl);
                }
            } else {
                openPage(argMap);
            }
        }
    }

    private void openQueryList(String str) {
        // The order of the replacements matters on the lowercased text: "billformid=x" first
        // becomes "billformId=x" through the formid replacement, and only then matches BILLFORM_ID
        // and becomes "billFormId=x".
        str = str.replace(LINK_PRE, RequestContext.get().getClientFullContextPath()).replace(FORMID, "formId")
            .replace(BILLFORM_ID, "billFormId");
        PredicateContainer<Map<String, Object>> predicateContainer = PredicateContainer.getInstance();
        predicateContainer
            .append(param -> HRStringUtils.equals(param.get("pageResource").toString(), "inittask"));
        predicateContainer.append(param -> HRStringUtils.equals(param.get("pageLinkType").toString(), "1"));
        // The init batch is appended only when customParams passes both checks: pageResource is
        // "inittask" and pageLinkType is "1".
        if (predicateContainer.allMatch(customParams)) {
            str += "&initbatch=" + customParams.get("initbatch").toString();
        }
        getView().openUrl(str);
    }

    private void openPageInAppView(Map<String, String> param) {
        urlParam = param;
        dataEntityType = EntityMetadataCache.getDataEntityType(param.get(BILLFORMID));
        // With no "app" query value, the entity's own app is used. With no "rightapp" value,
        // permission is checked against that same app.
        openAppId = param.get(APP) == null ? dataEntityType.getAppId() : param.get(APP);
        checkRightAppId = param.get(RIGHT_APP) == null ? openAppId : param.get(RIGHT_APP);
        // This id is both the prefix for finding an already open tab and the stem of the new page
        // id, which has 16 random digits appended in getListShowParameter.
        formPageId = PAGE_PREFIX + param.get(BILLFORMID) + param.get(FORMID) + getView().getPageId();
        OpenPageUtils.openAppAndPage(openAppId, null, buildParamMap(), getView());
        openPageWhenAppPageOpen();
    }

    private Map<String, Object> buildParamMap() {
        AppInfo app = AppMetadataCache.getAppInfo(openAppId);
        Map<String, Object> paramMap = Maps.newHashMap();
        // Falls back to the app number when the localized name is empty.
        String appName = HRStringUtils.isNotEmpty(app.getName().getLocaleValue()) ? app.getName().getLocaleValue() :
            app.getNumber();
        paramMap.put(VIEW, getView());
        paramMap.put(APP＿NAME, appName);
        paramMap.put(APP＿MAIN＿NUMBER, app.getHomeNum());
        return paramMap;
    }

    private void openPageWhenAppPageOpen() {
        // Built the same way as the parent page id in getListShowParameter, so it finds the app
        // page that hosts the list tabs.
        String appPageId = openAppId + getView().getMainView().getPageId();
        IFormView appPageView = getView().getMainView().getViewNoPlugin(appPageId);
        if (appPageView != null) {
            Tab subTab = (Tab)appPageView.getControl(SUB_MAIN_TAB_KEY);
            for (Control item : subTab.getItems()) {
                // If a tab whose key starts with formPageId is already open for this entity, form
                // and host view, it is brought forward and no second list is shown.
                if (item.getKey().startsWith(formPageId)) {
                    subTab.activeTab(item.getKey());
                    getView().sendFormAction(appPageView);
                    return;
                }
            }
        }
        getView().showForm(getListShowParameter());
    }

    private ListShowParameter getListShowParameter() {
        ListShowParameter show = new ListShowParameter();
        show.setFormId(urlParam.get(FORMID));
        show.setBillFormId(urlParam.get(BILLFORMID));
        show.setAppId(openAppId);
        show.setRootPageId(getView().getMainView().getPageId());
        // Sets the app page as the parent, matching the appPageId lookup in
        // openPageWhenAppPageOpen.
        show.setParentPageId(openAppId + getView().getMainView().getPageId());
        show.setCustomParam("checkRightAppId", checkRightAppId);
        // Init-task values, when present, are passed as custom parameters of the list.
        getInitCustomParam().entrySet().forEach(entry -> show.setCustomParam(entry.getKey(), entry.getValue()));
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setPageId(formPageId + StringUtils.randomNumber(16));
        String caption = dataEntityType.getDisplayName().getLocaleValue();
        show.setCaption(caption);
        return show;
    }

    /**
     * Returns an empty map unless customParams marks an init task. Otherwise the map holds
     * initbatch, the flag under INIT_$_SOURCE and, if it is non-empty, the sub-task batch map.
     */
    private Map<String, Object> getInitCustomParam() {
        PredicateContainer<Map<String, Object>> predicateContainer = PredicateContainer.getInstance();
        predicateContainer
            .append(param -> HRStringUtils.equals(param.get("pageResource").toString(), "inittask"));
        predicateContainer.append(param -> HRStringUtils.equals(param.get("pageLinkType").toString(), "1"));
        Map<String, Object> map = Maps.newHashMap();
        if (predicateContainer.allMatch(customParams)) {
            map.put("initbatch", customParams.get("initbatch").toString());
            Object subTaskBatch = customParams.get("hric$subTaskInitBatchMap");
            if (!ObjectUtils.isEmpty(subTaskBatch)) {
                map.put("hric$subTaskInitBatchMap", subTaskBatch);
            }
            map.put(INIT_$_SOURCE, true);
        }
        return map;
    }

    /**
     * argMap gives the app id under "key" and the menu id under "value".
     */
    protected void openPage(Map<String, String> argMap) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(argMap.get(KEY), false);
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        if (CollectionUtils.isEmpty(appMenus)) {
            return;
        }
        // Keeps the parameter strings of the app menus whose id equals the requested menu id and
        // joins them into one string for JSON parsing.
        String parameters = appMenus.stream().filter(app -> HRStringUtils.equals(argMap.get(VALUE), app.getId()))
            .map(app -> app.getParameter()).collect(Collectors.joining());
        Map<String, Object> parameterMap = new HashMap<>();
        if (HRStringUtils.isNotEmpty(parameters)) {
            parameterMap = SerializationUtils.fromJsonString(parameters, HashMap.class);
        }
        // Copied into an effectively final variable so that the lambda below can write into it.
        // Init values replace any menu parameter with the same key.
        Map<String, Object> finalParameterMap = parameterMap;
        getInitCustomParam().entrySet().forEach(entry -> finalParameterMap.put(entry.getKey(), entry.getValue()));
        OpenPageUtils.openMenu(getView(), argMap.get(VALUE), argMap.get(KEY), finalParameterMap);
    }

    /**
     * The delete icon is added only when a view is passed and the form is not in view status. It
     * is added before the icon and label, so it comes first in the panel's items.
     */
    protected FlexPanelAp createFlexAp(String prefix, Object obj, AppMenuInfo appMenuInfo, int count, IFormView view) {
        FlexPanelAp flexAp = createFlexPanelAp(prefix, count);
        IconAp icon = createIconAp(prefix, appMenuInfo, count, obj);
        if (view != null) {
            createDelIcom(flexAp, prefix, count);
        }
        createLableAp(appMenuInfo, count, obj, flexAp, icon);
        return flexAp;
    }

    private void createDelIcom(FlexPanelAp flexAp, String prefix, int count) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Compares enum names, so any status other than VIEW, for example an edit or add status,
        // gets a delete icon.
        if (!HRStringUtils.equals(OperationStatus.VIEW.name(), status.name())) {
            IconAp icondel = new IconAp();
            icondel.setKey(prefix + ICONAP_DEL + count);
            icondel.setName(new LocaleString("delete"));
            icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
            icondel.setHeight(new LocaleString("19px"));
            icondel.setWidth(new LocaleString("19px"));
            // A z-index of 1, a negative bottom margin and a 42px left margin place the 19px
            // delete icon against the 48px tile icon.
            icondel.setZIndex(1);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("-10px");
            margin.setLeft("42px");
            style.setMargin(margin);
            icondel.setStyle(style);
            flexAp.getItems().add(icondel);
        }
    }

    private void createLableAp(AppMenuInfo appMenuInfo, int count, Object obj, FlexPanelAp flexAp, IconAp icon) {
        LabelAp label = new LabelAp();
        // Unlike the panel and icon keys, the label key has no group prefix.
        label.setKey("ilabel" + count);
        if (ObjectUtils.isEmpty(appMenuInfo)) {
            label.setName(new LocaleString(getShowName(obj)));
        } else {
            label.setName(appMenuInfo.getName());
        }
        label.setWidth(new LocaleString("90px"));
        label.setHeight(new LocaleString("30px"));
        label.setTextAlign("center");
        label.setAutoTextWrap(true);
        label.setLineHeight("15px");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        label.setStyle(style);
        // The icon is added here and not in createFlexAp, so the panel order is: delete icon if
        // any, then icon, then label.
        flexAp.getItems().add(icon);
        flexAp.getItems().add(label);

    }

    private IconAp createIconAp(String prefix, AppMenuInfo appMenuInfo, int count, Object obj) {
        IconAp icon = new IconAp();
        icon.setKey(prefix + ICONAP + count);
        String iconUrl = "/icons/pc/entrance/default_48_48.png";
        // Without menu info, obj holds the link itself: the JSON text is the value of a Pair or
        // the right part of an ImmutableTriple, and its imgUrl replaces the default icon only when
        // it is non-empty.
        if (ObjectUtils.isEmpty(appMenuInfo)) {
            String url = "";
            if(obj instanceof Pair) {
                url = JSONObject.parseObject((String)((Pair)obj).getValue()).getString(IMGURL);
            } else if (obj instanceof ImmutableTriple){
                url = JSONObject.parseObject((String)((ImmutableTriple)obj).getRight()).getString(IMGURL);
            }
            icon.setName(new LocaleString(getShowName(obj)));
            if (HRStringUtils.isNotEmpty(url)) {
                iconUrl = url;
            }
        } else {
            icon.setName(appMenuInfo.getName());
            // With menu info, the menu's shortcut icon is used when it is set.
            iconUrl = HRStringUtils.isEmpty(appMenuInfo.getShortcutIcon()) ? iconUrl : appMenuInfo.getShortcutIcon();
        }
        icon.setImageKey(iconUrl);
        icon.setClickable(true);
        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        icon.setStyle(style);
        return icon;
    }

    /**
     * Takes the display name from a Pair key or an ImmutableTriple middle. Any other object gives
     * "".
     */
    private String getShowName(Object obj) {
        if (obj instanceof Pair) {
            return getShowName((String)((Pair) obj).getKey());
        }
        if (obj instanceof ImmutableTriple) {
            return getShowName((String)((ImmutableTriple)obj).getMiddle());
        }
        return "";
    }

    private String getShowName(String name){
        try {
            Map<String, String> nameMap = new HashMap<>();
            // Text in braces is read as a map from language to name. Other text is stored under
            // "GLang". "{}" parses to an empty map, so the name itself, "{}", is returned.
            if (name.startsWith("{") && name.endsWith("}")) {
                nameMap = SerializationUtils.fromJsonString(name, Map.class);
            } else {
                nameMap.put("GLang", name);
            }
            if (ObjectUtils.isEmpty(nameMap)) {
                return name;
            }
            // Looks up the current language first, then "GLang", then returns "-". For example,
            // {"zh_CN":"A","GLang":"B"} read under en_US gives "B".
            name = nameMap.get(RequestContext.get().getLang().toString());
            if (!HRStringUtils.isEmpty(name)) {
                return name;
            }
            name = nameMap.get("GLang");
            if (!HRStringUtils.isEmpty(name)) {
                return name;
            }
            return "-";
        } catch (Exception e) {
            LOG.warn("name={}", name, e);
            return name;
        }
    }

    private FlexPanelAp createFlexPanelAp(String prefix, int count) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(prefix + IFLEXPANEL + count);
        flexAp.setDirection("column");
        flexAp.setAlignItems("center");
        // Grow and shrink of 0 with a 90px width, the same width as the label, keep each tile at a
        // fixed size in the row.
        flexAp.setGrow(0);
        flexAp.setJustifyContent("center");
        flexAp.setAlignItems("center");
        flexAp.setShrink(0);
        flexAp.setWidth(new LocaleString("90px"));
        flexAp.setOverflow("hidden");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("5px");
        margin.setLeft("5px");
        margin.setTop("15px");
        style.setMargin(margin);
        flexAp.setStyle(style);
        return flexAp;
    }
}
