/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.TimeRangeField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A time-range field of a design: one control over a start and an end time field. */
public class TimeRangeField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
