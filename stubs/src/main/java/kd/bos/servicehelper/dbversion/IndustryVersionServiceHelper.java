/*
 * Stand-in for the platform class kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.dbversion;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/**
 * The installed versions of industry products. They are host data: the stand-in reads them from
 * the entity bos_industryversion (product, isv, version), which the shell's input fills.
 */
public class IndustryVersionServiceHelper {

    private static final String ENTITY = "bos_industryversion";

    /** The installed version of a product of an ISV (the last one recorded), or null when it is not installed. */
    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        List<DynamicObject> rows = DataStore.find(ENTITY,
                new QFilter("product", "=", productNumber), new QFilter("isv", "=", isv));
        if (rows.isEmpty()) {
            return null;
        }
        return new IndustryVersionInfo(productNumber, isv, rows.get(rows.size() - 1).getString("version"));
    }
}
