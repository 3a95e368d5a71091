/*
 * Builds and saves a platform import/export template (bos_importtemplate) for the cache table
 * named by an init-import template record. It also serves lookups of such records and the Excel
 * template download. The build walks the cache entity's metadata and emits a flat list of tree
 * rows: a header row per entity type, a node row per entity and field rows beneath. It then
 * overlays settings from the init template's own tree entries, reorders the rows to follow that
 * template, and replaces the previously linked import template. The row list, index maps and alias
 * counters are instance state filled across these steps, so one instance serves one build.
 */
package kd.hrmp.hric.bussiness.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

import org.apache.commons.lang3.ObjectUtils;

public class InitTemplateServiceHelper {

    private static final Log LOG = LogFactory.getLog(InitTemplateServiceHelper.class);

    /**
     * Row keys copied from the matching init-template tree entry onto a generated field row in
     * fillDataByTreeEntry, overwriting the flags that metadata set.
     */
    private static final List<String> REPLACE_LIST = ImmutableList.of("ismustinput", "isimport", "entitydescription");

    /**
     * Localized label given to the main entity's node row, whose entitynumber is forced to
     * "billhead".
     */
    private String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", "InitTemplateServiceHelper_6", "hrmp-hric-formplugin");

    private String RES_BILLBODY_NAME = ResManager.loadKDString("单据体", "InitTemplateServiceHelper_12", "hrmp-hric-formplugin");

    /**
     * Label shown for a primary-key field row in BuildFldTreeNode.
     */
    private String RES_ID_NAME = ResManager.loadKDString("内码", "InitTemplateServiceHelper_7", "hrmp-hric-formplugin");

    /**
     * Label shown for the pid field row of a tree entry in BuildFldTreeNode.
     */
    private String RES_PARENT_ID_NAME = ResManager.loadKDString("上级内码", "InitTemplateServiceHelper_8", "hrmp-hric-formplugin");

    /**
     * Maps "entityName.propName" of a date- or time-range start or end property to the key of its
     * range control. It is filled by isPropertyImport and read by getSortProperties, so the
     * range's halves follow the control's position on the form.
     */
    private Map<String, String> dataRangeMap = new HashMap<>();

    /**
     * Entity name to a pair of indexes into dynamicObjectList: the entity's header or node row,
     * and the last field row built for it (null for a header). buildEntryTreeRow looks up a
     * parent's first index here to hang new node rows under it.
     */
    private Map<String, Integer[]> entityIndexMapping = new HashMap<>();

    /**
     * Counts how many field rows share each entitynumber, across all entity types built so far. It
     * is only filled when page is hric_initinducttp. resetNumberAlias gives suffixed aliases to
     * numbers counted more than once.
     */
    private Map<String, Integer> numberMap = new HashMap<>();

    private final String TREE_ENTRY_ENTITY = "treeentryentity";

    /**
     * Flat list of generated tree rows in build order. Indexes into it are stored in
     * entityIndexMapping and in local row arrays, so rows are only appended during a build. The
     * one removal takes out the last node row. resetOrder later replaces the whole list.
     */
    private List<DynamicObject> dynamicObjectList;

    private DynamicObjectType dynamicObjectType;

    private String page;

    private String pageEntry;

    /**
     * Init-template tree entries keyed by numberalias. fillDataByTreeEntry looks rows up by
     * entitynumber; null disables the overlay.
     */
    private Map<String, DynamicObject> treeEntryMap;

    /**
     * Set by buildImportTemplateInfo and read by addBasedataNameProp, so that must be called
     * first.
     */
    private DynamicObject initTemplate;

    /**
     * Generated non-header rows keyed by their template field key. resetOrder removes each entry
     * as it places the row, and the entries left afterwards are appended at the end.
     */
    private Map<String, DynamicObject> importPlateFormMap = Maps.newHashMap();

    /**
     * Shared helper bound to the init-template entity, used by the static lookups.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hric_initinducttp");

    public InitTemplateServiceHelper() {

    }

    /**
     * Supplies the row type, the target list and the page/table names directly. The page decides
     * whether the init-template-only columns (numberalias, istablehead) are filled.
     * buildImportTemplateInfo overwrites all four through initTemplateData.
     */
    public InitTemplateServiceHelper(List<DynamicObject> dynamicObjectList, DynamicObjectType dynamicObjectType, String page, String pageEntry) {
        this.dynamicObjectList = dynamicObjectList;
        this.dynamicObjectType = dynamicObjectType;
        this.page = page;
        this.pageEntry = pageEntry;
    }

    /**
     * Builds and saves a fresh import template, then loads only the importtemplateid field of the
     * init record with the same id and stores the new id there. This links the two records; the
     * next build deletes the template linked here.
     */
    public void generateInitImportTemplate(DynamicObject initDy) {
        Long id = this.buildImportTemplateInfo(initDy);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hric_initinducttp");
        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("importtemplateid", initDy.getLong("id"));
        dynamicObject.set("importtemplateid", id);
        hrBaseServiceHelper.saveOne(dynamicObject);
        LOG.info("generate init import template end, id: {}", id);
    }

    /**
     * Tells whether another init template already has key equal to value, for uniqueness checks.
     * The enable status narrows the search when non-null. A non-null, non-zero pkId excludes that
     * record itself, so an edited record does not collide with its own value. For example,
     * ("number", "X", 5L, null) is true only if a record other than id 5 has number X.
     */
    public static boolean isInDb(String key, String value, Long pkId, String enableStatus) {
        QFilter qFilter = new QFilter(key, "=", value);
        if (null != enableStatus) {
            qFilter.and(new QFilter("enable", "=", enableStatus));
        }
        if (null != pkId && 0L != pkId) {
            qFilter.and(new QFilter("id", "!=", pkId));
        }
        return serviceHelper.isExists(qFilter);
    }

    /**
     * Enabled init templates for an application scope, loading only their intermediatetable field.
     */
    public static DynamicObject[] getDataByAppScopeNumber(String number) {
        QFilter qFilter = new QFilter("entityobjscope", "=", number);
        qFilter.and(new QFilter("enable", "=", '1'));
        return serviceHelper.query("intermediatetable", new QFilter[] {qFilter});
    }

    public static DynamicObject getInitTemplateByMidNumber(String midNumber) {
        return getInitTemplateByMidNumber(HricDynamicObjectUtils.getFieldByPage("hric_initinducttp"), midNumber);
    }

    public static DynamicObject getInitTemplateByMidNumber(String selectProperties, String midNumber) {
        // Reads through the platform cache; the single filter matches on the cache-table code.
        return BusinessDataServiceHelper.loadSingleFromCache("hric_initinducttp", selectProperties, getMidNumberFilter(midNumber).toArray());
    }

    public static DynamicObject getInitTemplateByTemplateID(Long templateID) {
        return BusinessDataServiceHelper.loadSingleFromCache(templateID, "hric_initinducttp", HricDynamicObjectUtils.getFieldByPage("hric_initinducttp"));
    }

    /**
     * Resolves the init template by cache-table code first, so the download below gets its name
     * and linked import-template id.
     */
    public static void downloadTempExcel(String interMediateTable, IFormView view) {
        DynamicObject templateDy = serviceHelper.queryOne("intermediatetable,importtemplateid", getMidNumberFilter(interMediateTable).toArray());
        if (Objects.isNull(templateDy)) {
            view.showErrorNotification(
                ResManager.loadKDString("未找到初始化引入模版", "InitTemplateServiceHelper_9", "hrmp-hric-business"));
            return;
        }
        downloadTempExcel(templateDy, view);
    }

    private static QFilter getMidNumberFilter(String interMediateTable) {
        return new QFilter("intermediatetable", "=", interMediateTable);
    }

    /**
     * Checks run in order: the cache-table code is present, its metadata number exists, its entity
     * type loads, and a positive import-template id is linked. Each failure shows a message and
     * returns before anything is downloaded. Any exception while building the URL or sending the
     * download is logged and reported instead of being thrown.
     */
    public static void downloadTempExcel(DynamicObject initTempObj, IFormView view) {
        String midFormId = initTempObj.getString("intermediatetable");
        if (StringUtils.isEmpty(midFormId)) {
            view.showMessage(
                ResManager.loadKDString("缓存表编码不能为空", "InitTemplateServiceHelper_0", "hrmp-hric-business"));
            return;
        }
        if (!MetadataDao.checkNumber(midFormId)) {
            view.showMessage(
                ResManager.loadKDString("请先生成缓存表，再下载模板", "InitTemplateServiceHelper_1", "hrmp-hric-business"));
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(midFormId);
        long tId = initTempObj.getLong("importtemplateid");
        if (mainEntityType == null) {
            view.showMessage(
                ResManager.loadKDString("请先生成缓存表，再下载模板", "InitTemplateServiceHelper_1", "hrmp-hric-business"));
            return;
        }
        if (tId <= 0) {
            view.showMessage(
                ResManager.loadKDString("请保存引入引出模板后下载", "InitTemplateServiceHelper_2", "hrmp-hric-business"));
            return;
        }
        // Done before the URL is built, so the downloaded sheet includes the source-system
        // columns.
        checkIsImportForSourceSys(midFormId);
        try {
            view.download(
                    buildDownloadUrl(midFormId, tId, initTempObj, mainEntityType, view.getFormShowParameter().getServiceAppId()));
            view.sendFormAction(view);
            view.showSuccessNotification(ResManager.loadKDString("下载成功", "InitTemplateServiceHelper_10", "hrmp-hric-business"));
        } catch (Exception ex) {
            LOG.error("download fail", ex);
            view.showMessage(ResManager.loadKDString("下载初始化模板失败，请稍后重试或者联系管理员", "InitTemplateServiceHelper_3", "hrmp-hric-business"));
        }
    }

    /**
     * Uses the most recently modified import template bound to the cache table. Its hricsourcesys
     * and hricsourcesyskey rows are made importable and given a description when either is
     * missing. The template is saved only if at least one row changed, and nothing happens when no
     * template exists.
     */
    private static void checkIsImportForSourceSys(String midFormId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_importtemplate");
        DynamicObject[] importTmps = hrBaseServiceHelper
            .query("treeentryentity.entitynumber,treeentryentity.isimport,treeentryentity.entitydescription",
                new QFilter("bizobject", "=", midFormId).toArray(), "modifytime desc");
        if (HRArrayUtils.isEmpty(importTmps)) {
            return;
        }
        DynamicObject importTmp = importTmps[0];
        boolean sign = false;
        DynamicObjectCollection treeentryentity = importTmp.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject it : treeentryentity) {
            if ((HRStringUtils.equals(it.getString("entitynumber"), "hricsourcesys") || HRStringUtils.equals(it.getString("entitynumber"), "hricsourcesyskey"))) {
                if (!it.getBoolean("isimport") || HRStringUtils.isEmpty(it.getString("entitydescription"))) {
                    sign = true;
                    it.set("isimport", true);
                    it.set("entitydescription", ResManager.loadKDString(
                        "非必填，缓存表数据集成来源系统场景，请填写。", "InitTemplateServiceHelper_12", "hrmp-hric-business"));
                }
            }
        }
        if (sign) {
            hrBaseServiceHelper.saveOne(importTmp);
        }
    }

    /**
     * The file name is the localized prefix plus the template name, or the entity display name
     * when initTempObj is null, with spaces turned into underscores. That name is URL-encoded as
     * UTF-8, then "_" and the current month and day in MMdd form plus ".xlsx" are appended
     * unencoded. A slash is inserted only if the client context path lacks a trailing one.
     */
    private static String buildDownloadUrl(String midFormId, long tId, DynamicObject initTempObj, MainEntityType mainEntityType, String appId)
        throws Exception {
        String fileName = ResManager.loadKDString("数据模板_", "InitTemplateServiceHelper_4", "hrmp-hric-business");
        if (initTempObj != null) {
            fileName = fileName + initTempObj.get("name");
        } else {
            fileName = fileName + mainEntityType.getDisplayName();
        }
        fileName = fileName.replaceAll(" ", "_");
        String ctxPath = RequestContext.get().getClientFullContextPath();
        StringBuilder urlBuilder = new StringBuilder(ctxPath);
        urlBuilder.append(ctxPath.endsWith("/") ? "" : "/").append("form/export.do?templateid=").append(tId).append("&formid=")
            .append(midFormId).append("&filename=").append(URLEncoder.encode(fileName, "UTF-8")).append('_')
            .append(HRDateTimeUtils.format(new Date(), "MMdd")).append(".xlsx").append("&extenddata=&routeappid=").append(appId).append("&a=t");
        return urlBuilder.toString();
    }

    /**
     * Same filter as getDataByAppScopeNumber, but loads the helper's default fields rather than
     * only intermediatetable.
     */
    public static DynamicObject[] getTemplateListByAppScope(String number) {
        QFilter qFilter = new QFilter("entityobjscope", "=", number);
        qFilter.and(new QFilter("enable", "=", '1'));
        return serviceHelper.query(qFilter.toArray());
    }

    /**
     * The order of these steps matters. initTemplateData resets the row type, list and page before
     * rows are generated. The plate-form map must index the generated rows before
     * addBasedataNameProp and resetOrder use it. Because page becomes bos_importtemplate, the
     * numberalias and istablehead branches keyed to the init-template page do not run on this
     * path.
     */
    public Long buildImportTemplateInfo(DynamicObject initTemplate) {
        this.initTemplate = initTemplate;
        String entityId = initTemplate.getString("intermediatetable");
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("bos_importtemplate");
        this.initTemplateData(data);
        this.buildBillTreeFieldsExt(entityId, getTreeEntryMap(initTemplate));
        this.buildPlateFormMap();
        this.addBasedataNameProp();
        this.resetOrder(initTemplate);
        this.buildForImportPlateForm(data, entityId);
        return this.dealTemplateData(data, initTemplate);
    }

    private void buildPlateFormMap() {
        buildPlateFormMap(this.getDynamicObjectList());
    }

    /**
     * For every init-template entry imported by "number", marks the generated row keyed by its
     * alias plus "a" as importable, when such a row exists. This runs before resetOrder, whose
     * check on isimport decides whether that row is placed next to its field.
     */
    private void addBasedataNameProp() {
        List<String> basedataAliasList = initTemplate.getDynamicObjectCollection("treeentryentity").stream()
                .filter(it -> "number".equals(it.getString("importprop")))
                .map(it -> it.getString("numberalias"))
                .collect(Collectors.toList());
        basedataAliasList.forEach(initTemplateEntryAlias -> {
            if (importPlateFormMap.containsKey(getBasedataPropNameKey(initTemplateEntryAlias))) {
                DynamicObject plateTemplateEntryRow = importPlateFormMap.get(getBasedataPropNameKey(initTemplateEntryAlias));
                plateTemplateEntryRow.set("isimport", true);
            }
        });
    }

    /**
     * Key of the companion row for a base-data alias; for example "dept" gives "depta".
     */
    private String getBasedataPropNameKey(String numberAlias) {
        return numberAlias + "a";
    }

    /**
     * Renumbers seq from 1 so the saved entry order matches the reordered list.
     */
    private void resetOrder(DynamicObject initTemplate) {
        this.dynamicObjectList = resetOrder(initTemplate.getDynamicObjectCollection("treeentryentity"));

        for(int index = 0; index < this.dynamicObjectList.size(); ++index) {
            this.dynamicObjectList.get(index).set("seq", index + 1);
        }

    }

    /**
     * Init-template entries, minus header rows, are matched to generated rows by key and collected
     * in that order. An importable base-data row imported by "number" pulls its "a" name row in
     * right after it. Walking the generated list, header rows stay put and each slot whose key was
     * matched receives the next collected row. Rows never matched are appended last, in the map's
     * unspecified HashMap order, with the source-system rows forced importable. For example,
     * generated [H, a, b, c] with template order [c, a] gives [H, c, a, b].
     */
    public List<DynamicObject> resetOrder(DynamicObjectCollection oldCollection) {
        List<DynamicObject> collect = (List)oldCollection.stream().filter((dyc1) -> {
            return !this.filterTableHead(dyc1);
        }).collect(Collectors.toList());
        List<DynamicObject> orderList = new ArrayList();
        List<DynamicObject> orderLastList = new ArrayList();
        collect.forEach((dyc1) -> {
            String key = this.getTemplateFieldKey(dyc1);
            if (this.importPlateFormMap.containsKey(key)) {
                orderList.add(this.importPlateFormMap.get(key));
                DynamicObject plateEntryRow = this.importPlateFormMap.get(key);
                if (plateEntryRow.getBoolean("isimport") && "number".equals(dyc1.getString("importprop"))) {
                    this.addBasedataNameProp(orderList, dyc1);
                }
                importPlateFormMap.remove(key);
            }
        });

        // Next unused index into orderList; matched rows and their name rows both left the map, so
        // each emptied slot draws one.
        int number = 0;
        for (int i = 0; i < this.getDynamicObjectList().size(); ++i) {
            DynamicObject dyc = this.getDynamicObjectList().get(i);
            if (this.filterTableHead(dyc)) {
                orderLastList.add(dyc);
            } else if (!this.importPlateFormMap.containsKey(this.getTemplateFieldKey(dyc))) {
                orderLastList.add(orderList.get(number++));
            }
        }

        importPlateFormMap.forEach((key, value) -> {
            if (HRStringUtils.equals(key, "hricsourcesys") || HRStringUtils.equals(key, "hricsourcesyskey")) {
                value.set("isimport", true);
            }
            orderLastList.add(value);
        });

        return orderLastList;
    }

    /**
     * Header rows and rows whose type has no numberalias column are keyed by entitynumber; other
     * rows use numberalias as it stands, even when it is empty.
     */
    private String getTemplateFieldKey(DynamicObject dyc) {
        if (!dyc.containsProperty("numberalias")) {
            return dyc.getString("entitynumber");
        }
        String key = dyc.getString("numberalias");
        if (dyc.getBoolean("istablehead")) {
            key = dyc.getString("entitynumber");
        }
        return key;
    }

    /**
     * Reads the row type from the first element, so dys must not be empty. With a numberalias
     * column, a row is keyed by its alias or, when that is empty, by entitynumber, and a later
     * duplicate replaces an earlier one. Without that column the map is rebuilt from
     * dynamicObjectList keyed by entitynumber, keeping the first row on duplicates.
     */
    public void buildPlateFormMap (List<DynamicObject> dys) {
        DynamicObject dynamicObject = dys.get(0);
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (properties.containsKey("numberalias")) {
            dys.stream().filter(dyc -> !filterTableHead(dyc)).forEach(dyc -> {
                String numberAlias = dyc.getString("numberalias");
                if (HRStringUtils.isNotEmpty(numberAlias)) {
                    this.importPlateFormMap.put(numberAlias, dyc);
                } else {
                    this.importPlateFormMap.put(dyc.getString("entitynumber"), dyc);
                }
            });
        } else {
            this.importPlateFormMap = this.dynamicObjectList.stream().filter(dyc -> !filterTableHead(dyc))
                    .collect(Collectors.toMap(it -> it.getString("entitynumber"), Function.identity(), (oldValue, newValude) -> oldValue));
        }
    }

    /**
     * Moves the base-data name row, keyed alias plus "a", into orderList right after its field and
     * takes it out of the map so it is not placed again.
     */
    private void addBasedataNameProp(List<DynamicObject> orderList, DynamicObject dyc) {
        DynamicObject plateEntryRowBasedataName = this.importPlateFormMap.get(getBasedataPropNameKey(dyc.getString("numberalias")));
        if (Objects.nonNull(plateEntryRowBasedataName)) {
            orderList.add(plateEntryRowBasedataName);
            importPlateFormMap.remove(getBasedataPropNameKey(dyc.getString("numberalias")));
        }
    }

    /**
     * A row counts as a header when it has no parent (pid 0) or is the main entity's "billhead"
     * node.
     */
    private Boolean filterTableHead(DynamicObject dyc) {
        return dyc.getLong("pid") == 0L || "billhead".equals(dyc.getString("entitynumber"));
    }

    /**
     * Returns null when the init template has no tree entry collection; on duplicate aliases the
     * first entry wins.
     */
    private Map<String, DynamicObject> getTreeEntryMap(DynamicObject initTemplate) {
        DynamicObjectCollection treeEntry = initTemplate.getDynamicObjectCollection("treeentryentity");
        if (treeEntry == null) {
            return null;
        } else {
            return (Map)treeEntry.stream()
                    .collect(Collectors.toMap((it) -> {
                        return it.getString("numberalias");
                    }, Function.identity(), (oldValue, newValude) -> {
                        return oldValue;
                    }));
        }
    }

    /**
     * Deletes the import template linked to the init record and saves the new one under the same
     * id. Callers that store the id therefore keep a stable reference. The returned id is read
     * from the saved object.
     */
    private Long dealTemplateData(DynamicObject data, DynamicObject initTemplate) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_importtemplate");
        long importTemplateId = initTemplate.getLong("importtemplateid");
        if ((long)importTemplateId > 0L) {
            hrBaseServiceHelper.deleteOne(importTemplateId);
        }

        data.set("id", importTemplateId);
        DynamicObject dyc = (DynamicObject)hrBaseServiceHelper.saveOne(data);
        return dyc.getLong("id");
    }

    /**
     * Points the builder at the bos_importtemplate tree entry. pageEntry is the table used to
     * generate row ids, and the row list starts empty.
     */
    private void initTemplateData(DynamicObject data) {
        DynamicObjectCollection treeEntryEntity = data.getDynamicObjectCollection("treeentryentity");
        this.dynamicObjectType = treeEntryEntity.getDynamicObjectType();
        this.dynamicObjectList = new ArrayList();
        this.pageEntry = "T_BAS_IMPORTTEMPLATEENTRY";
        this.page = "bos_importtemplate";
    }

    /**
     * Fills the import template's header fields. The template is keyed by the cache entity both as
     * its business object and as its name. The built row list is wrapped in a new collection of
     * the tree-entry row type.
     */
    private void buildForImportPlateForm(DynamicObject dynamicObject, String entityId) {
        dynamicObject.set("templatetype", "IMPT");
        dynamicObject.set("bizobject", entityId);
        dynamicObject.set("name", entityId);
        dynamicObject.set("number", this.setDefaultNumber(entityId));
        dynamicObject.set("comment", ResManager.loadKDString(
            "初始化引入模板生成的引入引出模板，不允许修改！！！", "InitTemplateServiceHelper_11", "hrmp-hric-formplugin"));
        dynamicObject.set("applyscope", 0);
        dynamicObject.set("enable", 1);
        dynamicObject.set("treeentryentity", new DynamicObjectCollection(this.dynamicObjectType, (DynamicObject)null, this.getDynamicObjectList()));
    }

    private String setDefaultNumber(String entityId) {
        // A blank entity id gives an empty number. Otherwise the suffix is "_IMPL_S" when the
        // current ISV id equals the literal checked here and "_IMPL" for any other ISV, so
        // "abc_mid" becomes "abc_mid_IMPL".
        return kd.bos.dataentity.utils.StringUtils.isNotBlank(entityId) ? ("kingdee".equals(ISVService.getISVInfo().getId()) ? entityId + "_IMPL_S": entityId + "_IMPL") : "";
    }

    /**
     * A query entity contributes its main entity plus every join entity, each built as its own
     * header subtree in that order; a plain entity contributes one.
     */
    public void buildBillTreeFieldsExt(String number, Map<String, DynamicObject> treeEntryMap) {
        this.treeEntryMap = treeEntryMap;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
        List<MainEntityType> entityTypes = new ArrayList();
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType)mainType;
            entityTypes.add(queryType.getMainEntityType());
            entityTypes.addAll(queryType.getAllJoinEntityType());
        } else {
            entityTypes.add(mainType);
        }

        for (MainEntityType mainEntityType : entityTypes) {
            this.buildFldTreeRowExt(mainEntityType);
        }

    }

    /**
     * pRow[0] is worked out before the header row is appended. It is 0 when the list holds 0 or 1
     * rows, otherwise the current size; with an empty list the header lands at index 0, and with 5
     * rows at index 5. The pair is registered under the entity name before entries are built, so
     * their parent lookup finds it.
     */
    private void buildFldTreeRowExt(MainEntityType mainType) {
        List<EntityItem<?>> newItems = filterEntityItems(mainType);
        List<ControlAp<?>> aps = this.getFormMetadata(mainType.getName());
        Integer[] pRow = new Integer[] {this.dynamicObjectList.size() - 1 <= 0 ? 0 : this.dynamicObjectList.size(), null};
        DynamicObject dyc = new DynamicObject(this.dynamicObjectType);
        dyc.set("id", DBServiceHelper.genLongIds(this.pageEntry, 1)[0]);
        this.dynamicObjectList.add(dyc);
        this.entityIndexMapping.put(mainType.getName(), pRow);
        this.fillPartialFieldsInfo(mainType.getDisplayName().getLocaleValue_zh_CN(), mainType.getName(), pRow[0]);
        this.buildEntryTreeRow(mainType, newItems, aps, pRow);
        // Aliases are recomputed over all rows after each entity type, because numberMap keeps
        // counting across entity types.
        if (HRStringUtils.equals("hric_initinducttp", page)) {
            resetNumberAlias();
        }
    }

    /**
     * Only field rows whose entitynumber was counted more than once are touched. Each gets the
     * number plus its occurrence index in list order, so two "name" rows become "name1" and
     * "name2". The local counter restarts on every call, and rows counted once keep the alias
     * BuildFldTreeNode set.
     */
    private void resetNumberAlias() {
        Map<String, Integer> map = new HashMap<>();
        this.getDynamicObjectList().forEach(dynamicObject -> {
            if (!dynamicObject.getBoolean("istablehead")) {
                String number = dynamicObject.getString("entitynumber");
                if (numberMap.get(number) == null || numberMap.get(number) == 1) {
                    return;
                }
                map.merge(number, 1, Integer::sum);
                dynamicObject.set("numberalias", number + map.get(number));
            }
        });
    }

    /**
     * Link entries are skipped, and the main entity becomes the "billhead" node. Each entity's
     * node row is hung under the row its parent registered in entityIndexMapping, so parents must
     * be visited before their children. An entity whose filtered property list is empty leaves its
     * node row pending for the next entity to reuse. A node left pending after the loop is removed
     * when its index is above 0. The final flags go to the row recorded for the last entity's
     * parent and are set only when the last entity with properties had all of them must-input.
     */
    private void buildEntryTreeRow(MainEntityType mainType, List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Integer[] pRow) {
        boolean isAllCheck = true;
        int row = -1;

        for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
            EntityType entityType = (EntityType)entry.getValue();
            if (!(entityType instanceof LinkEntryType)) {
                String entityNodeId = entityType.getName();
                String entityNodeName = "";
                if (entityType.getDisplayName() != null) {
                    entityNodeName = entityType.getDisplayName().toString();
                }

                if (entityType instanceof MainEntityType) {
                    entityNodeName = this.RES_BILLHEAD_NAME;
                    entityNodeId = "billhead";
                }

                IDataEntityType parentEntityType = entityType.getParent();
                pRow = (Integer[])this.entityIndexMapping.get(parentEntityType != null ? parentEntityType.getName() : entityType.getName());
                if (row < 0) {
                    DynamicObject dynamicObject = this.dynamicObjectList.get(pRow[0]);
                    DynamicObject subDynamicObject = new DynamicObject(this.dynamicObjectType);
                    subDynamicObject.set("id", DBServiceHelper.genLongIds(this.pageEntry, 1)[0]);
                    subDynamicObject.set("pid", dynamicObject.get("id"));
                    this.dynamicObjectList.add(subDynamicObject);
                    row = this.dynamicObjectList.size() - 1;
                }

                // Query entity types keep every non-join property; other types keep only
                // properties that the entity metadata marks importable.
                List<IDataEntityProperty> properties = (List)entityType.getFields().values().stream().filter((prop) -> {
                    return entityType instanceof QueryEntityType && !(prop instanceof JoinProperty) || this.isPropertyImport(newItems, prop);
                }).collect(Collectors.toList());
                this.getSortProperties(properties, aps, entityType);
                if (!properties.isEmpty()) {
                    isAllCheck = this.buildEntryFieldTreeRow(row, (String)entry.getKey(), entityNodeId, entityNodeName, properties);
                    row = -1;
                }
            }
        }

        if (row > 0) {
            this.dynamicObjectList.remove(row);
        }

        if (isAllCheck) {
            this.dynamicObjectList.get(pRow[0]).set("ismustinput", Boolean.TRUE);
            this.dynamicObjectList.get(pRow[0]).set("isimport", Boolean.TRUE);
        }
    }

    /**
     * All field rows are appended before any is filled, so they occupy contiguous indexes under
     * the node row. The result is true only when every property comes back must-input, and it is
     * false for an all-null list. The entity's index pair is registered the first time only, and
     * the node row's must-input and import flags copy that result.
     */
    private boolean buildEntryFieldTreeRow(int row, String entryKey, String entityNodeId, String entityNodeName, List<IDataEntityProperty> properties) {
        boolean isAllChildrenCheck = true;
        int[] rows = null;
        if (CollectionUtils.isEmpty(properties.stream().filter(Objects::nonNull).collect(Collectors.toList()))) {
            isAllChildrenCheck = false;
        } else {
            rows = new int[properties.size()];

            int i;
            for(i = 0; i < properties.size(); ++i) {
                DynamicObject dyc = new DynamicObject(this.dynamicObjectType);
                dyc.set("id", DBServiceHelper.genLongIds(this.pageEntry, 1)[0]);
                dyc.set("pid", this.dynamicObjectList.get(row).get("id"));
                this.dynamicObjectList.add(dyc);
                rows[i] = this.dynamicObjectList.size() - 1;
            }

            i = 0;

            for (IDataEntityProperty property : properties) {
                if (!this.BuildFldTreeNode(property, rows[i], this.dynamicObjectList, this.page)) {
                    isAllChildrenCheck = false;
                }
                ++i;
            }

            if (!this.entityIndexMapping.containsKey(entryKey) && !CollectionUtils.isEmpty(Collections.singleton(rows))) {
                this.entityIndexMapping.put(entryKey, new Integer[] {row, rows[rows.length - 1]});
            }
        }

        this.fillPartialFieldsInfo(entityNodeName, entityNodeId, row);
        this.dynamicObjectList.get(row).set("ismustinput", isAllChildrenCheck);
        this.dynamicObjectList.get(row).set("isimport", isAllChildrenCheck);
        return isAllChildrenCheck;
    }

    /**
     * The label comes from the display name, or the property name when there is none. A primary
     * key is labelled as the id and, inside an entry, numbered "entry.id". A tree entry's pid is
     * labelled as the parent id and numbered "entry.pid". Must-input fields get a trailing "*",
     * and must-input is then read back from that suffix, so a display name already ending in "*"
     * also counts. Base-data fields import by number, and the init-template overlay is applied
     * last.
     */
    private boolean BuildFldTreeNode(IDataEntityProperty fldProperty, int row, List<DynamicObject> dynamicObjectList, String page) {
        DynamicProperty prop = (DynamicProperty)fldProperty;
        if (ObjectUtils.isEmpty(prop)) {
            return false;
        } else {
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            String entityNumber = prop.getName();
            if (prop == prop.getParent().getPrimaryKey()) {
                fldNodeName = this.RES_ID_NAME;
                if (prop.getParent() instanceof EntryType) {
                    entityNumber = prop.getParent().getName() + "." + prop.getName();
                }
            } else if (prop.getName().equals("pid") && prop.getParent() instanceof TreeEntryType) {
                fldNodeName = this.RES_PARENT_ID_NAME;
                entityNumber = prop.getParent().getName() + "." + prop.getName();
            }

            if (fldProperty instanceof FieldProp && ((FieldProp)fldProperty).isMustInput() || fldProperty instanceof BasedataProp && ((BasedataProp)fldProperty).isMustInput() || fldProperty instanceof MulBasedataProp && ((MulBasedataProp)fldProperty).isMustInput()) {
                fldNodeName = fldNodeName + "*";
            }

            boolean isBaseData = fldProperty instanceof IBasedataField;
            if (isBaseData) {
                dynamicObjectList.get(row).set("importprop", "number");
                dynamicObjectList.get(row).set("isbasedata", Boolean.TRUE);
            } else {
                dynamicObjectList.get(row).set("importprop", null);
                dynamicObjectList.get(row).set("isbasedata", Boolean.FALSE);
            }

            dynamicObjectList.get(row).set("entityname", fldNodeName);
            boolean isMustInput = fldNodeName.endsWith("*");
            if (isMustInput) {
                dynamicObjectList.get(row).set("ismustinput", Boolean.TRUE);
                dynamicObjectList.get(row).set("isimport", Boolean.TRUE);
            }

            dynamicObjectList.get(row).set("entitynumber", entityNumber);
            if (HRStringUtils.equals("hric_initinducttp", page)) {
                this.numberMap.merge(entityNumber, 1, Integer::sum);
                dynamicObjectList.get(row).set("numberalias", entityNumber);
            }

            dynamicObjectList.get(row).set("isfield", Boolean.TRUE);
            if (this.treeEntryMap != null) {
                this.fillDataByTreeEntry(dynamicObjectList.get(row));
            }

            return isMustInput;
        }
    }

    /**
     * The overlay is looked up by entitynumber in the map keyed by numberalias; a row with no
     * match keeps its flags unchanged.
     */
    private void fillDataByTreeEntry(DynamicObject entryRow) {
        String number = entryRow.getString("entitynumber");
        DynamicObject initTemplateEntryRow = this.treeEntryMap.get(number);
        if (initTemplateEntryRow == null) {
            return;
        }

        REPLACE_LIST.forEach(key -> entryRow.set(key, initTemplateEntryRow.get(key)));
    }

    /**
     * The list is reordered in place. For each form control, in the order getFormMetadata gives,
     * the property with the same key is swapped into the next front slot. Properties tied to that
     * control through dataRangeMap are swapped forward too, without stopping the scan, so a
     * range's start and end both move. Must-input field properties are then moved ahead of the
     * rest, keeping their relative order. Finally the tree pid and then the primary key are put at
     * the front, leaving the primary key first.
     */
    private void getSortProperties(List<IDataEntityProperty> properties, List<ControlAp<?>> aps, EntityType entityType) {
        int j = 0;

        for (ControlAp<?> ap : aps) {
            for(int i = 0; i < properties.size(); ++i) {
                IDataEntityProperty prop = (IDataEntityProperty)properties.get(i);
                if (ap.getKey().equals(prop.getName())) {
                    Collections.swap(properties, i, j++);
                    break;
                }

                IDataEntityType rootEntityType = prop.getParent();

                while(rootEntityType.getParent() != null) {
                    rootEntityType = rootEntityType.getParent();
                }

                String propFullName = rootEntityType.getName() + "." + prop.getName();
                if (ap.getKey().equals(this.dataRangeMap.get(propFullName))) {
                    Collections.swap(properties, i, j++);
                }
            }
        }

        List<IDataEntityProperty> mustInputProps = new ArrayList();
        List<IDataEntityProperty> notMustInputProps = new ArrayList();

        for (IDataEntityProperty propertie : properties) {
            if (propertie instanceof FieldProp && ((FieldProp)propertie).isMustInput()) {
                mustInputProps.add(propertie);
            } else {
                notMustInputProps.add(propertie);
            }
        }

        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);
        if (entityType != null) {
            if (entityType instanceof TreeEntryType) {
                properties.add(0, entityType.getProperty("pid"));
            }

            properties.add(0, entityType.getPrimaryKey());
        }
    }

    /**
     * Attachment properties and properties named "id" or "seq" are never imported. Otherwise the
     * property must be an importable metadata item, or the start or end key of a date or time
     * range field, which is recorded in dataRangeMap. A flex property also needs its base property
     * among the items, and an item-class property its type property. The scan stops as soon as
     * everything required has been seen.
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        if (!(prop instanceof AttachmentProp) && !(prop instanceof AttachmentCountProp) && !"id".equalsIgnoreCase(prop.getName()) && !"seq".equalsIgnoreCase(prop.getName())) {
            String controlKey = null;
            if (prop instanceof FlexProp) {
                controlKey = ((FlexProp)prop).getBasePropertyKey();
            } else if (prop instanceof ItemClassProp) {
                controlKey = ((ItemClassProp)prop).getTypePropName();
            }

            boolean existControlField = false;
            boolean existProp = false;

            for (EntityItem<?> item : newItems) {
                if (item instanceof DateRangeField) {
                    DateRangeField field = (DateRangeField)item;
                    if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                        this.dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                        existProp = true;
                        break;
                    }
                } else if (item instanceof TimeRangeField) {
                    TimeRangeField field = (TimeRangeField)item;
                    if (field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
                        this.dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(), field.getKey());
                        existProp = true;
                        break;
                    }
                }

                if (controlKey != null && controlKey.equals(item.getKey())) {
                    existControlField = true;
                }

                if (prop.getName().equals(item.getKey())) {
                    existProp = true;
                    if (controlKey == null) {
                        break;
                    }

                    if (existControlField) {
                        break;
                    }
                }
            }

            return existProp && (controlKey == null || existControlField);
        } else {
            return false;
        }
    }

    /**
     * Marks a header or node row: isfield is false, and istablehead is set only on the
     * init-template page, where resetNumberAlias and getTemplateFieldKey read it.
     */
    private void fillPartialFieldsInfo(String entityName, String entityNumber, int row) {
        this.dynamicObjectList.get(row).set("entityname", entityName);
        this.dynamicObjectList.get(row).set("entitynumber", entityNumber);
        this.dynamicObjectList.get(row).set("isfield", Boolean.FALSE);
        if (HRStringUtils.equals("hric_initinducttp", page)) {
            this.dynamicObjectList.get(row).set("istablehead", Boolean.TRUE);
        }

    }

    /**
     * Reads the entity's runtime metadata by number and keeps only field items whose features
     * allow import; isPropertyImport matches properties against this list.
     */
    public static List<EntityItem<?>> filterEntityItems(MainEntityType mainType) {
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        return (List)entityItems.stream().filter((item) -> {
            return item instanceof Field && ((Field)item).getFeatures().isImportable();
        }).collect(Collectors.toList());
    }

    private List<ControlAp<?>> getFormMetadata(String formId) {
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        // Sorts in place the control list obtained from the form metadata; getSortProperties
        // relies on this order to place fields.
        Collections.sort(aps, new Comparator<ControlAp<?>>() {

            @Override
            public int compare(ControlAp<?> o1, ControlAp<?> o2) {
                // order by parent id first (null first), then by index
                int compareValue = 0;
                if (o1.getParentId() == null && o2.getParentId() ==null) {
                    compareValue = 0;
                } else if (o1.getParentId() == null && o2.getParentId() != null) {
                    compareValue = -1;
                } else if (o1.getParentId() != null && o2.getParentId() == null) {
                    compareValue = 1;
                } else {
                    compareValue = o1.getParentId().compareTo(o2.getParentId());
                }
                if (compareValue != 0) {
                    return compareValue;
                }
                return Integer.compare(o1.getIndex(), o2.getIndex());
            }
        });
        return aps;
    }

    public List<DynamicObject> getDynamicObjectList() {
        return this.dynamicObjectList;
    }

    /**
     * An empty result gives an empty mutable map; on duplicate ids the first object is kept.
     */
    public static Map<Long,DynamicObject> getTemps(List<Long> ids) {
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
        if (ObjectUtils.isEmpty(dys)) {
            return new HashMap<>();
        }

        return Arrays.stream(dys).collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc, (k1, k2) -> k1));
    }

    public String getBillHeadResName() {
        return RES_BILLHEAD_NAME;
    }

    public String getBillBodyResName() {
        return RES_BILLBODY_NAME;
    }


}
