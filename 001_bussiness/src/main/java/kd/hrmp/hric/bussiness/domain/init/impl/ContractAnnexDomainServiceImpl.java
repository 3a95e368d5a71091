/*
 * Manages contract annex initialization records in the hric_contractinit entity, delegating all
 * storage and lookups to an entity service obtained from ServiceFactory. Most methods are single
 * queries filtered by contract number, batch number or id. saveOrUpdate is the main write path: it
 * flags duplicate contract numbers in a shared cache key, matches incoming rows to stored records
 * by contract number, attaches file paths resolved from the zip parameters, and saves new and
 * existing records in separate calls. saveOne wraps one save in a transaction that is rolled back
 * if the save throws.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IContractAnnexEntityService;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

public class ContractAnnexDomainServiceImpl implements IContractAnnexDomainService {
    private static Log LOG = LogFactory.getLog(ContractAnnexDomainServiceImpl.class);
    /**
     * Shared by every method; this class holds no other mutable state.
     */
    IContractAnnexEntityService iContractAnnexEntityService = ServiceFactory.getService(IContractAnnexEntityService.class);

    /**
     * Field list for the read methods; it includes errormsg, contracttype and errormsg_tag, which
     * QUERY_ALL does not.
     */
    private String QUERY_FIELD = "contractnumber,name,number,initstatus,creator,filepath,createtime,errormsg,batchnumber,modifytime,modifier,contractid,filename,filesize,contracttype,errormsg_tag";

    private String QUERY_ALL = "number,name,initstatus,creator,modifier,createtime,modifytime,contractnumber,contractid,batchnumber,filename,filesize,filepath";

    @Override
    public DynamicObject[] getContractExistByNumbers(List<String> numberList) {
        // Matches only records whose initstatus is "A", unlike getContractByNumberList, which
        // ignores status.
        DynamicObject[] query = iContractAnnexEntityService.query(QUERY_FIELD,
                (new QFilter("contractnumber", "in", numberList))
                        .and(new QFilter("initstatus", "=", "A")).toArray());
        return query;
    }

    @Override
    public void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, Map<String, String> zipParamMap, String uniqueType) {
        List<String> contracts = resultList.stream().map(it -> ConvertUtils.toString(it.get("number")))
                .collect(Collectors.toList());

        // A size mismatch means the input repeats a contract number, e.g. [C1, C2, C1] has size 3
        // but 2 distinct values, so repeatList becomes [C1].
        if (contracts.size() != contracts.stream().distinct().count()) {
            //有重复数据
            List<String> repeatList = contracts.stream()
                    .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum))
                    .entrySet().stream().filter(e -> e.getValue() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            LOG.error("ContractAnnex repeating data {}: ", repeatList);
            // Writes "1" only when the key is empty, so an existing flag value is never
            // overwritten.
            if (HRStringUtils.isEmpty(HricCacheUtils.get("repeat_contract_cache", String.class))) {
                HricCacheUtils.put("repeat_contract_cache", "1");
            }
        }

        // Loads stored records with these contract numbers in any initstatus.
        DynamicObject[] exists = iContractAnnexEntityService.query(QUERY_ALL, new QFilter("contractnumber", "in", contracts).toArray());
        List<DynamicObject> newList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Keeps the first stored record per contract number; without this, the toMap on the next
        // line would throw IllegalStateException on a duplicate key.
        Arrays.stream(exists).filter(AttachmentUtils.distinctByKey(p -> p.getString("contractnumber"))).forEach(newList::add);
        Map<String, DynamicObject> existsMap = newList.stream().collect(Collectors.toMap(it -> it.getString("contractnumber"), it -> it));

        // A length difference means stored records share a contract number; this raises the same
        // cache flag as duplicate input does.
        if (exists.length != newList.size()) {
            if (HRStringUtils.isEmpty(HricCacheUtils.get("repeat_contract_cache", String.class))) {
                HricCacheUtils.put("repeat_contract_cache", "1");
            }
            LOG.error("ContractAnnex repeating data 有重复数据 请检查 {}: ", exists);
        }

        List<Map<String, Object>> distinctList = new ArrayList<>(AppConstants.LIST_SIZE);
        // Keeps only the first row for each number, so the toMap below cannot hit a duplicate key
        // and each contract is processed once.
        resultList.stream().filter(AttachmentUtils.distinctByKey(p -> p.get("number"))).forEach(distinctList::add);
        List<DynamicObject> contractList = new ArrayList<>(AppConstants.LIST_SIZE);
        List<DynamicObject> existList = new ArrayList<>(AppConstants.LIST_SIZE);
        Map<String, String> fileMap = new HashMap<>(AppConstants.MAP_SIZE);

        // Maps each contract number to "empnumber+name", e.g. empnumber E01 with name N gives
        // "E01+N".
        Map<String, Object> nameAndNumberMap = distinctList.stream().collect(Collectors.toMap(it -> ConvertUtils.toString(it.get("number")),
                it -> String.join("", ConvertUtils.toString(it.get("empnumber")), "+", ConvertUtils.toString(it.get("name")))));

        // With no zip parameters, fileMap stays empty, so no record receives a file path or a file
        // error.
        if (!CollectionUtils.isEmpty(zipParamMap)) {
            fileMap = AttachmentUtils.parseUrl(zipParamMap.keySet().stream().collect(Collectors.toList()),
                    "hric_contractinit", nameAndNumberMap, uniqueType);
        }
        for (Map<String, Object> map : distinctList) {
            if (existsMap.containsKey(map.get("number"))) {
                DynamicObject dynamicObject = existsMap.get(map.get("number"));
                // A stored record keeps status "A"; any other status is reset to "C".
                if (!HRStringUtils.equals(dynamicObject.getString("initstatus"),"A")) {
                    dynamicObject.set("initstatus","C");
                }
                // fileMap holds either a file path or the string "false", which marks a file that
                // failed the name check.
                if (fileMap.containsKey(map.get("number")) && !HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))),"false")){
                    String path = fileMap.get(map.get("number"));
                    dynamicObject.set("filepath",  path);
                    // The file name is the text between the last '/' and the last '.', e.g.
                    // "x/y/c1.pdf" gives "c1"; this expects a '.' after the last '/'.
                    dynamicObject.set("filename", path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.')));
                }
                if (fileMap.containsKey(map.get("number")) && HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))),"false")){
                    // Runs after the status reset above, so a failed file sets status "B" even on
                    // a record that was "A".
                    dynamicObject.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(), map.get("empnumber")));
                    dynamicObject.set("initstatus","B");
                }
                // Re-tags the stored record with the current batch, so getDataByBatchNumber and
                // queryCountByBatchNumber include it.
                dynamicObject.set("batchnumber",batchNumber);
                existList.add(dynamicObject);
                continue;
            }
            DynamicObject contract = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("hric_contractinit"));
            // On the new record, number holds the row's empnumber, while contractnumber holds the
            // row's number.
            contract.set("number", map.get("empnumber"));
            contract.set("contractnumber", map.get("number"));
            contract.set("name", map.get("name"));
            // Starts as "C" and becomes "B" below only when the file check returned "false".
            contract.set("initstatus", "C");
            contract.set("contractid", map.get("id"));
            contract.set("contracttype", map.get("protocoltype"));
            contract.set("batchnumber", batchNumber);
            contract.set("creator", UserServiceHelper.getCurrentUserId());
            if (fileMap.containsKey(map.get("number")) && !HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))),"false")) {
                String path = fileMap.get(map.get("number"));
                contract.set("filepath", path);
                contract.set("filename", path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf('.')));
            } else if (fileMap.containsKey(map.get("number"))) {
                contract.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_CONTRACTNAME_CHECK.getMsg(), map.get("empnumber")));
                contract.set("initstatus", "B");
            }
            contractList.add(contract);
        }

        // New records are saved even when the list is empty; stored records are saved only when at
        // least one matched.
        iContractAnnexEntityService.save(contractList.toArray(new DynamicObject[0]));
        if (!CollectionUtils.isEmpty(existList)) {
            iContractAnnexEntityService.save(existList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return iContractAnnexEntityService.queryCountByBatchNumber(batchNumber);
    }

    @Override
    public DynamicObject[] getDataByBatchNumber(Long batchNumber) {
        // Returns the records saveOrUpdate created or re-tagged with this batch number.
        return iContractAnnexEntityService.query(QUERY_FIELD,
                (new QFilter("batchnumber", "=", batchNumber)).toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadPicByIds(Object[] toArray) {
        // Queries annex records by primary id using the read field list.
        return iContractAnnexEntityService.query(QUERY_FIELD,
                (new QFilter("id", "in", toArray)).toArray());
    }

    @Override
    public DynamicObject[] getContractInfoByIdSet(Set<Long> idSet) {
        return iContractAnnexEntityService.query(QUERY_FIELD,
                (new QFilter("id", "in", idSet.toArray())).toArray());
    }

    @Override
    public void saveOne(DynamicObject value) {
        // Any exception marks the transaction for rollback and is rethrown; the finally block
        // closes the handle on both the success and failure paths.
        TXHandle tx = TX.required();
        try {
            iContractAnnexEntityService.save(value);
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    @Override
    public DynamicObject[] getFailAndWaitContractInfo() {
        return iContractAnnexEntityService.getFailAndWaitContractInfo();
    }

    @Override
    public int getFailAndWaitContractInfoTotal() {
        return iContractAnnexEntityService.getFailAndWaitContractInfoTotal();
    }

    @Override
    public DynamicObject[] getContractByNumberList(List<String> numberList) {
        // Matches records with these contract numbers in any initstatus.
        return iContractAnnexEntityService.query(QUERY_FIELD,
                (new QFilter("contractnumber", "in", numberList)).toArray());
    }
}
