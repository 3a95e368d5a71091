/*
 * Stand-in for the platform class kd.hr.hbp.business.util.HRBaseDataConfigUtil, written from this project's callers.
 */
package kd.hr.hbp.business.util;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/**
 * The HR base-data settings of an entity. Whether new base data must be audited is host data
 * (entity hbp_basedataconfig: entity number, audit flag); without a setting it needs no audit.
 */
public class HRBaseDataConfigUtil {

    /** Whether new base data of the entity must go through audit before it is usable. */
    public static boolean getAudit(String entityNumber) {
        return DataStore.find("hbp_basedataconfig", new QFilter("entitynumber", "=", entityNumber)).stream()
            .anyMatch(config -> config.getBoolean("audit"));
    }
}
