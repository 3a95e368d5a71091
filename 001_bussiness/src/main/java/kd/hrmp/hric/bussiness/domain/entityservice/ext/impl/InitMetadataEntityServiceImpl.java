/*
 * Wraps the metadata platform for HR integration setup: linking a form to a business unit, saving,
 * loading, deleting and checking form metadata. Most methods delegate to MetadataUtils,
 * MetadataDao or DevportalUtil. The one with its own logic works out, for each entity, the latest
 * modify time across its metadata inheritance path. It resolves the path ids to MetadataBo objects
 * in one batch and then reduces each path to a single date.
 */
package kd.hrmp.hric.bussiness.domain.entityservice.ext.impl;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.bo.MetadataBo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.MetadataUtils;

public class InitMetadataEntityServiceImpl implements IInitMetadataEntityService {

    private static Log LOG = LogFactory.getLog(InitMetadataEntityServiceImpl.class);

    private static final String SQL = "";

    @Override
    public void saveAppUnit(String formId, String bizUnitId, String bizAppId) {
        QFilter q1 = new QFilter("form", "=", formId);
        QFilter q2 = new QFilter("bizunit", "=", bizUnitId);
        QFilter[] filters = new QFilter[]{q1, q2};
        DeleteServiceHelper.delete("bos_devportal_unitrelform", filters);
        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
        dObject.set("bizapp", bizAppId);
        dObject.set("bizunit", bizUnitId);
        dObject.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[]{dObject});
    }

    @Override
    public Map<String, Object> save(Map<String, Object> metadataMap) {
        return MetadataUtils.save(metadataMap);
    }

    @Override
    public String getExtMetaObject(String entityNumber){
        return MetadataUtils.getExtMetaNumber(entityNumber);
    }

    @Override
    public AbstractMetadata loadMeta(String entityNumber) {
        // Resolves the entity number to its form metadata id first, because readMeta works by id.
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        return MetadataDao.readMeta(id, MetaCategory.Form);
    }

    @Override
    public Map<String, Date> getMetadataLastestModifyTime(Set<String> entityNumberSet) {
        Map<String, String> metadataInheritPathMap = MetadataUtils.getMetadataInheritPath(MetadataUtils.getMetadataBoByNumberMap(entityNumberSet));
        Set<String> allEffectMetaIdSet = getAllEffMetaNumberSet(metadataInheritPathMap);
        Map<String, MetadataBo> effBoMap = MetadataUtils.getMetadataBoByIdMap(allEffectMetaIdSet);
        Map<String, Date> resultMap = convertToLastmodifyTime(metadataInheritPathMap, effBoMap);
        return resultMap;
    }

    @Override
    public Map<String, MetadataBo> getMetadataBoMap(Set<String> entityNumberSet) {
        Map<String, MetadataBo> metadataBoByNumberMap = MetadataUtils.getMetadataBoByNumberMap(entityNumberSet);
        // Re-keys the values by metadata number; when two values share a number, the first one is
        // kept.
        return metadataBoByNumberMap.entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toMap(MetadataBo::getNumber, Function.identity(), (o1, o2) -> o1));
    }

    @Override
    public boolean deleteMetadata(String formId, String bizAppId, String bizUnitId) {
        // Returns false whatever deletePage does, so the result carries no outcome.
        DevportalUtil.deletePage(formId, bizUnitId, false, bizAppId, "0", "PAGE_TYPE", "bos_formmeta");
        return false;
    }

    @Override
    public boolean isExists(String entityNumber) {
        return MetadataUtils.checkNumber(entityNumber);
    }


    /**
     * For each path, such as "a,b,c", where b has the latest modify date, the entry becomes the
     * key's number mapped to b's date. Empty tokens, ids with no loaded object and null dates are
     * skipped. If nothing is left, the value is null.
     */
    private Map<String, Date> convertToLastmodifyTime(Map<String, String> metadataInheritPathMap, Map<String, MetadataBo> effBoMap) {
        Map<String, Date> map = Maps.newHashMapWithExpectedSize(effBoMap.size());
        for (Map.Entry<String, String> entry : metadataInheritPathMap.entrySet()) {
            Optional<Date> dateOptional = Arrays.stream(entry.getValue().split(",")).filter(HRStringUtils::isNotEmpty)
                    .map(it -> effBoMap.get(it))
                    .filter(Objects::nonNull)
                    .map(it -> it.getModifyDate())
                    .filter(Objects::nonNull)
                    .collect(Collectors.maxBy(Date::compareTo));
            // The result is keyed by the number of the metadata whose id is the map key, so that
            // id must be among those loaded from the paths.
            map.put(effBoMap.get(entry.getKey()).getNumber(), dateOptional.orElse(null));
        }
        return map;
    }

    private Set<String> getAllEffMetaNumberSet(Map<String, String> metadataInheritPathMap) {
        // Splits and flattens every path, drops empty tokens, and dedupes ancestors that several
        // paths share.
        return metadataInheritPathMap.entrySet().stream().map(it -> it.getValue()).map(it -> it.split(",")).flatMap(Arrays::stream)
                .filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
    }


}
