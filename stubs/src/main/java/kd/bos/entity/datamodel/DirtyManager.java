/*
 * Stand-in for the platform class kd.bos.entity.datamodel.DirtyManager, written from this project's callers.
 */
package kd.bos.entity.datamodel;

/** Tracks whether a model's data changed since it was loaded. */
public class DirtyManager {

    private final AbstractFormDataModel model;

    public DirtyManager(AbstractFormDataModel model) {
        this.model = model;
    }

    public void clearDirty() {
        model.setDataChanged(false);
    }
}
