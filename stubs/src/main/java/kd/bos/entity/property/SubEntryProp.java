/*
 * Stand-in for the platform class kd.bos.entity.property.SubEntryProp, written from this project's callers.
 */
package kd.bos.entity.property;

/** An entry nested in an entry row (its parent is the entry's row type). */
public class SubEntryProp extends EntryProp {

    private static final long serialVersionUID = 1L;
}
