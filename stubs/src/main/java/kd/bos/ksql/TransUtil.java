/*
 * Stand-in for the platform class kd.bos.ksql.TransUtil, written from this project's callers.
 */
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DBType;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;

/**
 * Translates KSQL (the platform's database-neutral SQL) into the dialect of a database. The stand-in
 * translates the KSQL date and timestamp escapes {ts'...'} and {d'...'}; the rest is common SQL and
 * stays as it is.
 */
public class TransUtil {

    private static final Pattern ESCAPE = Pattern.compile("\\{\\s*(ts|d)\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);

    /** The statement in the dialect of the database type (a DBType value). */
    public static String translate(String sql, int dbType, FormatOptions options) throws SqlTranslateException {
        if (sql == null) {
            return null;
        }
        Matcher matcher = ESCAPE.matcher(sql);
        StringBuffer translated = new StringBuffer();
        while (matcher.find()) {
            boolean timestamp = "ts".equalsIgnoreCase(matcher.group(1));
            matcher.appendReplacement(translated, Matcher.quoteReplacement(literal(matcher.group(2), timestamp, dbType)));
        }
        matcher.appendTail(translated);
        String result = translated.toString();
        int open = result.indexOf("{ts");
        if (open < 0) {
            open = result.indexOf("{d'");
        }
        if (open >= 0) {
            throw new SqlTranslateException("Unbalanced KSQL escape at " + open + ": " + sql);
        }
        return result;
    }

    private static String literal(String value, boolean timestamp, int dbType) {
        if (dbType == DBType.Oracle.getValue()) {
            return timestamp ? "TO_TIMESTAMP('" + value + "', 'YYYY-MM-DD HH24:MI:SS')" : "TO_DATE('" + value + "', 'YYYY-MM-DD')";
        }
        if (dbType == DBType.PostgreSQL.getValue() || dbType == DBType.GaussDB.getValue()) {
            return (timestamp ? "TIMESTAMP '" : "DATE '") + value + "'";
        }
        return "'" + value + "'";
    }
}
