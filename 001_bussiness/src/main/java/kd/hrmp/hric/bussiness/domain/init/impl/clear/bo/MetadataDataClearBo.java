/*
 * Deletes intermediate-table metadata records and, when the clear rule turns on table clearing,
 * drops each entity's physical table and its _L language table. doClear loads the rule first.
 * Unless the single flag is set, it then builds the list of entity numbers from all template
 * records, narrowed to the rule's list when the rule is not clear-all. Each metadata record found
 * is deleted by id, and the table drops for each entity run in a separate transaction. The result
 * maps one new strategy object to the number of listed entity numbers.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.ext.IInitMetadataEntityService;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitTempEntityService;
import kd.hrmp.hric.bussiness.domain.init.IBaseConfigDomainService;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.bo.MetadataBo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.util.TableUtils;
import kd.hrmp.hric.common.bean.MidTableMetaDataClearRule;
import kd.hrmp.hric.common.constants.AppConstants;
import kd.hrmp.hric.common.util.TXHandleUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 中间表元数据清理
 * 删除中间表元数据，若规则开启删表，则同时删除实体表及其多语言表
 */
public class MetadataDataClearBo extends AbstractDataClearBo{
    private static final Log LOG = LogFactory.getLog(MetadataDataClearBo.class);
    private static final IInitMetadataEntityService iInitMetadataEntityService = ServiceFactory.getService(IInitMetadataEntityService.class);
    private static final IInitTempEntityService initTempEntityService = ServiceFactory.getService(IInitTempEntityService.class);
    private static final IBaseConfigDomainService iBaseConfigDomainService = ServiceFactory.getService(IBaseConfigDomainService.class);
    /**
     * When true, doClear does not rebuild entityNumberList from the templates and works on
     * whatever list is already held.
     */
    private boolean single;
    private List<String> entityNumberList;
    /**
     * Reloaded at the start of every doClear call; both initNeedDeleteMetadata and the table-drop
     * decision read it.
     */
    private MidTableMetaDataClearRule midTableMetaDataClearRule;

    public MetadataDataClearBo(DynamicObject dy) {
        super(dy);
    }

    @Override
    protected Map<DataClearStrategyBo, Integer> doClear() {
        Map<DataClearStrategyBo, Integer> map = Maps.newHashMapWithExpectedSize(AppConstants.MAP_SIZE);
        // This must run before initNeedDeleteMetadata, which reads isClearAll and the rule's
        // entity-number list from this object.
        midTableMetaDataClearRule = iBaseConfigDomainService.getMidTableDataClearRule();
        if (!single) {
            initNeedDeleteMetadata();
        }
        if (CollectionUtils.isNotEmpty(entityNumberList)) {
            // Duplicate entity numbers collapse in the set, and only entries in the returned map
            // are deleted.
            Map<String, MetadataBo> metadataBoMap = iInitMetadataEntityService.getMetadataBoMap(Sets.newHashSet(entityNumberList));
            for (Map.Entry<String, MetadataBo> entry : metadataBoMap.entrySet()) {
                iInitMetadataEntityService.deleteMetadata(entry.getValue().getId(), "22/9TRQ536NA", "23X1H9WQ7S6U");
                LOG.info("metadata {} delete success", entry.getKey());
                // The metadata record is deleted in every case; the physical tables are dropped
                // only when the rule's table-clear switch is on.
                if (midTableMetaDataClearRule.isTableClear()) {
                    dropTableByEntityNumber(entry.getKey());
                }
            }
        }
        // The count is the size of the requested list, not of the map, so [A, A, B] counts 3 even
        // though at most two records are deleted.
        map.put(new DataClearStrategyBo(), entityNumberList.size());
        return map;
    }

    /**
     * 初始化模板配置中所有的中间表，非全部清理时只保留规则中指定的中间表
     */
    private void initNeedDeleteMetadata() {
        // Collects every template's intermediatetable value, keeping duplicates.
        entityNumberList = initTempEntityService.getAllTemplateJudgeInfo()
                .stream().map(it -> it.getString("intermediatetable"))
                .collect(Collectors.toList());
        if (!midTableMetaDataClearRule.isClearAll()) {
            // Keeps only the tables that are both used by templates and named in the rule. For
            // example, templates {A, B, C} and rule {B, D} leave [B]. The order then follows the
            // hash set, not the templates.
            Set<String> needClearNumberSet = Sets.intersection(Sets.newHashSet(entityNumberList), Sets.newHashSet(midTableMetaDataClearRule.getClearMidTableEntityNumberList()));
            entityNumberList = Lists.newArrayList(needClearNumberSet);
        }
    }

    /**
     * Builds each name as T_ plus the entity number in upper case, using Locale.ROOT so the result
     * does not depend on the default locale. For example, abc_emp gives T_ABC_EMP and T_ABC_EMP_L.
     */
    private void dropTableByEntityNumber(String entityNumber) {
        //在新事务中删除实体表及其多语言表
        TXHandleUtils.execNewTrans(() -> {
            StringBuilder entityTable = new StringBuilder("T_")
                    .append(entityNumber.toUpperCase(Locale.ROOT));
            TableUtils.dropTable("hmp", entityTable.toString());
            LOG.info("entity table delete success, table name = {}", entityTable);
            TableUtils.dropTable("hmp", new StringBuilder("T_")
                    .append(entityNumber.toUpperCase(Locale.ROOT))
                    .append("_L")
                    .toString()
            );
            LOG.info("entity language table delete success, table name = {}_L", entityTable);
        });
    }

    /**
     * No field configuration is needed, because this cleaner picks its targets from the rule and
     * the templates, not from strategy filters.
     */
    @Override
    protected FieldConfigBo getFieldConfig() {
        return null;
    }
}
