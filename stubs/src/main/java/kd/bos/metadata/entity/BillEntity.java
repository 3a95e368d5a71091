/*
 * Stand-in for the platform class kd.bos.metadata.entity.BillEntity, written from this project's callers.
 */
package kd.bos.metadata.entity;

/** The root entity of a bill's design. */
public class BillEntity extends Entity {

    private static final long serialVersionUID = 1L;

    private String defaultPageSetting;

    /** The forms a bill opens with by default (list and bill, PC and mobile), as JSON. */
    public String getDefaultPageSetting() {
        return defaultPageSetting;
    }

    public void setDefaultPageSetting(String defaultPageSetting) {
        this.defaultPageSetting = defaultPageSetting;
    }
}
