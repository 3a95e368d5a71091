/*
 * Stand-in for the platform class kd.bos.entity.param.AppParam, written from this project's callers.
 */
package kd.bos.entity.param;

/** Identifies an app's parameters: the app, the organisation, the view type and the account book. */
public class AppParam {

    private String appId;
    private Long orgId;
    private String viewType;
    private Long actBookId = 0L;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
