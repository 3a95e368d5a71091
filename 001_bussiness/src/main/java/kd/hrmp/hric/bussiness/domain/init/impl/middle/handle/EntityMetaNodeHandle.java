/*
 * Handles the entity meta items of the new middle metadata, supplying the related business
 * object's entity mapping and filling missing database field names.
 * getNodeMapAndCheckFieldNameExists gives range-type nodes generated start and end names, and
 * gives other nodes a name built from the node alias. addOtherInfo gives BaseEntity items a
 * default table name and registers each one as a middle table. addColumnInfo builds a column from
 * the business table, lets the base class act, then adds a matching column to the middle table.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidField;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.BizObjectMetaItemInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.ColumnInfo;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.TableInfoHelperUtils;

public class EntityMetaNodeHandle extends AbstractNodeHandle {

    private static final Log LOG = LogFactory.getLog(EntityMetaNodeHandle.class);

    public EntityMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        // itemList is inherited; setting it here points the base handle at the entity meta items.
        itemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        return relBizObjMeta.getEntityMetaMapping();
    }

    @Override
    protected Map<String, Object> getNodeMapAndCheckFieldNameExists(Map<String, Object> nodeMap, String node) {
        if (Objects.isNull(nodeMap)) {
            return nodeMap;
        }
        // 日期范围处理下
        if (checkRangeType(nodeMap)) {
            // Nodes whose _Type_ is in RANGE_TYPE_SET carry StartDateFieldName and
            // EndDateFieldName instead of FieldName, so each name is filled separately.
            String startDateFieldName = (String) nodeMap.get("StartDateFieldName");
            String endDateFieldName = (String) nodeMap.get("EndDateFieldName");
            if (HRStringUtils.isEmpty(startDateFieldName)) {
                LOG.info("startDateFieldName is empty, node: {}, alias: {}", nodeMap.get("StartDateFieldName"), node);
                // Example: StartDateFieldKey "start_date" yields "fxstartdate". The log line
                // prints the empty name, not the key.
                String fieldName = "fx" + getTagByNodeMap(nodeMap, "StartDateFieldKey");
                nodeMap.put("StartDateFieldName", fieldName);
            }
            if (HRStringUtils.isEmpty(endDateFieldName)) {
                LOG.info("endDateFieldName is empty, node: {}, alias: {}",  nodeMap.get("EndDateFieldName"), node);
                String fieldName = "fx" + getTagByNodeMap(nodeMap, "EndDateFieldKey");
                nodeMap.put("EndDateFieldName", fieldName);
            }
            return nodeMap;
        }
        String fieldName = (String) nodeMap.get("FieldName");
        if (HRStringUtils.isEmpty(fieldName)) {
            LOG.info("fieldName is empty, node: {}, alias: {}", nodeMap.get("Key"), node);
            // The name is "fx" plus the node alias; for example, alias "name" gives "fxname".
            fieldName = "fx" + node;
            nodeMap.put("FieldName", fieldName);
        }
        // Returns null when the name is blank, which drops the node.
        return StringUtils.isBlank(fieldName) ? null : nodeMap;
    }

    /**
     * Strips underscores and keeps at most the last 25 characters, so with the "fx" prefix a name
     * has at most 27. For example, a 30-character key keeps characters 6 to 30. If the tag is
     * missing, replaceAll throws a NullPointerException.
     */
    private static String getTagByNodeMap(Map<String, Object> nodeMap, String tag) {
        String startDateFieldKey = (String) nodeMap.get(tag);
        startDateFieldKey = startDateFieldKey.replaceAll("_", "");
        if (startDateFieldKey.length() > 25) {
            return startDateFieldKey.substring(startDateFieldKey.length() - 25);
        }
        return startDateFieldKey;
    }

    private boolean checkRangeType(Map<String, Object> nodeMap) {
        // A missing _Type_ is read as the empty string, so the set lookup never receives null.
        String type = (String) nodeMap.getOrDefault("_Type_", "");
        return MetaNodeConstants.RANGE_TYPE_SET.contains(type);
    }


    @Override
    public void addOtherInfo() {
        super.getItemList().forEach(it -> {
            if ("BaseEntity".equals(it.get("_Type_"))) {
                String number = (String) it.get("Key");
                String tableName = (String) it.get("TableName");
                if (HRStringUtils.isEmpty(tableName)) {
                    // Example: Key "demo" with no TableName gets "t_demo", written back into the
                    // item.
                    tableName = String.format(Locale.ROOT, "t_%s", number);
                    it.put("TableName", tableName);
                }
                // Registers the table with "hmp" and the key, including when the item already had
                // its own TableName.
                getMetaInfoContext().getTableInfoHelper().addMidTableInfo(tableName, "hmp", number);
            }
        });
    }


    @Override
    protected void addColumnInfo(Map<String, Object> nodeMap, BizObjectMetaItemInfo relBizObjMeta, MidField midField) {
        // The business column is built before the base call. After the base class has run, it is
        // passed on so the middle table column is derived from it.
        ColumnInfo bizColumnInfo = TableInfoHelperUtils.generateColumn(nodeMap, relBizObjMeta.getTableInfo());
        super.addColumnInfo(nodeMap, relBizObjMeta, midField);
        TableInfoHelperUtils.generateColumn(nodeMap, bizColumnInfo, getMetaInfoContext().getTableInfoHelper().getMidTableInfo());
    }
}
