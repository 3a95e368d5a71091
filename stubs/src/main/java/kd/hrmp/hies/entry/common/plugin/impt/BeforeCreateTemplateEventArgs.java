/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

/** A template is about to be made; the plug-in may set how reference fields are written in it. */
public class BeforeCreateTemplateEventArgs extends F7FormatArgs {
}
