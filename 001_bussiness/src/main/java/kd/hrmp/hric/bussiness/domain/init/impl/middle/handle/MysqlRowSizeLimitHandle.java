/*
 * Walks the new metadata's entity field nodes and, for each multi-language text field, sets its GL
 * flag to false in place. It also records that field's FieldName in the shared context as a
 * main-table column to drop.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

/**
 * 处理 mysql 行大小限制：多语言文本字段的 “GL” 修改为 false，
 * 并记录需要从主表删除的字段列
 */
public class MysqlRowSizeLimitHandle {
    private static Log LOG = LogFactory.getLog(MysqlRowSizeLimitHandle.class);
    private MetaInfoContext metaInfoContext;
    private List<Map<String, Object>> entityMetaItemList;

    public MysqlRowSizeLimitHandle(MetaInfoContext metaInfoContext) {
        this.metaInfoContext = metaInfoContext;
        this.entityMetaItemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }

    public void handle() {
        for (Map<String, Object> nodeMap : entityMetaItemList) {
            String type = (String) nodeMap.getOrDefault("_Type_", "");
            // Items with no _Type_ default to an empty string, so the comparison never sees null.
            if ("MuliLangTextField".equals(type)) {
                nodeMap.put("GL", false);
                // 修改数据表字段信息
                String column = (String) nodeMap.get("FieldName");
                if (HRStringUtils.isNotEmpty(column)) {
                    // A node with an empty or missing FieldName still gets GL false but adds no
                    // column.
                    metaInfoContext.addDropMainTableColumnSet(column);
                }
            }
        }
    }
}
