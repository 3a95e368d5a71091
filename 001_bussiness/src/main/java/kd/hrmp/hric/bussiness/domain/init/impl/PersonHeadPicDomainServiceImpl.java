/*
 * Stages employee head-picture import rows in the hric_perheadpicinit table and reads them back by
 * id, number, batch or status. The main path is saveOrUpdate: it takes rows read from an import
 * sheet and optional zip-entry keys. It marks duplicate employee numbers in a shared cache flag
 * and matches rows against stored records by number. It then creates or updates one record per
 * number, with its status, file path and batch number. The lookup methods pass field lists and
 * QFilters straight to the entity service, and saveOne wraps a single save in a transaction.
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
import kd.hrmp.hric.bussiness.domain.entityservice.init.IPersonHeadPicEntityService;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.constants.msg.AnnexEnum;
import kd.hrmp.hric.common.util.AttachmentUtils;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * @description 人员头像init表业务领域实现类
 */
public class PersonHeadPicDomainServiceImpl implements IPersonHeadPicDomainService {

    private static Log LOG = LogFactory.getLog(PersonHeadPicDomainServiceImpl.class);
    IPersonHeadPicEntityService iPersonHeadPicEntityService = ServiceFactory.getService(IPersonHeadPicEntityService.class);

    /**
     * Short field list for status and result lookups; unlike QUERY_ALL it leaves out creator and
     * createtime.
     */
    private String QUERY_FIELD = "number,name,initstatus,filepath,errormsg,batchnumber,modifytime,modifier,errormsg_tag";
    private String QUERY_ALL = "name,number,initstatus,errormsg,errormsg_tag,filepath,creator,modifier,createtime,modifytime,batchnumber";
    @Override
    public DynamicObject[] getPersonHeadPicByIds(Object[] ids){
        return  iPersonHeadPicEntityService.query(QUERY_FIELD,new QFilter("id", "in", ids).toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadPicByIdSet(Set<Long> idSet) {
        // Passes the id array directly to the entity service's query overload instead of building
        // an "id in" filter as getPersonHeadPicByIds does.
        return iPersonHeadPicEntityService.query(QUERY_ALL, idSet.toArray());
    }

    @Override
    public DynamicObject[] getFailAndWaitPersonHeadPicInfo() {
        return iPersonHeadPicEntityService.getFailAndWaitPersonHeadPicInfo();
    }

    @Override
    public int getFailAndWaitPersonHeadPicInfoTotal() {
        return iPersonHeadPicEntityService.getFailAndWaitPersonHeadPicInfoTotal();
    }

    @Override
    public void saveOne(DynamicObject dyc) {
        // TX.required joins the caller's transaction or opens one; a failed save marks it for
        // rollback and rethrows, and the finally block closes the handle on every path.
        TXHandle tx = TX.required();
        try {
            iPersonHeadPicEntityService.save(dyc);
        } catch (Exception ex) {
            tx.markRollback();
            throw ex;
        } finally {
            tx.close();
        }
    }

    @Override
    public int queryCountByBatchNumber(Long batchNumber) {
        return iPersonHeadPicEntityService.queryCountByBatchNumber(batchNumber);
    }

    @Override
    public void saveOrUpdate(List<Map<String, Object>> resultList, Long batchNumber, Map<String, String> zipParamMap, String uniqueType) {

        List<String> numberList = resultList.stream().map(it -> ConvertUtils.toString(it.get("number"))).collect(Collectors.toList());
        LOG.info("PersonHead resultList size {}: ", resultList.size());

        // 去重
        if (numberList.size() != numberList.stream().distinct().count()) {
            List<String> repeatList = numberList.stream().collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)).entrySet()
                    .stream().filter(e -> e.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            LOG.error("PersonHead repeating data {}: ", repeatList);
            // The repeat flag in the shared cache is written only when it is empty, so later
            // batches leave an existing flag as it is.
            if (HRStringUtils.isEmpty(HricCacheUtils.get("repeat_person_cache", String.class))) {
                // 设置员工信息有重复标记
                HricCacheUtils.put("repeat_person_cache", "1");
            }
        }

        DynamicObject[] exists = iPersonHeadPicEntityService.query(QUERY_ALL, new QFilter("number", "in", numberList).toArray());

        // 通过number去重获得员工数据
        List<DynamicObject> newList = new ArrayList<>(AppConstants.LIST_SIZE);
        // The stored records are cut down to one per number before the toMap below, which would
        // throw IllegalStateException on a repeated key.
        Arrays.stream(exists).filter(AttachmentUtils.distinctByKey(p -> p.getString("number"))).forEach(newList::add);

        Map<String, DynamicObject> existsMap = newList.stream().collect(Collectors.toMap(it -> it.getString("number"), it -> it));
        // 如果查询到的员工数据有重复
        if (exists.length != newList.size()) {
            if (HRStringUtils.isEmpty(HricCacheUtils.get("repeat_person_cache", String.class))) {
                // 设置员工信息有重复标记
                HricCacheUtils.put("repeat_person_cache", "1");
            }
            LOG.error("PersonHead repeating data 有重复数据 请检查 {}: ", (Arrays.stream(exists).map(it -> it.getString("number")).collect(Collectors.toList())));
        }
        List<Map<String, Object>> distinctList = new ArrayList<>(AppConstants.LIST_SIZE);
        // The input rows are also cut down to one per number, so the nameAndNumberMap toMap and
        // the loop below see each employee once.
        resultList.stream().filter(AttachmentUtils.distinctByKey(p -> p.get("number"))).forEach(distinctList::add);
        // init落库列表
        List<DynamicObject> personList = new ArrayList<>(AppConstants.LIST_SIZE);
        List<DynamicObject> existList = new ArrayList<>(AppConstants.LIST_SIZE);
        Map<String, String> fileMap = new HashMap<>(AppConstants.MAP_SIZE);
        Map<String, Object> nameAndNumberMap = distinctList.stream().collect(Collectors.toMap(it -> ConvertUtils.toString(it.get("number")), it -> it.get("name")));
        if (!CollectionUtils.isEmpty(zipParamMap)) {
            // The returned fileMap maps an employee number to a stored file path, or to the text
            // "false" when the picture name fails the check; with no zip keys it stays empty and
            // no path or error is set.
            fileMap = AttachmentUtils.parseUrl(zipParamMap.keySet().stream().collect(Collectors.toList()), "hric_perheadpicinit", nameAndNumberMap, uniqueType);
        }
        // 遍历excel读取的数据
        for (Map<String, Object> map : distinctList) {
            if (existsMap.containsKey(map.get("number"))) {
                // 数据库已存在的数据：非A状态重置为C，并更新文件路径与批次号
                DynamicObject dynamicObject = existsMap.get(map.get("number"));
                // Records already in status A keep it; every other stored record goes back to C
                // for another run, though a failed file check below still forces B.
                if (!HRStringUtils.equals(dynamicObject.getString("initstatus"), "A")) {
                    dynamicObject.set("initstatus", "C");
                }
                if (fileMap.containsKey(map.get("number")) && !HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    dynamicObject.set("filepath", fileMap.get(map.get("number")));
                }
                if (fileMap.containsKey(map.get("number")) && HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    dynamicObject.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_NAME_CHECK.getMsg(), map.get("number")));
                    dynamicObject.set("initstatus", "B");
                }
                // The batch number is overwritten on every matched record, so getDataByBatchNumber
                // returns the rows touched by the latest import.
                dynamicObject.set("batchnumber", batchNumber);
                existList.add(dynamicObject);
            } else {
                // A new record starts in status C with the current user as creator; its file path
                // or error state comes from fileMap as for stored records.
                DynamicObject person = new DynamicObject(EntityMetadataCache.getDataEntityType("hric_perheadpicinit"));
                person.set("number", map.get("number"));
                person.set("name", map.get("name"));
                person.set("initstatus", "C");
                person.set("batchnumber", batchNumber);
                person.set("creator", UserServiceHelper.getCurrentUserId());
                if (fileMap.containsKey(map.get("number")) && !HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    person.set("filepath", fileMap.get(map.get("number")));
                }
                if (fileMap.containsKey(map.get("number")) && HRStringUtils.equals(ConvertUtils.toString(fileMap.get(map.get("number"))), "false")) {
                    person.set("errormsg", String.format(Locale.ROOT, AnnexEnum.ANNEX_NAME_CHECK.getMsg(), map.get("number")));
                    person.set("initstatus", "B");
                }
                personList.add(person);
            }
        }

        // New records are saved before updated ones, and an empty list skips its save call; no
        // transaction is opened here, so atomicity depends on the caller.
        if (!CollectionUtils.isEmpty(personList)) {
            iPersonHeadPicEntityService.save(personList.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(existList)) {
            iPersonHeadPicEntityService.save(existList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public DynamicObject[] getDataByBatchNumber(Long batchNumber) {
        return iPersonHeadPicEntityService.query(QUERY_FIELD, new QFilter("batchnumber", "=", batchNumber).toArray());
    }

    /***
     * 根据number列表 获取头像数据
     * @param numberList 员工的工号列表
     * @return 头像数据
     */
    @Override
    public DynamicObject[] getPersonHeadByNumberList(List<String> numberList) {
        return iPersonHeadPicEntityService.query(QUERY_ALL, new QFilter("number", "in", numberList).toArray());
    }

    @Override
    public DynamicObject[] getPersonHeadExistByNumbers(List<String> numberList) {
        // Returns only records that are already in status A, using the short field list.
        DynamicObject[] query = iPersonHeadPicEntityService.query(QUERY_FIELD, new QFilter("number", "in", numberList).and(new QFilter("initstatus", "=", "A")).toArray());
        return query;
    }
}
