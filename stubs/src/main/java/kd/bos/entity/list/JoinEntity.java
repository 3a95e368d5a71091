/*
 * Stand-in for the platform class kd.bos.entity.list.JoinEntity, written from this project's callers.
 */
package kd.bos.entity.list;

import java.io.Serializable;

/** An entity that a query entity joins to its main entity. */
public class JoinEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    /** The number of the joined entity. */
    public String getEntityName() {
        return entityName;
    }
}
