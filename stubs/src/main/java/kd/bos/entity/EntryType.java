/*
 * Stand-in for the platform class kd.bos.entity.EntryType, written from this project's callers.
 */
package kd.bos.entity;

/** The row type of an entry. */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
