/*
 * Bean for the scene selection control: one cloud's id and name plus a list of scene maps. Every
 * field stays null until set.
 */
package kd.hrmp.hric.common.bean.bo;

import java.util.List;
import java.util.Map;

/**
 * 数据修复工具场景选择控件的数据: 一个云及其下的数据修复场景, 序列化后交给前端自定义控件
 */
public class DataFixToolBo {

    private String cloudId;

    private String cloudName;

    /**
     * 场景信息, 每项含 id、name
     */
    private List<Map<String, Object>> infoList;

    public DataFixToolBo() {
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public List<Map<String, Object>> getInfoList() {
        return infoList;
    }

    /**
     * Keeps the caller's list itself. Each map is expected to hold an id and a name for one scene.
     */
    public void setInfoList(List<Map<String, Object>> infoList) {
        this.infoList = infoList;
    }
}
