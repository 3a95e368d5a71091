package kd.hrmp.hric.bussiness.service.processing;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 处理进度常量
 */
public interface ProcessingConstants {

    /**
     * 事务明细标签: 中间表处理的事务
     */
    String LABEL_TRANS_DETAIL = "transdetail";

    /**
     * 集成类型: 启动方案
     */
    String DI_TYPE_DATA_COPY = "isc_data_copy_trigger";

    /**
     * 集成类型: 服务流程
     */
    String DI_TYPE_SERVICE_FLOW = "isc_service_flow";

    /**
     * 启动方案执行记录(按执行编号查)
     */
    String ENTITY_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    /**
     * 服务流程实例(按实例id查)
     */
    String ENTITY_SERVICE_FLOW_INSTANCE = "isc_sf_proc_inst";

    /**
     * 执行记录、流程实例的状态字段(选定值)
     */
    String FIELD_DI_STATE = "state";

    /**
     * 集成执行的结束状态: 启动方案 S、F、X、P、I, 服务流程 Failed、Complete、Terminated、Ignored
     */
    List<String> DI_ENDING_STATUS = ImmutableList.of("S", "F", "X", "P", "I", "Failed", "Complete", "Terminated",
            "Ignored");

    /**
     * 集成进中间表的数据批次号前缀
     */
    String DI_BATCH_PREFIX = "DI";
}
