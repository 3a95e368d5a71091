/*
 * Stand-in for the platform class kd.bos.entity.BasedataEntityType, written from this project's callers.
 */
package kd.bos.entity;

/** The type of a basedata entity, which has a number and a name field. */
public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
