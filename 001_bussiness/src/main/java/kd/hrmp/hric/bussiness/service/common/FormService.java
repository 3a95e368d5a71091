/*
 * Shows the complete content of one large-text field of a saved record in a message box on the
 * given form view. Callers use the single shared instance. openLargeText loads the record by
 * primary key, reads the field through HricDynamicObjectUtils.getBigText and uses getFieldName to
 * turn the field key into a caption from the entity metadata.
 */
package kd.hrmp.hric.bussiness.service.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.util.HricDynamicObjectUtils;

/**
 * 页面公共服务：在页面上展示数据的大文本内容
 */
public class FormService {

    private static final Log LOG = LogFactory.getLog(FormService.class);

    private static final FormService INSTANCE = new FormService();

    private FormService() {
    }

    /**
     * 获取单例
     *
     * @return 页面公共服务
     */
    public static FormService getInstance() {
        return INSTANCE;
    }

    /**
     * 展示一行数据中大文本字段的完整内容
     *
     * @param entityId 实体编码
     * @param fieldKey 大文本字段
     * @param view     当前页面
     * @param pkId     数据主键
     */
    public void openLargeText(String entityId, String fieldKey, IFormView view, Object pkId) {
        // A record without a primary key cannot be loaded, so nothing is shown.
        if (pkId == null) {
            return;
        }
        DynamicObject dataDyn = BusinessDataServiceHelper.loadSingle(pkId, entityId);
        String text = HricDynamicObjectUtils.getBigText(dataDyn, fieldKey);
        // Empty text only produces a log line; no dialog opens.
        if (HRStringUtils.isEmpty(text)) {
            LOG.info("[HRIC] openLargeText, empty text, entityId={}, fieldKey={}, pkId={}", entityId, fieldKey, pkId);
            return;
        }
        // 平台的大文本展示页面在源码中无依据，以带详情的消息框展示完整内容
        view.showMessage(getFieldName(entityId, fieldKey), text, MessageTypes.Default);
    }

    /**
     * Falls back to the raw field key when the entity has no such property or the property has no
     * display name.
     */
    private String getFieldName(String entityId, String fieldKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty property = entityType.getProperties().get(fieldKey);
        if (property == null || property.getDisplayName() == null) {
            return fieldKey;
        }
        return property.getDisplayName().toString();
    }
}
