/*
 * Stand-in for the platform class kd.bos.entity.LinkEntryType, written from this project's callers.
 */
package kd.bos.entity;

/** The row type of a link entry: the platform's record of the source rows a bill was pushed from. */
public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
