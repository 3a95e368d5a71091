/*
 * Stand-in for the platform class kd.bos.isv.ISVInfo, written from this project's callers.
 */
package kd.bos.isv;

/** The ISV (developer) this environment develops as; an empty id means none is set up. */
public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
