/*
 * Stand-in for the platform class kd.bos.designer.dao.DesignerData, written from this project's callers.
 */
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;

/** The form designer's data service: numbers, new designs from a parent, saving. */
public class DesignerData {

    /** Whether a design of that number exists. */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }

    /**
     * A new design that inherits its parent's: parameters "parentId" (required), "id" (the new
     * number), "name", "modelType", "bizappid", "devType"; returns the designer's content.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        String parentId = (String) parameters.get("parentId");
        if (parentId == null || parentId.isEmpty()) {
            throw new KDBizException("A new design needs its parent (parentId).");
        }
        String number = (String) parameters.get("id");
        String modelType = (String) parameters.get("modelType");
        String bizappId = (String) parameters.get("bizappid");
        String devType = (String) parameters.get("devType");
        LocaleString name = new LocaleString((String) parameters.get("name"));

        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);
        EntityMetadata entity = (EntityMetadata) MetadataDao.readRuntimeMeta(form.getEntityId(), MetaCategory.Entity);
        String inheritPath = form.getInheritPath() == null || form.getInheritPath().trim().isEmpty()
            ? parentId : form.getInheritPath() + "," + parentId;
        String id = DBServiceHelper.genStringId();
        form.setId(id);
        form.setKey(number);
        form.setName(name);
        form.setParentId(parentId);
        form.setInheritPath(inheritPath);
        form.setModelType(modelType);
        form.setDevType(devType == null || devType.isEmpty() ? "0" : devType);
        form.setBizappId(bizappId);
        form.setEntityId(id);
        entity.setId(id);
        entity.setParentId(parentId);
        entity.setKey(number);
        entity.setName(name);
        entity.setModelType(modelType);
        entity.setBizappId(bizappId);
        if (entity.getRootEntity() != null) {
            entity.getRootEntity().setKey(number);
            entity.getRootEntity().setTemplate(false);
        }
        entity.getItems().forEach(item -> item.setInherit(true));
        form.bindEntityMetadata(entity);
        return form.buildDesignMeta(LocaleString.ZH_CN);
    }

    /** Saves the designer's content; returns {"success", "id", "number"} or {"success": false, "errors"}. */
    public Map<String, Object> save(Map<String, Object> content, boolean publish) {
        FormMetadata form = (FormMetadata) new FormMetadataConverter().convertTo(content);
        return new MetadataWriter(form.getModelType()).save(publish, form, form.getEntityMetadata());
    }
}
