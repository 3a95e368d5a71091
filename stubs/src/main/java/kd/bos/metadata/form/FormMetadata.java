/*
 * Stand-in for the platform class kd.bos.metadata.form.FormMetadata, written from this project's callers.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.standin.DesignMetadata;

/** The design of a form: its header, its controls and the entity design it is bound to. */
public class FormMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private String modelType;
    private String parentId;
    private String inheritPath;
    private String devType;
    private String entityId;
    private String bizappId;
    private String isv;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private EntityMetadata entityMetadata;
    private Map<String, Object> designContent;

    /** Binds the entity design the form shows. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** The design as the designer edits it ("formmeta", "entitymeta", ...), texts in the given language. */
    public Map<String, Object> buildDesignMeta(String lang) {
        return DesignMetadata.toDesignMap(this, lang);
    }

    /** The form's controls. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** The id of the design this one inherits from. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /** The ids of the designs this one inherits from, comma separated, the farthest first. */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    /** The id of the entity design the form is bound to. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The id of the app the form belongs to. */
    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    /** The ISV that owns the form. */
    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /**
     * Stand-in only: the designer's content this design was read from (null when it was built from a
     * metadata file), kept so that what the designer wrote and the stand-in does not model survives.
     */
    public Map<String, Object> getDesignContent() {
        return designContent;
    }

    public void setDesignContent(Map<String, Object> designContent) {
        this.designContent = designContent;
    }
}
