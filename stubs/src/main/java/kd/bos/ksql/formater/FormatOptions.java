/*
 * Stand-in for the platform class kd.bos.ksql.formater.FormatOptions, written from this project's callers.
 */
package kd.bos.ksql.formater;

/** Options for writing a translated statement; the project only uses the defaults. */
public class FormatOptions {
}
