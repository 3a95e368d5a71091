/*
 * Part of the stand-in platform (not a platform class): the common part of the hies import events
 * that carry the F7 format configuration.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** How each reference field is written in the file: field key -> property of the referenced object ("number"). */
abstract class F7FormatArgs {

    private Map<String, String> f7formatCfg = new HashMap<>();

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg == null ? new HashMap<>() : f7formatCfg;
    }
}
