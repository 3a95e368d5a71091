package kd.hrmp.hric.bussiness.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化数据统计服务类：任务引入的数据量及业务校验、同步耗时
 */
public class InitDataStatisticsServiceHelper {

    // The statistics entity is not named by any caller; hric_initdatastatistics is this project's choice.
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hric_initdatastatistics");

    /**
     * 任务的数据统计
     *
     * @param taskIds 任务id
     * @return 统计：entityobjscope、amount、businesschecktime、synchronizedatatime
     */
    public static DynamicObject[] getByTaskIds(List<Long> taskIds) {
        return SERVICE_HELPER.query("id, inittask, entityobjscope, amount, businesschecktime, synchronizedatatime",
                new QFilter[] {new QFilter("inittask.id", "in", taskIds)});
    }
}
