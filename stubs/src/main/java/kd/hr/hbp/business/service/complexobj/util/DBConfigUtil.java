/*
 * Stand-in for the platform class kd.hr.hbp.business.service.complexobj.util.DBConfigUtil, written from this project's callers.
 */
package kd.hr.hbp.business.service.complexobj.util;

/** Tells which physical database (data-source sharing) a route key goes to. */
public class DBConfigUtil {

    /** The id of the stand-in's one database (jdbc:h2:mem:hric). */
    private static final String SHARING_ID = "hric";

    /**
     * The id of the data source a route key reaches. The stand-in has one database that every
     * route reaches, so every route shares it: no two routes are ever in different databases.
     */
    public String getDBConfigSharingId(String routeKey) {
        return SHARING_ID;
    }
}
