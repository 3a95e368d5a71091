/*
 * Stand-in for the platform class kd.bos.devportal.util.DevportalUtil, written from this project's callers.
 */
package kd.bos.devportal.util;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.DesignMetadata;

/** The developer portal's page maintenance. */
public class DevportalUtil {

    private static final String UNIT_RELATION_ENTITY = "bos_devportal_unitrelform";

    /**
     * Deletes a page (a form design) of a business unit of an app: the design (see
     * DesignMetadata.delete) and its relation to the unit. Only page type "PAGE_TYPE" designs
     * (bos_formmeta) exist in the stand-in.
     */
    public static void deletePage(String formId, String bizUnitId, boolean checkReference, String bizAppId,
                                  String devType, String pageType, String metaEntity) {
        DesignMetadata.delete(formId);
        DataStore.delete(UNIT_RELATION_ENTITY, new QFilter("form", "=", formId), new QFilter("bizunit", "=", bizUnitId));
    }
}
