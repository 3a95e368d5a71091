/*
 * Stand-in for the platform class kd.bos.servicehelper.ISVServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;

/** The ISV (developer) of this environment, as ISVService knows it. */
public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return ISVService.getISVInfo();
    }
}
