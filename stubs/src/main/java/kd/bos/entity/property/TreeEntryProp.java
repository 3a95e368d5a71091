/*
 * Stand-in for the platform class kd.bos.entity.property.TreeEntryProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** A tree entry of an entity: an entry whose rows hang under parent rows. */
public class TreeEntryProp extends EntryProp {
}
