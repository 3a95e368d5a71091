/*
 * Queries business sub-areas from hric_bizsubarea, always restricted by the shared enable filter
 * from QFilterUtils. getAppScope returns all enabled rows ordered by number; getAppScopeById
 * matches one id. Both select the same fixed field list.
 */
package kd.hrmp.hric.bussiness.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hric.common.util.QFilterUtils;

/**
 * 业务子领域（hric_bizsubarea）服务类
 */
public class BizSubAreaServiceHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_bizsubarea");

    /**
     * Both queries select these columns. Callers can read only these properties from the returned
     * objects.
     */
    private static final String FIELDS = "id, number, name, group, enable, appscope";

    /**
     * 应用首页展示的业务子领域：所有可用的业务子领域
     *
     * @return 业务子领域
     */
    public static DynamicObject[] getAppScope() {
        return SERVICE_HELPER.query(FIELDS, new QFilter[] {QFilterUtils.getEnableQFilter()}, "number");
    }

    /**
     * 按id查询可用的业务子领域
     *
     * @param bizSubAreaId 业务子领域id
     * @return 业务子领域（不存在或不可用时为空数组）
     */
    public static DynamicObject[] getAppScopeById(Object bizSubAreaId) {
        // The id condition is paired with the enable filter, so a disabled sub-area is not
        // returned even when its id is given directly.
        return SERVICE_HELPER.query(FIELDS, new QFilter[] {new QFilter("id", "=", bizSubAreaId),
            QFilterUtils.getEnableQFilter()});
    }
}
