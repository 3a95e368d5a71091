/*
 * Stand-in for the platform class kd.bos.dataentity.entity.DataEntityState, written from this project's callers.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** Persistence state of a data entity. */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
