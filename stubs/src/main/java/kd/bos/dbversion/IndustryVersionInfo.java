/*
 * Stand-in for the platform class kd.bos.dbversion.IndustryVersionInfo, written from this project's callers.
 */
package kd.bos.dbversion;

/** The installed version of an industry product. */
public class IndustryVersionInfo {

    private final String productNumber;
    private final String isv;
    private final String version;

    public IndustryVersionInfo(String productNumber, String isv, String version) {
        this.productNumber = productNumber;
        this.isv = isv;
        this.version = version;
    }

    public String getIsv() {
        return isv;
    }

    public String getVersion() {
        return version;
    }
}
