/*
 * Stand-in for the platform class kd.bos.entity.TreeEntryType, written from this project's callers.
 */
package kd.bos.entity;

/** The row type of a tree entry: rows that hang under a parent row ("pid"). */
public class TreeEntryType extends EntryType {

    public TreeEntryType(String name) {
        super(name);
    }
}
