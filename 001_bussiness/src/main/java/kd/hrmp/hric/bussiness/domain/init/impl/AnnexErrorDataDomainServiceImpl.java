/*
 * Records attachment-import errors for one batch as hric_annexerrordata objects and counts them
 * per batch. save turns both input maps into unsaved objects through buildDyn and then stores them
 * all in one call to the entity service. queryErrorCountByBatchNumber reads those stored rows back
 * by batch number.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IAnnexErrorDataEntityService;
import kd.hrmp.hric.bussiness.domain.init.IAnnexErrorDataDomainService;

public class AnnexErrorDataDomainServiceImpl implements IAnnexErrorDataDomainService {
    private final IAnnexErrorDataEntityService iAnnexErrorDataEntityService = ServiceFactory.getService(IAnnexErrorDataEntityService.class);

    /**
     * Fixed localized error cause, saying the file cannot be matched with system data. It is given
     * to every file in save's first map.
     */
    private String TIP = ResManager.loadKDString("无法与系统数据匹配，请检查", "AnnexErrorDataDomainServiceImpl_0", "hrmp-hric-business", new Object[0]);

    /**
     * 保存错误数据
     * @param map <文件名称,压缩包名称>
     */
    @Override
    public void save(Long batchNumber, Map<String, String> map, Map<String, Map<String, String>> errorFileNumberMap) {
        // The capacity is taken from the first map only; the list still grows to hold the entries
        // of errorFileNumberMap.
        List<DynamicObject> annexErrorDataList = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            buildDyn(batchNumber, annexErrorDataList, entry.getValue(), entry.getKey(), TIP);
        }
        // Only the first entry of each inner map is read, so inner maps must be non-empty or
        // next() throws NoSuchElementException. Its key becomes the zip name and its value the
        // error cause. For example, {"a.jpg": {"x.zip": "dup"}} gives filename a.jpg, zipname
        // x.zip and errorcause dup.
        for (Map.Entry<String, Map<String, String>> entry : errorFileNumberMap.entrySet()) {
            Map<String, String> valueMap = entry.getValue();
            Map.Entry<String, String> valueEntry = valueMap.entrySet().iterator().next();
            buildDyn(batchNumber, annexErrorDataList, valueEntry.getKey(), entry.getKey(), valueEntry.getValue());
        }
        // Every row goes out in one save call, which receives an empty array when both maps are
        // empty.
        iAnnexErrorDataEntityService.save(annexErrorDataList.toArray(new DynamicObject[annexErrorDataList.size()]));
    }

    @Override
    public int queryErrorCountByBatchNumber(Long batchNumber) {
        // Only id is selected, because the result is used just for its length.
        DynamicObject[] query = iAnnexErrorDataEntityService.query("id", (new QFilter("batchnumber", "=", batchNumber)).toArray());
        if (HRArrayUtils.isEmpty(query)) {
            return 0;
        }
        return query.length;
    }

    /**
     * The parameter order is zipName before fileName, so save passes the map value first and then
     * the key.
     */
    private void buildDyn(Long batchNumber, List<DynamicObject> annexErrorDataList, String zipName, String fileName, String tip) {
        DynamicObject dynamicObject = new DynamicObject(
                EntityMetadataCache.getDataEntityType("hric_annexerrordata"));
        dynamicObject.set("zipname", zipName);
        dynamicObject.set("filename", fileName);
        dynamicObject.set("errorcause", tip);
        dynamicObject.set("batchnumber", batchNumber);
        annexErrorDataList.add(dynamicObject);
    }
}
