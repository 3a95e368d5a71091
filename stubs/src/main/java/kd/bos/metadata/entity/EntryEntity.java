/*
 * Stand-in for the platform class kd.bos.metadata.entity.EntryEntity, written from this project's callers.
 */
package kd.bos.metadata.entity;

/** An entry (a table of rows) of an entity's design. */
public class EntryEntity extends Entity {

    private static final long serialVersionUID = 1L;
}
