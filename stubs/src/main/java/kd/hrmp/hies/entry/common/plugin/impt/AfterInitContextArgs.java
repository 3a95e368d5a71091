/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

/** The import context was set up; the plug-in may set how reference fields are written. */
public class AfterInitContextArgs extends F7FormatArgs {
}
