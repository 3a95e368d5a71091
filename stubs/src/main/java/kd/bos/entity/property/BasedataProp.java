/*
 * Stand-in for the platform class kd.bos.entity.property.BasedataProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A reference to one object of another entity (basedata). */
public class BasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
