/*
 * Stand-in for the platform class kd.bos.form.gridconfig.GridConfigRenderUtils, written from this project's callers.
 */
package kd.bos.form.gridconfig;

import kd.bos.form.IFormView;

/**
 * Applies a user's saved grid configuration (column widths, order, hidden columns) to an entry
 * grid. The stand-in keeps no per-user grid configurations, so the grid stays as designed.
 */
public class GridConfigRenderUtils {

    public static void renderGridConfig(IFormView view, String entryKey) {
        // no saved configuration in the stand-in: nothing to apply
    }
}
