/*
 * Handles migration of person head pictures in several steps. First it pulls person records page
 * by page from a configured service into a staging store. It then pushes each failed or waiting
 * record through an integration flow or script API, uploads the returned image bytes to the file
 * service and reports the stored path to a business API. Zip imports work differently: archive
 * files are matched to staged records by number, and the business API is called with each file
 * path. Each long operation runs as a background task that carries the request context and checks
 * a stop flag between steps. Progress and counts are read back from the staging service by batch
 * number.
 */
package kd.hrmp.hric.bussiness.annex;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.service.BaseConfigServiceHelper;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * @desc: hric_perheadpicinit 人员头像处理类
 **/
public class AnnexOpHandleForPersonHeadPic extends AbstractAnnexOpHandle {

    private static Log LOG = LogFactory.getLog(AnnexOpHandleForPersonHeadPic.class);

    @Override
    public void handlePersonSync(String annexInitType, Long batchNumber, Map<String, String> zipParamMap) {
        // The whole paging loop runs on a background thread, so this method returns at once; the
        // request context travels with the task so the services inside see the same tenant and
        // user.
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-personsync-task", () -> {
            // 通过BD同步人员信息到数据库
            DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType);
            // The "personapi" value must hold at least four underscore-separated parts, which are
            // passed as the four service coordinates of invokeBizService; a value such as
            // "a_b_c_d" splits into "a", "b", "c", "d".
            String string = annexInitTypeInfo.getString("personapi");
            String[] split = string.split("_");
            int pageIndex = 1;
            int pageSize = 5000;
            // Page size defaults to 5000, and a non-empty "hric_initannex_size" setting overrides
            // it; a non-numeric setting makes parseInt throw and ends the task.
            String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElseGet(() -> "");
            if (HRStringUtils.isNotEmpty(annexSize)) {
                pageSize = Integer.parseInt(annexSize);
            }
            boolean lastPage = false;
            while (!lastPage) {
                // 先判断缓存是否已经终止提前手动结束任务
                if (HricCacheUtils.get(annexInitType, String.class) != null) {
                    break;
                }
                Map<String, Object> personMap = (Map<String, Object>) HRMServiceHelper
                    .invokeBizService(split[0], split[1], split[2], split[3], new Object[]{pageIndex, pageSize});
                // The loop ends after the page whose response reports lastPage true, and that
                // page's data is still saved below.
                lastPage = ConvertUtils.toBoolean(personMap.get("lastPage"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) personMap.get("data");
                // 批量插入数据到数据库
                personHeadPicDomainService.saveOrUpdate(list, batchNumber, zipParamMap,
                    annexInitTypeInfo.getString("uniquefield"));
                ++pageIndex;
            }
        }, "hric");
    }

    /**
     * 通过DI批量导入人员头像信息并处理返回数据
     *
     * @param paramMap 参数
     */
    @Override
    public void doHandleForDi(Map<String, Object> paramMap) {
        // A "pkids" key switches to retry mode, which makes a single pass over those ids; without
        // it the loop keeps fetching failed and waiting records until none remain or the task is
        // stopped.
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        boolean isPart = paramMap.containsKey("pkids");
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbydi-task", () -> {
            // 批量查询数据
            while (!AttachmentUtils.handleStop(paramMap)) {
                DynamicObject[] dys;
                if (isPart) {
                    // 单挑重试
                    dys = personHeadPicDomainService.getPersonHeadPicByIdSet(((Set<Long>) paramMap.get("pkids")));
                } else {
                    // 失败和等待中的数据
                    dys = personHeadPicDomainService.getFailAndWaitPersonHeadPicInfo();
                    // An empty fetch is the normal way full mode ends.
                    if (HRArrayUtils.isEmpty(dys)) {
                        return;
                    }
                }
                for (DynamicObject dyc : dys) {
                    // 修改批次号
                    dyc.set("batchnumber", migrateBatchNumber);
                    String number = dyc.getString("number");
                    Map<String, Object> resultMap;
                    try {
                        // ensemeleType chooses the call style. Both styles pass dischemeNumber and
                        // the record number. The flow returns its result under output.returnMap,
                        // while the script API returns a list whose first element is the result
                        // map.
                        if (HRStringUtils.equals(ensemeleType, "isc_service_flow")) {// 封装方案发布流水线
                            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper
                                .invokeBizService("isc", "iscb", "IscFlowService", "execute",
                                    new Object[]{dischemeNumber, new ArrayList<String>() {{
                                        add(number);
                                    }}});
                            Map<String, Object> output = (Map<String, Object>) result.get("output");
                            resultMap = (Map<String, Object>) output.get("returnMap");
                        } else {
                            List<Object> resultForAPI = (List<Object>) HRMServiceHelper.invokeBizService("isc", "iscb",
                                "IscApicService", "invokeScriptApi2", new Object[]{dischemeNumber,
                                    new HashMap<String, String>() {{put("number", number);}}, null});
                            resultMap = (Map<String, Object>) resultForAPI.get(0);
                        }
                    } catch (Exception e) {
                        // Any failure in the remote call stores the exception message on the
                        // record and saves it, then skips handleReturnResult for that record.
                        handleErrorMsg(dyc, e.getMessage());
                        personHeadPicDomainService.saveOne(dyc);
                        continue;
                    }
                    handleReturnResult(dyc, number, resultMap);
                }
                // Retry mode stops after one pass over the given ids.
                if (isPart) {
                    break;
                }
            }
        }, "hric");
    }

    // 处理返回结果信息
    private void handleReturnResult(DynamicObject dyc, String number, Map<String, Object> returnMap) {
        // 1 检查返回的报文是否合法
        if (checkReturnResult(dyc, returnMap)) {
            // A true result from checkReturnResult ends handling here, and the save at the end of
            // this method does not happen.
            return;
        }
        // 2 校验通过 在校验是否调用数据回传接口
        if (HRStringUtils.equals(status, "S")) {
            // 流程成功，调用数据回传接口
            try {
                // 上传图片到文件服务器
                String pathParam = FileNameUtils
                    .getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "init", fileName);
                // When the target path is already taken, a generated long id is put in front of
                // fileName to build a fresh path; for example "a.jpg" becomes the id digits
                // followed by "a.jpg". The fileName field itself is reassigned.
                if (fs.exists(pathParam)) {
                    fileName = String.join("", ConvertUtils.toString(ID.genLongId()), fileName);
                    pathParam = FileNameUtils
                        .getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "init", fileName);
                }
                // The image bytes in fileData are wrapped in a stream and uploaded under
                // pathParam, and the file service is asked to create a new file if one exists.
                FileItem fi = new FileItem(fileName, pathParam, new ByteArrayInputStream(fileData));
                fi.setCreateNewFileWhenExists(true);
                fs.upload(fi);
                // 调用接口
                Map<String, Object> apiResult = (Map<String, Object>) HRMServiceHelper
                    .invokeBizService(apiList.get(0), apiList.get(1), apiList.get(2), apiList.get(3),
                        new Object[]{number, pathParam});
                // true成功 false 失败
                Boolean success = (Boolean) apiResult.get("success");
                // On success the record becomes status "A", its error text and error tag are
                // cleared, and the uploaded path is stored. On failure the API's message is
                // recorded instead.
                if (success) {
                    dyc.set("initstatus", "A");
                    dyc.set("errormsg", null);
                    dyc.set("errormsg_tag", null);
                    dyc.set("filepath", pathParam);
                } else {
                    handleErrorMsg(dyc, apiResult.get("message").toString());
                }
            } catch (Exception e) {
                handleErrorMsg(dyc, e.getMessage());
            }
        } else {
            // Any status other than "S" marks the record failed ("B") with the stored errorMsg,
            // without uploading anything.
            dyc.set("initstatus", "B");
            dyc.set("errormsg", errorMsg);
        }
        // 保存本条数据
        personHeadPicDomainService.saveOne(dyc);
    }

    @Override
    public void handleAnnexImporotByZip(Map<String, Object> paramMap) {
        // The zip import runs as a background task; paramMap is shared with it and gains a
        // "uniquefield" entry, which updateFile and handleStop read.
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbyzip-task", () -> {
            Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
            Map<String, String> zipParamMap = (Map<String, String>) paramMap.get("zipparammap");
            List<String> zipList = zipParamMap.keySet().stream().collect(Collectors.toList());
            DynamicObject annexInitTypeInfo =
                migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
            String uniqueType = annexInitTypeInfo.getString("uniquefield");
            String bizApi = annexInitTypeInfo.getString("bizapi");
            List<Long> pkIdSet = (List<Long>) paramMap.get("pkids");
            paramMap.put("uniquefield", uniqueType);
            int count = ConvertUtils.toInteger(paramMap.get("count"));
            // Map key 文件名 key value 是否有值 有值表示这文件名没有对应的
            Map<String, String> fileNameMap = AttachmentUtils.analyzeZip(zipParamMap);
            // 根据编号获取基础信息的唯一值
            List<String> numberList =
                AttachmentUtils.getIdsByZip(zipParamMap, "hric_perheadpicinit", uniqueType);
            Map<String, Map<String, String>> errorDataMap;
            // 附件解析失败，就用返回map封装结果数据 进行错误数据保存
            if (count == 0) {
                // 全部解析失败
                errorDataMap = new HashMap<>(1);
                iAnnexErrorDataDomainService.save(migrateBatchNumber, fileNameMap, errorDataMap);
                return;
            }
            Map<String, String> errorFileNumberMap;
            // Without pkids, records are matched by the numbers derived from the zip files; with
            // pkids, only the records the user picked are used. Both branches convert the
            // per-number errors into per-file errors and write the error zip.
            if (CollectionUtils.isEmpty(pkIdSet)) {
                // 根据编号查询已导入历史
                DynamicObject[] persons = personHeadPicDomainService.getPersonHeadByNumberList(numberList);
                errorFileNumberMap = updateFile(bizApi, migrateBatchNumber, persons, paramMap, zipList);
                errorDataMap = AttachmentUtils.analyzeFileMap(errorFileNumberMap, fileNameMap);
                // 错误数据写到errorzip 字段
                saveErrorZip(fileNameMap, persons, "hric_perheadpicinit", "number");
            } else {
                // 单条执行 获取用户传入的数据
                DynamicObject[] personHeadPics = personHeadPicDomainService.getPersonHeadPicByIds(pkIdSet.toArray());
                errorFileNumberMap = updateFile(bizApi, migrateBatchNumber, personHeadPics, paramMap, zipList);
                errorDataMap = AttachmentUtils.analyzeFileMap(errorFileNumberMap, fileNameMap);
                saveErrorZip(fileNameMap, personHeadPics, "hric_perheadpicinit",
                    "number");
            }
            // Error data for the whole batch is saved once at the end.
            iAnnexErrorDataDomainService.save(migrateBatchNumber, fileNameMap, errorDataMap);
        }, "hric");
    }

    // 按文件地址调用业务接口更新人员头像
    private Map<String, String> updateFile(String bizApi, Long batchNumber, DynamicObject[] personHeadPics,
        Map<String, Object> zipParamMap, List<String> zipMap) {
        // bizApi must split on "_" into at least four parts, which are used as the service
        // coordinates for each update call.
        String[] params = bizApi.split("_");
        List<DynamicObject> newList = new ArrayList<>();
        // 返回错误结果数据
        Map<String, String> errorFileNumberMap = new HashMap<>(AppConstants.MAP_SIZE);
        // Only the first record for each number is kept, because Collectors.toMap below throws
        // IllegalStateException on duplicate keys.
        Arrays.stream(personHeadPics).filter(AttachmentUtils.distinctByKey(p -> p.getString("number")))
            .forEach(newList::add);
        // 人员头像 Map<key 人员编号,value 人员头像对象>
        Map<String, DynamicObject> personMap =
            newList.stream().collect(Collectors.toMap(it -> it.getString("number"), it -> it));
        // 人员头像地址 Map<key 人员编号,value 文件地址>
        Map<String, String> map = new HashMap<>(AppConstants.MAP_SIZE);
        // parseUrl maps person numbers to file paths; the string "false" as a value marks a file
        // that failed the name check. With an empty zip list the map stays empty and only paths
        // already stored on the records are used.
        if (CollectionUtils.isNotEmpty(zipMap)) {
            map = AttachmentUtils.parseUrl(zipMap, "hric_perheadpicinit", newList.stream()
                .collect(Collectors.toMap(it -> it.getString("number"), it -> it.get("name"))), ConvertUtils.toString(zipParamMap.get("uniquefield")));
        }
        // One timestamp is shared by every record updated in this call.
        Date date = new Date();
        // 组合结果
        for (Map.Entry<String, DynamicObject> entry : personMap.entrySet()) {
            // The stop check runs before each record, so records handled earlier stay saved.
            if (AttachmentUtils.handleStop(zipParamMap)) {
                // 如果当前任务被关闭了,则跳出当前循环
                break;
            }
            DynamicObject personHead = entry.getValue();
            personHead.set("batchnumber", batchNumber);
            personHead.set("modifytime", date);
            personHead.set("modifier", UserServiceHelper.getCurrentUserId());
            // Records with neither a stored path nor a matched file are only saved with the new
            // batch and modifier data. A matched "false" marks the record failed. A matched path
            // replaces the stored one before the API call. With a non-empty zip list, an unmatched
            // record is saved without a call. With an empty list, the stored path is sent as is.
            if (HRStringUtils.isNotEmpty(personHead.getString("filepath")) || map.containsKey(entry.getKey())) {
                if (map.containsKey(entry.getKey())) {
                    // 附件名称校验失败
                    if (HRStringUtils.equals(ConvertUtils.toString(map.get(entry.getKey())), "false")) {
                        personHead.set("errormsg",
                            String.format(Locale.ROOT, AnnexEnum.ANNEX_NAME_CHECK.getMsg(), entry.getKey()));
                        personHead.set("initstatus", "B");
                        personHeadPicDomainService.saveOne(personHead);
                        errorFileNumberMap.put(personHead.getString("number"),
                            String.format(Locale.ROOT, AnnexEnum.ANNEX_NAME_CHECK.getMsg(), entry.getKey()));
                        continue;
                    }
                    personHead.set("filepath", map.get(entry.getKey()));
                } else if (CollectionUtils.isNotEmpty(zipMap)) {
                    // zipMap不为空 且地址不包含文件 单独校验
                    personHeadPicDomainService.saveOne(personHead);
                    continue;
                }
                // 地址不为空 调接口
                Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(params[0],
                    params[1], params[2], params[3], new Object[]{entry.getKey(), personHead.getString("filepath")});
                // The "success" flag from the business API decides the status: "A" clears the
                // error, "B" stores the message in the large-text field and adds it to the
                // returned map.
                personHead.set("initstatus",
                    ConvertUtils.toBoolean(resultMap.get("success")) ? "A" : "B");
                if (ConvertUtils.toBoolean(resultMap.get("success"))) {
                    personHead.set("errormsg", "");
                } else {
                    HricDynamicObjectUtils.setBigText(personHead, "errormsg",
                        ConvertUtils.toString(resultMap.get("message")));
                    errorFileNumberMap.put(personHead.getString("number"),
                        ConvertUtils.toString(resultMap.get("message")));
                }
            }
            // 保存本条数据
            personHeadPicDomainService.saveOne(personHead);
        }
        // The returned map pairs each failed person number with its error message.
        return errorFileNumberMap;
    }

    @Override
    public int getPersonSyncSchedule(Map<String, Object> map) {
        // 是否终止。如果终止，直接返回
        if (AttachmentUtils.handleStop(map)) {
            // A stopped task reports 100 so that progress polling treats it as finished.
            return 100;
        }
        // 正常计算
        int count = personHeadPicDomainService.queryCountByBatchNumber((Long) map.get("batchnumber"));
        // The count of records already tagged with this batch is turned into a progress value by
        // getProgressValue.
        return AttachmentUtils.getProgressValue(map, count);
    }

    @Override
    public int getFailAndWaitTotal() {
        return personHeadPicDomainService.getFailAndWaitPersonHeadPicInfoTotal();
    }

    @Override
    public List<Long> getIdsByNumbers(List<String> numberList) {
        // 根据编号查询已导入历史
        DynamicObject[] dyns = personHeadPicDomainService.getPersonHeadByNumberList(numberList);
        // Returns one id for each staged record matching the given numbers; a number that matches
        // several records yields several ids.
        return Arrays.stream(dyns).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public int getCurFinishCount(Long batchNumber) {
        // Uses the same batch count as getPersonSyncSchedule, so both report the same number of
        // finished records.
        return personHeadPicDomainService.queryCountByBatchNumber(batchNumber);
    }
}
