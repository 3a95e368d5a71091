/*
 * Stand-in for the platform class kd.bos.context.RequestContext, written from this project's callers.
 */
package kd.bos.context;

/** The current request: tenant, account and the user that the shell logged in. */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private String userName;
    private String tenantId = "hric";
    private String accountId = "hric_account";
    private final kd.bos.lang.Lang lang = kd.bos.lang.Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The address the user's client reaches the platform at; the stand-in serves on localhost. */
    public String getClientFullContextPath() {
        return "http://localhost:8080/ierp/";
    }

    /** The language of the current user's session. */
    public kd.bos.lang.Lang getLang() {
        return lang;
    }
}
