/*
 * Stand-in for the platform class kd.bos.entity.property.TimeProp, written from this project's callers.
 */
package kd.bos.entity.property;

/**
 * A time-of-day field. A time range is two such fields: the start one names the end one it is
 * related to. The stand-in's metadata files have no time fields, so a field is never part of a range.
 */
public class TimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private boolean startTimeRange;
    private String relateTimeRange;

    /** Whether this field is the start of a time range. */
    public boolean isStartTimeRange() {
        return startTimeRange;
    }

    /** The key of the other field of its time range, or null. */
    public String getRelateTimeRange() {
        return relateTimeRange;
    }
}
