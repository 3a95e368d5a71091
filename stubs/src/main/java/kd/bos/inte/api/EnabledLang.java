/*
 * Stand-in for the platform class kd.bos.inte.api.EnabledLang, written from this project's callers.
 */
package kd.bos.inte.api;

/** A language enabled in the tenant: its number (zh_CN, en_US, ...) and name. */
public class EnabledLang {

    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
