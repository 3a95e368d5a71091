/*
 * Imports contract attachments in background tasks that return at once. handlePersonSync pages
 * contract rows from a configured service into the annex store. doHandleForDi fetches each
 * contract's file through an integration flow or script API, uploads it and registers it through a
 * business API. handleAnnexImporotByZip matches zip entries to contract records by contract number
 * and registers their files. Results are written back as initstatus "A" on success or "B" with an
 * errormsg, saved one record at a time, and progress is read back by counting records for a batch
 * number.
 */
package kd.hrmp.hric.bussiness.annex;

import com.google.common.collect.Maps;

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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.servicehelper.AttachmentServiceHelper;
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

public class AnnexOpHandleForContract extends AbstractAnnexOpHandle {

    /**
     * Runs asynchronously on the "hric" pool and pulls pages of rows, 5000 per page unless the
     * "hric_initannex_size" setting overrides it. Each usable page is upserted by the init type's
     * uniquefield. A non-numeric size setting makes parseInt throw inside the task, so nothing is
     * synced.
     */
    @Override
    public void handlePersonSync(String annexInitType,Long batchNumber,Map<String, String>  zipParamMap) {
            ThreadPools.executeOnceIncludeRequestContext("contract-personsync-task", () -> {
                DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(annexInitType);
                String personApi = annexInitTypeInfo.getString("personapi");
                // personapi must hold at least four "_"-separated segments, used in order as the
                // four routing arguments of invokeBizService, so no segment may itself contain
                // "_".
                String[] split = personApi.split("_");
                int pageIndex = 1;
                int pageSize = 5000;
                String annexSize = (String) Optional.ofNullable(BaseConfigServiceHelper.get("hric_initannex_size")).orElseGet(()->"");
                if (HRStringUtils.isNotEmpty(annexSize)) {
                    pageSize = Integer.parseInt(annexSize);
                }
                // Apart from response codes 202, 203 and 205, a string cached under the
                // annexInitType key is the only thing that ends this loop; it is rechecked before
                // every page request.
                while (HricCacheUtils.get(annexInitType, String.class) == null) {
                    Map<String, Object> personMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(split[0], split[1],
                            split[2], split[3], new Object[]{pageIndex, pageSize});
                    Map<String, Object> dataMap = (Map<String, Object>) personMap.get("data");
                    // data is read before the code check but only used after it; on the ending
                    // codes it is never touched, and on 201 the page is skipped without saving.
                    if (HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "202")
                            || HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "203")
                            || HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "205")) {
                        break;
                    } else if (HRStringUtils.equals(ConvertUtils.toString(personMap.get("code")), "201")) {
                        pageIndex += 1;
                        continue;
                    }
                    List<Map<String, Object>> data = (List<Map<String, Object>>) dataMap.get("data");
                    // An empty page advances to the next page rather than stopping, so the loop
                    // still depends on a response code or the cache entry to finish.
                    if (CollectionUtils.isEmpty(data)) {
                        pageIndex += 1;
                        continue;
                    }
                    iContractAnnexDomainService.saveOrUpdate(data, batchNumber, zipParamMap, annexInitTypeInfo.getString("uniquefield"));
                    pageIndex += 1;
                }
            }, "hric");
        }

    /**
     * Has two modes. With "pkids" in the map, only those records are processed, in a single pass
     * (see the isPart break). Without it, failed and waiting records are fetched again on each
     * pass until the query returns none. handleStop is checked before every pass.
     */
    @Override
    public void doHandleForDi(Map<String, Object> paramMap) {
        Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
        ThreadPools.executeOnceIncludeRequestContext("personheadpic-improtbydi-task", () -> {
            while (true) {
                if (AttachmentUtils.handleStop(paramMap)) {
                    break;
                }
                DynamicObject[] dys;
                boolean isPart = paramMap.containsKey("pkids");
                if (isPart) {
                    dys = iContractAnnexDomainService.getContractInfoByIdSet((Set)paramMap.get("pkids"));
                } else {
                    dys = iContractAnnexDomainService.getFailAndWaitContractInfo();
                    if (HRArrayUtils.isEmpty(dys)) {
                        break;
                    }
                }
                for (DynamicObject dyc : dys) {
                    // The batch number is stamped before the remote call so that records saved on
                    // the failure path also carry it.
                    dyc.set("batchnumber", migrateBatchNumber);
                    String contractNumber = dyc.getString("contractnumber");
                    Map<String, Object> resultMap ;
                    try {
                        // "isc_service_flow" runs IscFlowService.execute with the scheme number
                        // and a one-element list holding the contract number, and reads
                        // output.returnMap. Any other type calls IscApicService.invokeScriptApi2
                        // with a map keyed "contractnumber" and takes the first element of the
                        // returned list.
                        if (HRStringUtils.equals(ensemeleType, "isc_service_flow")) {
                            Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("isc",
                                "iscb", "IscFlowService", "execute", new Object[]{dischemeNumber, new ArrayList<String>(){{add(contractNumber);
                                }}});
                            Map<String,Object> output = (Map<String, Object>) result.get("output");
                            resultMap = (Map<String, Object>) output.get("returnMap");
                        }else{
                            List<Object> resultForAPI = (List<Object>)HRMServiceHelper.invokeBizService("isc", "iscb", "IscApicService",
                                    "invokeScriptApi2", new Object[]{dischemeNumber, new HashMap<String, String>() {{
                                put("contractnumber", contractNumber);
                            }}, null});
                            resultMap = (Map<String, Object>) resultForAPI.get(0);
                        }
                    }catch (Exception e) {
                        handleErrorMsg(dyc, e.getMessage());
                        iContractAnnexDomainService.saveOne(dyc);
                        continue;
                    }
                    handleReturnResult(dyc, resultMap);
                }
                if (isPart) {
                    break;
                }
            }
        }, "hric");
    }

    /**
     * When checkReturnResult returns true the method ends without saving here. Otherwise status,
     * fileName, fileData, errorMsg, fs, requestContext and apiList, which are inherited instance
     * members rather than locals, drive the upload and the business API call for this record.
     */
    private void handleReturnResult(DynamicObject dyc, Map<String, Object> returnMap) {
        if( checkReturnResult(dyc, returnMap)) {
            return;
        }
        if (HRStringUtils.equals(status, "S")) {
            try {
                // The storage path is built from tenant, account, the "init" folder and the file
                // name. If it already exists, a generated long id is prefixed to the name, so
                // "a.pdf" becomes "<id>a.pdf", and the path is rebuilt.
                String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                        requestContext.getAccountId(), "init", fileName);
                if (fs.exists(pathParam)) {
                    fileName = String.join("", ConvertUtils.toString(ID.genLongId()), fileName);
                    pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                            requestContext.getAccountId(), "init", fileName);
                }
                final FileItem fi = new FileItem(fileName, pathParam, new ByteArrayInputStream(fileData));
                fi.setCreateNewFileWhenExists(true);
                fs.upload(fi);
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("id",dyc.getLong("contractid"));
                paramMap.put("number", dyc.getString("contractnumber"));
                paramMap.put("protocolType", dyc.getString("contracttype"));
                paramMap.put("fileId", pathParam);
                // A missing "filename" in the returned map throws here. The catch below records it
                // as the record's error, so no upload result is kept.
                String filename = returnMap.get("filename").toString();
                paramMap.put("fileName", filename);
                paramMap.put("extName", getFileNameSuffix(filename,pathParam));
                paramMap.put("fileSize", getFileSize(returnMap, pathParam));;
                Map<String,Object> apiResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(apiList.get(0), apiList.get(1),
                        apiList.get(2), apiList.get(3),
                        new Object[]{paramMap});
                // A null "success" fails on unboxing and is also caught below.
                Boolean success = (Boolean) apiResult.get("success");
                if (success) {
                    // On success the error fields are cleared so that a record retried after an
                    // earlier failure no longer shows the old message.
                    dyc.set("initstatus", "A");
                    dyc.set("errormsg", null);
                    dyc.set("errormsg_tag", null);
                    dyc.set("filepath", pathParam);
                    dyc.set("filename", filename);
                    dyc.set("filesize", returnMap.get("filesize"));
                } else {
                    handleErrorMsg(dyc, apiResult.get("errormsg").toString());
                }
            } catch (Exception e) {
                handleErrorMsg(dyc, e.getMessage());
            }
        } else {
            // Any status other than "S" marks the record failed with the inherited errorMsg and
            // does no upload.
            dyc.set("initstatus", "B");
            dyc.set("errormsg", errorMsg);
        }
        // This single save persists every outcome above, so failures and successes alike reach
        // storage.
        iContractAnnexDomainService.saveOne(dyc);
    }

    /**
     * Prefers the size given in the returned map. When that value is null or empty, it asks the
     * attachment service for the size of the stored file at pathParam.
     */
    private int getFileSize(Map<String, Object> returnMap, String pathParam) throws Exception {
        Object size = returnMap.get("filesize");
        if (ObjectUtils.isEmpty(size)) {
          return   AttachmentServiceHelper.getFileSizeByPath(pathParam);
        } else {
            return ConvertUtils.toInteger(size);
        }
    }

    /**
     * Takes the text after the last dot: "contract.pdf" gives "pdf". With no dot, lastIndexOf
     * returns -1 and the whole name is returned, so the path fallback only applies when the name
     * is empty or ends with ".", as in "scan.".
     */
    private String getFileNameSuffix(String filename, String pathParam) {
        String suffix = filename.substring(filename.lastIndexOf(".") + 1);
        if (HRStringUtils.isEmpty(suffix)) {
            suffix = pathParam.substring(pathParam.lastIndexOf(".") + 1);
        }
        return suffix;
    }

    /**
     * Runs asynchronously. The zip map's keys identify the uploaded zips, and contract numbers
     * parsed from them select the records unless explicit "pkids" are given. A count of 0 saves an
     * empty error map and returns without touching any record.
     */
    @Override
    public void handleAnnexImporotByZip(Map<String, Object> paramMap) {
            ThreadPools.executeOnceIncludeRequestContext("contract-improtbyzip-task", () -> {
                Long migrateBatchNumber = (Long) paramMap.get("migratebatchnumber");
                Map<String, String> zipParamMap = (Map<String, String>) paramMap.get("zipparammap");
                List<String> zipList = zipParamMap.keySet().stream().collect(Collectors.toList());
                DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
                String uniqueType = annexInitTypeInfo.getString("uniquefield");
                String bizApi = annexInitTypeInfo.getString("bizapi");
                List<Long> pkIdSet = (List<Long>)paramMap.get("pkids");
                // uniquefield is put back into the same map because updateFile receives this map
                // and reads the key from it.
                paramMap.put("uniquefield", uniqueType);
                int count = ConvertUtils.toInteger(paramMap.get("count"));
                Map<String, String> fileNameMap = AttachmentUtils.analyzeZip(zipParamMap);
                List<String> numberList = AttachmentUtils.getIdsByZip(zipParamMap, "hric_contractinit", uniqueType);
                Map<String,Map<String,String>> errorDataMap;
                if(count == 0) {
                    errorDataMap = new HashMap<>(1);
                    iAnnexErrorDataDomainService.save(migrateBatchNumber, fileNameMap, errorDataMap);
                    return;
                }
                Map<String, String> errorFileNumberMap;
                if (CollectionUtils.isEmpty(pkIdSet)) {
                    DynamicObject[] contracts = iContractAnnexDomainService.getContractByNumberList(numberList);
                    errorFileNumberMap = updateFile(bizApi, migrateBatchNumber, contracts, paramMap, zipList);
                    errorDataMap = AttachmentUtils.analyzeFileMap(errorFileNumberMap, fileNameMap);
                    // saveErrorZip and the error data save both run after updateFile, so they see
                    // the statuses it has just written.
                    saveErrorZip(fileNameMap, contracts, "hric_contractinit", "contractnumber");
                }else{
                    // When ids are given they replace the number lookup, and the same updateFile
                    // and error handling are applied to the records found.
                    DynamicObject[] personHeadPics = iContractAnnexDomainService.getPersonHeadPicByIds(pkIdSet.toArray());
                    errorFileNumberMap = updateFile(bizApi, migrateBatchNumber, personHeadPics, paramMap, zipList);
                    errorDataMap = AttachmentUtils.analyzeFileMap(errorFileNumberMap, fileNameMap);
                    saveErrorZip(fileNameMap, personHeadPics, "hric_contractinit", "contractnumber");
                }
                iAnnexErrorDataDomainService.save(migrateBatchNumber, fileNameMap, errorDataMap);
            }, "hric");
    }

    /**
     * Registers the files of the given records through bizApi, split on "_" into four routing
     * parts. It returns contract number to error message for every record whose registration
     * failed or whose name check failed.
     */
    private Map<String,String> updateFile(String bizApi, Long batchNumber, DynamicObject[] personHeadPics, Map<String, Object> zipParamMap,
                                          List<String> map) {
        String[] params = bizApi.split("_");
        List<DynamicObject> newList = new ArrayList<>();
        Map<String, String> errorFileNumberMap = new HashMap<>(AppConstants.MAP_SIZE);
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // Keeps only the first record per contract number, because Collectors.toMap below throws
        // IllegalStateException on a duplicate key.
        Arrays.stream(personHeadPics).filter(AttachmentUtils.distinctByKey(p -> p.getString("contractnumber"))).forEach(newList::add);
        Map<String, DynamicObject> personMap = newList.stream()
                .collect(Collectors.toMap(it -> it.getString("contractnumber"), it -> it));
        Map<String, String> zipMap = new HashMap<>(AppConstants.MAP_SIZE);
        if (CollectionUtils.isNotEmpty(map)) {
            // parseUrl receives, per contract number, a value of the form number+"+"+name; for
            // number "C001" and name "Labor" that is "C001+Labor". Its result maps contract
            // numbers to a file path or to the string "false".
            zipMap = AttachmentUtils.parseUrl(map, "hric_contractinit", newList.stream().collect(Collectors.toMap(it -> it.getString("contractnumber"),
                    it -> String.join("", ConvertUtils.toString(it.get("number")), "+", ConvertUtils.toString(it.get("name"))))),
                    ConvertUtils.toString(zipParamMap.get("uniquefield")));
        }
        for (Map.Entry<String, DynamicObject> entry: personMap.entrySet()) {
            // A stop request ends the loop early; records not yet reached keep their previous
            // batch and status.
            if (AttachmentUtils.handleStop(zipParamMap)) {
                break;
            }
            DynamicObject value = entry.getValue();
            value.set("batchnumber", batchNumber);
            value.set("modifytime", new Date());
            value.set("modifier", UserServiceHelper.getCurrentUserId());
            // A record with no stored path and no zip match is saved only with its batch, time and
            // modifier stamps, and no API call is made.
            if (HRStringUtils.isEmpty(value.getString("filepath")) && !zipMap.containsKey(entry.getKey())) {
                iContractAnnexDomainService.saveOne(value);
                continue;
            }
            String path = value.getString("filepath");
            if (zipMap.containsKey(entry.getKey())) {
                // "false" from parseUrl marks a failed name check. The same formatted message goes
                // to the record and to the returned error map.
                if(HRStringUtils.equals(ConvertUtils.toString(zipMap.get(entry.getKey())), "false")) {
                    value.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(),
                            entry.getValue().getString("number")));
                    value.set("initstatus", "B");
                    iContractAnnexDomainService.saveOne(value);
                    errorFileNumberMap.put(value.getString("contractnumber"), String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(),
                            entry.getValue().getString("number")));
                    continue;
                }
                path = zipMap.get(entry.getKey());
                value.set("filepath", zipMap.get(entry.getKey()));
                // The stored file name is the contract number key without an extension. The
                // extension is appended when the API parameters are built, so key "HT001" with
                // path "x/y.pdf" is sent as "HT001.pdf".
                value.set("filename", entry.getKey());
            } else {
                // When zips were supplied, records absent from them are saved without
                // registration. Only when no zip list exists is an already stored filepath
                // registered again.
                if (CollectionUtils.isNotEmpty(map)) {
                    iContractAnnexDomainService.saveOne(value);
                    continue;
                }
            }
            value.set("filesize", fs.getFileSize(path));
            // Takes the text after the last dot of the path. A path with no dot yields the whole
            // path as its extension.
            String ext = path.substring(path.lastIndexOf(".") + 1);
            Map<String, Object> paramsMap = new HashMap<>(AppConstants.MAP_SIZE);
            paramsMap.put("id",value.getLong("contractid"));
            paramsMap.put("number", value.getString("contractnumber"));
            paramsMap.put("protocolType", value.getString("contracttype"));
            paramsMap.put("fileId", value.getString("filepath"));
            paramsMap.put("fileName", String.join(".", value.getString("filename"), ext));
            paramsMap.put("extName", ext);
            paramsMap.put("fileSize", value.getLong("filesize"));
            Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeBizService(params[0], params[1],
                    params[2], params[3],
                    new Object[]{paramsMap});
            // The result's "success" sets "A" or "B". A failure message is stored as big text and
            // also added to the returned map under the contract number.
            value.set("initstatus", ConvertUtils.toBoolean(resultMap.get("success")) ? "A" : "B");
            if(ConvertUtils.toBoolean(resultMap.get("success"))) {
                value.set("errormsg", "");
            }else{
                HricDynamicObjectUtils.setBigText(value, "errormsg", ConvertUtils.toString(resultMap.get("message")));
                errorFileNumberMap.put(value.getString("contractnumber"), ConvertUtils.toString(resultMap.get("message")));
            }
            iContractAnnexDomainService.saveOne(value);
        }
        return errorFileNumberMap;
    }

    /**
     * A stop request reports 100 straight away. Otherwise the number of records carrying the batch
     * number is turned into a progress value together with the request map.
     */
    @Override
    public int getPersonSyncSchedule(Map<String, Object> map) {
        if(AttachmentUtils.handleStop(map)) {
            return 100;
        }
        int count = iContractAnnexDomainService.queryCountByBatchNumber((Long) map.get("batchnumber"));
        return AttachmentUtils.getProgressValue(map, count);
    }

    @Override
    public int getFailAndWaitTotal() {
        return iContractAnnexDomainService.getFailAndWaitContractInfoTotal();
    }

    /**
     * Ids come back in the order of the records returned for the numbers; numbers that match no
     * contract simply add no id.
     */
    @Override
    public List<Long> getIdsByNumbers(List<String> numberList) {
        DynamicObject[] dyns = iContractAnnexDomainService.getContractByNumberList(numberList);
        return Arrays.stream(dyns).map(it -> it.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public int getCurFinishCount(Long batchNumber) {
        return iContractAnnexDomainService.queryCountByBatchNumber(batchNumber);
    }
}
