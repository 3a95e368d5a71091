/*
 * Builds and removes OpenAPI "save" interfaces, one for each initialization template, and turns
 * template rows into per-table key strings. Publishing reads each template with its tree entries
 * and fills an empty OpenAPI object in a fixed order: base info, header, body, response, resource
 * and error codes. It then deletes any interface with the same numbers and saves the new ones.
 * Only if that save succeeds is the templates' publish flag set to true. Unpublishing deletes the
 * same numbers and sets the flag to false. Each interface number is the template's intermediate
 * table number followed by "/save".
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IOpenApiEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IMidTableEntityService;
import kd.hrmp.hric.bussiness.domain.init.IInitTemplateDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.template.bo.InitTemplateBo;
import kd.hrmp.hric.bussiness.service.MidTableAutoGenerateExecTaskServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.CommonTipsEnum;
import kd.hrmp.hric.common.openapi.ApiErrorCodeCustom;
import kd.hrmp.hric.common.openapi.OpenApiEntryModel;
import kd.hrmp.hric.common.openapi.OpenApiHricUtils;

public class InitTemplateDomainServiceImpl implements IInitTemplateDomainService {
    private static Log log = LogFactory.getLog(InitTemplateDomainServiceImpl.class);

    private final IOpenApiEntityService iOpenApiEntityService = ServiceFactory.getService(IOpenApiEntityService.class);
    private final IInitTempEntityService iInitTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
    private final IMidTableEntityService iMidTableEntityService = ServiceFactory.getService(IMidTableEntityService.class);
    /**
     * Script template stored on each published interface. Its single %s is filled through
     * String.format with the intermediate table number, so the generated call always passes that
     * table to syncMidTableData together with the request's plan number, batch number, data and
     * source system.
     */
    private final static String PRESCRIPT_TAG = "var cloudId = 'hrmp';\n" +
            "var appId = 'hric';\n" +
            "var serviceName = 'IInitMidTableService';\n" +
            "var methodName = 'syncMidTableData';\n" +
            "var params = [planNumber,'%s', batchNumber, data, hricSourceSys];\n" +
            "var result = MS.invokeBizService(cloudId, appId, serviceName, methodName, params);\n";
    /**
     * Columns read when publishing. The tree entry columns feed makeMidTableField: isfield and
     * isimport choose which rows to use, entitynumber and entityname give the parameter name and
     * description, and ismustinput gives the required flag.
     */
    private final static String SELECT_PROPERTIES = "name, intermediatetable, ispublish, treeentryentity.id, treeentryentity.entitynumber, treeentryentity.ismustinput, treeentryentity.entityname, treeentryentity.isfield, treeentryentity.isimport";

    @Override
    public Map<String, String> getGenerateFieldTemplateKey(List<Long> idList) {
        DynamicObject[] dycs = MidTableAutoGenerateExecTaskServiceHelper.getMidTableEntryDetail(idList);
        return getGenerateFieldTemplateKeyByDyc(Lists.newArrayList(dycs));
    }


    @Override
    public Map<String, String> getGenerateFieldTemplateKeyByDyc(List<DynamicObject> dycList) {
        // Wraps each row in an InitTemplateBo, then maps each mid-table number to that object's
        // string form. If two rows share a mid-table number, the merge function keeps the first
        // value and drops the second.
        List<InitTemplateBo> templateBoList = Lists.newArrayListWithExpectedSize(dycList.size());
        for (DynamicObject dyc : dycList) {
            templateBoList.add(new InitTemplateBo(dyc));
        }

        return templateBoList.stream().collect(Collectors.toMap(
                InitTemplateBo::getMidtableNumber,
                InitTemplateBo::convertToString,
                (o1, o2) -> o1));
    }

    /**
     * 从初始化模板获取openapi编码集合，以保存方式为基准
     *
     * @param initTemps 初始化模板
     * @return 编码集合
     */
    private Set<String> getOpenApiNumberByInitTemp(List<DynamicObject> initTemps) {
        // Collecting into a Set means templates that share an intermediate table produce a single
        // number. For example, two templates both on table "t1" yield only "t1/save".
        return initTemps.stream().map(initTemp -> initTemp.getString("intermediatetable") + "/save").collect(Collectors.toSet());
    }

    @Override
    public void unPublish(Set<Long> ids) {
        // Only the table number and publish flag are needed here, because the interface number
        // comes from the table number alone.
        List<DynamicObject> initTempList = iInitTempEntityService.queryByIds("intermediatetable,ispublish", ids);
        iOpenApiEntityService.deleteByNumberSet(getOpenApiNumberByInitTemp(initTempList));
        iInitTempEntityService.batchChangeTempPublishStatus(initTempList, false);
    }

    @Override
    public void publishOpenApiDyn(Set<Long> ids) {
        List<DynamicObject> initTempList = iInitTempEntityService.queryByIds(SELECT_PROPERTIES, ids);
        List<DynamicObject> openApiObjectList = packageOpenApiDyList(initTempList);
        // Existing interfaces with the same numbers are deleted before the save, so publishing
        // again replaces the earlier definition instead of adding a second one with the same
        // number.
        iOpenApiEntityService.deleteByNumberSet(getOpenApiNumberByInitTemp(initTempList));
        boolean openApiSave = iOpenApiEntityService.opSave(openApiObjectList);
        if (openApiSave) {
            // openApi发布成功后回写初始化模板发布状态
            iInitTempEntityService.batchChangeTempPublishStatus(initTempList, true);
        }
    }

    /**
     * Produces one OpenAPI object per template, in input order, from a fresh empty object each
     * time.
     */
    private List<DynamicObject> packageOpenApiDyList(List<DynamicObject> initTemps) {
        List<DynamicObject> openApiObjectList = new ArrayList<>(initTemps.size());
        for (DynamicObject initTemp : initTemps) {
            DynamicObject openApiObject = iOpenApiEntityService.generateEmptyDynamicObject();
            makeOpenApiDyn(openApiObject, initTemp);
            openApiObjectList.add(openApiObject);
        }
        return openApiObjectList;
    }

    /**
     * The steps only set separate fields of the same object, and the body and response tables are
     * built as new collections each time.
     */
    private void makeOpenApiDyn(DynamicObject openApiObject, DynamicObject initTemp) {
        setApi(openApiObject, initTemp);
        setApiHeader(openApiObject);
        setApiBody(openApiObject, initTemp);
        setApiResp(openApiObject);
        setResource(openApiObject);
        openApiObject.set("errorcodeentity", setErrorCode());
    }

    /**
     * 设置接口基础信息
     */
    private void setApi(DynamicObject openApiObject, DynamicObject initTemp) {
        // The same timestamp is used for both the creation time and the standard modify time.
        // Interface number, URL and script all come from the intermediate table: for table "abc"
        // the number is "abc/save" and the URL is "/v2/hric/abc/save".
        Date today = new Date();
        openApiObject.set("number", initTemp.getString("intermediatetable") + "/save");//接口编码
        openApiObject.set("name", initTemp.getString("name"));//接口名称
        openApiObject.set("httpmethod", "1");//请求类型
        openApiObject.set("createtime", today);//创建时间
        openApiObject.set("creator", RequestContext.get().getCurrUserId());//创建人
        openApiObject.set("appid_id", "22/9TRQ536NA"); //所属应用
        openApiObject.set("customsort", "1592644677578929152"); //所属分组
        openApiObject.set("urlformat", String.format(Locale.ROOT,"/v2/hric/%s/save", initTemp.getString("intermediatetable")));//地址
        openApiObject.set("enable", "1");//启用
        openApiObject.set("status", "C");//状态
        openApiObject.set("apiservicetype", "3");//是否静态业务类型
        openApiObject.set("version", "2");//版本号
        final String isvId = ISVServiceHelper.getISVInfo().getId();
        openApiObject.set("isvid", isvId);//提供方
        openApiObject.set("cosmicver", "4.0.004");//适用云星瀚版本
        openApiObject.set("stdmodifytime", today);//标准最近修改时间
        openApiObject.set("discription", ResManager.loadKDString("初始化中心动态生成的缓存表写入接口服务", "InitTemplateDomainServiceImpl_0", "hrmp-hric-business", new Object[]{}));//备注
        String tableNumber = initTemp.getString("intermediatetable");
        String prescriptTag =
                String.format(Locale.ROOT, PRESCRIPT_TAG, tableNumber);
        openApiObject.set("prescript_tag", prescriptTag);//脚本
    }

    /**
     * 设置接口请求头参数
     */
    private void setApiHeader(DynamicObject openApiObject) {
    }

    /**
     * 设置接口请求参数
     */
    private void setApiBody(DynamicObject openApiObject, DynamicObject initTemp) {
        //获取初始化模板数据
        DynamicObjectCollection treeEntryEntities = initTemp.getDynamicObjectCollection("treeentryentity");
        //body数据处理
        DynamicObjectCollection bodyEntryEntity = new DynamicObjectCollection();
        // A fresh id is generated for the "data" row. Every mid-table field row then points to it
        // through pid, which nests the fields under "data" at level 2.
        long dataId = ID.genLongId();
        List<OpenApiEntryModel> bodyList = Lists.newArrayListWithCapacity(AppConstants.LIST_SIZE);
        final String PLAN_NUMBER = ResManager.loadKDString("计划编号", "OpenApiConstants_0", "hrmp-hric-common");
        final String BATCH_NUMBER = ResManager.loadKDString("批次号", "OpenApiConstants_1", "hrmp-hric-common");
        final String SOURCE_SYS = ResManager.loadKDString("来源系统", "OpenApiConstants_2", "hrmp-hric-common");
        // Four fixed top-level parameters come first. Only planNumber and data are marked
        // required, and data is a multi-valued Struct whose example is an empty array.
        bodyList.add(new OpenApiEntryModel("planNumber","String","0","1",PLAN_NUMBER,"1","\"example\""));
        bodyList.add(new OpenApiEntryModel("batchNumber","String","0","1",BATCH_NUMBER,"0","\"example\""));
        bodyList.add(new OpenApiEntryModel("hricSourceSys","String","0","1",SOURCE_SYS,"0","\"example\""));
        bodyList.add(new OpenApiEntryModel("data","Struct","1","1","data","1","[]"));
        bodyList.forEach(row ->{
            DynamicObject bodyDyn = iOpenApiEntityService.generateEmptyEntryDynamicObject("bodyentryentity");
            bodyDyn.set("paramname", row.getParamName());
            bodyDyn.set("paramtype", row.getParamType());
            bodyDyn.set("is_req_mul_value", row.getMulValue());
            bodyDyn.set("body_level", row.getLevel());
            bodyDyn.set("bodyparamdes", row.getParamDes());
            bodyDyn.set("must", row.getMust());
            bodyDyn.set("example", row.getExample());
            // Only the "data" row is given an explicit id, because it is the only fixed row that
            // has children.
            if ("data".equals(row.getParamName())) {
                bodyDyn.set("id", dataId);
            }
            bodyEntryEntity.add(bodyDyn);
        });
        // The field rows are added after the four fixed rows, so each child comes after the parent
        // it refers to.
        bodyEntryEntity.addAll(makeMidTableField(treeEntryEntities, initTemp.getString("intermediatetable"), dataId));
        openApiObject.set("bodyentryentity", bodyEntryEntity);
    }

    /**
     * 处理Body体中缓存表字段
     */
    private DynamicObjectCollection makeMidTableField(DynamicObjectCollection treeEntryEntities, String midTableNumber, long dataId) {
        // An empty instance of the mid-table entity is created only to look up its property
        // metadata by field number. Field types and example values are taken from the mid-table,
        // not from the template.
        DynamicObject midTableDyn = iMidTableEntityService.generateEmptyDynamicObject(midTableNumber);
        DynamicObjectCollection bodyEntryEntity = new DynamicObjectCollection();
        for (DynamicObject tree : treeEntryEntities) {
            // A tree row becomes a parameter only when both isfield and isimport are true.
            if (!tree.getBoolean("isfield") || !tree.getBoolean("isimport")) {
                continue;
            }
            String number = tree.getString("entitynumber");
            IDataEntityProperty property = midTableDyn.getDataEntityType().getProperties().get(number);
            // A template field that the mid-table entity does not have is logged and skipped, not
            // published.
            if (property == null) {
                log.info("publish openAPI midTable property is null. midTableNumber= {},  property= {}", midTableNumber, number);
                continue;
            }
            // 多语言属性按各启用语言拆分子参数
            if (property instanceof MuliLangTextProp) {
                handleMulilangProp(dataId, bodyEntryEntity, tree, number);
                continue;
            }
            // Plain properties become a single level-2 row. The required flag comes from
            // ismustinput, stored as "1" or "0".
            buildBody(dataId, bodyEntryEntity, tree.getBoolean("ismustinput") ? "1" : "0", number, property, String.valueOf(tree.getString("entityname")));
        }
        // A hricsourcesyskey row is always added after the selected fields and is never required,
        // whatever the template contains.
        setHricSourceSys(dataId, bodyEntryEntity, midTableDyn);
        return bodyEntryEntity;
    }

    /**
     * Adds one level-2 child of "data". The parameter type and example value are derived from the
     * mid-table property through OpenApiHricUtils.
     */
    private void buildBody(long dataId, DynamicObjectCollection bodyEntryEntity, String must, String number, IDataEntityProperty property, String bodyparamdes) {
        DynamicObject body = iOpenApiEntityService.generateEmptyEntryDynamicObject("bodyentryentity");
        body.set("paramname", number);
        body.set("must", must);
        body.set("bodyparamdes", bodyparamdes);
        body.set("body_level", "2");
        body.set("paramtype", OpenApiHricUtils.getPropertyType(property));
        body.set("example", OpenApiHricUtils.getDefaultValue(property));
        body.set("pid", dataId);
        bodyEntryEntity.add(body);
    }

    private void setHricSourceSys(long dataId, DynamicObjectCollection bodyEntryEntity, DynamicObject midTableDyn) {
        // The property is looked up under the fixed key "hricsourcesyskey". Its description comes
        // from CommonTipsEnum.EXPLLAN.
        IDataEntityProperty property = midTableDyn.getDataEntityType().getProperties().get("hricsourcesyskey");
        buildBody(dataId, bodyEntryEntity, "0", "hricsourcesyskey", property, CommonTipsEnum.EXPLLAN.getMsg());
    }

    /**
     * 处理多语言类型属性
     */
    private void handleMulilangProp(long dataId, DynamicObjectCollection bodyEntryEntity, DynamicObject tree, String number) {
        // 父属性行
        DynamicObject body = iOpenApiEntityService.generateEmptyEntryDynamicObject("bodyentryentity");
        // The multilingual field itself becomes a Struct row with its own new id. That id is the
        // pid of one string child row per language.
        body.set("paramname", number);
        body.set("paramtype", "Struct");
        body.set("must", tree.getBoolean("ismustinput") ? "1" : "0");
        body.set("bodyparamdes", String.valueOf(tree.getString("entityname")));
        body.set("is_req_mul_value", "0");
        body.set("body_level", "2");
        body.set("example", "-");
        body.set("pid", dataId);
        long muliLangRowId = ID.genLongId();
        body.set("id", muliLangRowId);
        bodyEntryEntity.add(body);
        // 子属性行
        List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
        enabledLangList.forEach(e -> {
            DynamicObject sonBody = iOpenApiEntityService.generateEmptyEntryDynamicObject("bodyentryentity");
            sonBody.set("paramname", e.getNumber());
            sonBody.set("paramtype", DataType.STRING.type());
            sonBody.set("must", "0");
            sonBody.set("bodyparamdes", e.getName());
            sonBody.set("is_req_mul_value", "0");
            sonBody.set("body_level", "3");
            sonBody.set("example", "-");
            sonBody.set("pid", muliLangRowId);
            bodyEntryEntity.add(sonBody);
        });
    }

    /**
     * 设置返回参数
     */
    private void setApiResp(DynamicObject openApiObject) {
        // The response has a single top-level "result" Struct row. It is built the same way as the
        // fixed body rows, but with response column names.
        DynamicObjectCollection dynCollection = new DynamicObjectCollection();
        //数据处理
        List<OpenApiEntryModel> respList = new ArrayList<>();
        respList.add(new OpenApiEntryModel("result", "Struct", "0", "1", "result", "1", "\"example\""));
        respList.forEach(row -> {
            DynamicObject resp = iOpenApiEntityService.generateEmptyEntryDynamicObject("respentryentity");
            resp.set("respparamname", row.getParamName());
            resp.set("respparamtype", row.getParamType());
            resp.set("is_resp_mul_value", row.getMulValue());
            resp.set("resp_level", row.getLevel());
            resp.set("respdes", row.getParamDes());
            resp.set("respexample", row.getExample());
            dynCollection.add(resp);
        });
        openApiObject.set("respentryentity", dynCollection);
    }

    /**
     * 设置关联资源
     */
    private void setResource(DynamicObject openApiObject) {
    }

    /**
     * 设置错误码
     *
     * @return 错误码集合
     */
    private DynamicObjectCollection setErrorCode() {
        // One error-code row is added for each ApiErrorCodeCustom constant, in declaration order.
        // Each row holds the code and the message returned by that constant.
        DynamicObjectCollection dynCollection = new DynamicObjectCollection();
        for (ApiErrorCodeCustom item : ApiErrorCodeCustom.values()) {
            DynamicObject errorCodeDyn = iOpenApiEntityService.generateEmptyEntryDynamicObject("errorcodeentity");
            errorCodeDyn.set("errorcode", item.getCode());
            errorCodeDyn.set("errorcodedesc", item.getErrorMsg().get());
            dynCollection.add(errorCodeDyn);
        }
        return dynCollection;
    }


}
