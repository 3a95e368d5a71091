/*
 * Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType, written from this project's callers.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a {@link kd.bos.dataentity.entity.DynamicObject}: its name and properties. */
public class DynamicObjectType implements IDataEntityType, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private String dbRouteKey = "hr";
    private String alias;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    /** Adds a property and makes this type its parent. */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
