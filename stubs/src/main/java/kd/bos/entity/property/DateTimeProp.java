/*
 * Stand-in for the platform class kd.bos.entity.property.DateTimeProp, written from this project's callers.
 */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A date-time field. A date range is two such fields: the start one names the end one it is related
 * to. The stand-in's metadata files have no date ranges, so a field is never part of one.
 */
public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private boolean startDateTimeRange;
    private String relateDateTimeRange;

    /** Whether this field is the start of a date range. */
    public boolean isStartDateTimeRange() {
        return startDateTimeRange;
    }

    /** The key of the other field of its date range, or null. */
    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    /** The date a text gives for this field (yyyy-MM-dd [HH:mm[:ss]]). */
    public Date parse(DynamicObject dataEntity, String text) throws ParseException {
        String value = text == null ? "" : text.trim();
        for (String pattern : PATTERNS) {
            if (value.length() == pattern.length()) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(value);
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }
}
