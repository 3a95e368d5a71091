/*
 * Stand-in for the platform class kd.bos.metadata.entity.commonfield.DateRangeField, written from this project's callers.
 */
package kd.bos.metadata.entity.commonfield;

/** A date-range field of a design: one control over a start and an end date field. */
public class DateRangeField extends Field<Object> {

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
