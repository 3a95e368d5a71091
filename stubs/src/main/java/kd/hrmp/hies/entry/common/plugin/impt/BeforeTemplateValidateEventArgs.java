/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

/** An uploaded file is about to be checked; the plug-in may set how reference fields are written in it. */
public class BeforeTemplateValidateEventArgs extends F7FormatArgs {
}
