package kd.hrmp.hric.bussiness.service.task.handle;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 中间表(缓存表)处理常量: 事务(hric_exectask)状态、分页大小、中间表系统字段
 */
public interface MidTableHandleConstants {

    /**
     * 事务实体
     */
    String ENTITY_EXEC_TASK = "hric_exectask";

    /**
     * 事务状态: 待执行
     */
    String EXEC_STATUS_WAITING = "A";

    /**
     * 事务状态: 执行中
     */
    String EXEC_STATUS_RUNNING = "D";

    /**
     * 事务状态: 已结束
     */
    String EXEC_STATUS_FINISHED = "C";

    /**
     * 事务状态: 执行失败(事务明细中有错误日志)
     */
    String EXEC_STATUS_FAILED = "G";

    /**
     * 事务状态: 已废弃
     */
    String EXEC_STATUS_DISCARD = "H";

    /**
     * 尚未执行完的事务状态
     */
    List<String> EXEC_RUNNING_STATUS_LIST = ImmutableList.of(EXEC_STATUS_WAITING, EXEC_STATUS_RUNNING);

    /**
     * 执行完成的事务状态(计入已处理数)
     */
    List<String> EXEC_DONE_STATUS_LIST = ImmutableList.of(EXEC_STATUS_FINISHED, EXEC_STATUS_DISCARD);

    /**
     * 每个子事务处理的中间表数据条数(选定值)
     */
    int PAGE_SIZE = 1000;

    /**
     * 事务异常标记的缓存键前缀, 后接任务id; 进度条页面据此提示查看事务明细
     */
    String TRANSACTION_DETAIL_SIGN = "transaction_detail_sign";

    /**
     * 中间表字段: 任务id
     */
    String FIELD_TASK_ID = "hrictaskid";

    /**
     * 中间表字段: 初始化状态
     */
    String FIELD_INIT_STATUS = "initstatus";

    /**
     * 中间表字段: 初始化错误信息(大文本)
     */
    String FIELD_INIT_ERROR_MSG = "initerrormsg";

    /**
     * 中间表字段: 同步生成的业务数据id
     */
    String FIELD_BIZ_ID = "hricbizid";

    /**
     * 中间表字段: 批次号
     */
    String FIELD_BATCH_NUMBER = "initbatchnumber";

    /**
     * 事务信息 taskinfo 中的键: 业务实体
     */
    String TASK_INFO_ENTITY_NUMBER = "entityNumber";

    /**
     * 事务信息 taskinfo 中的键: 中间表
     */
    String TASK_INFO_MID_TABLE_NUMBER = "midTableNumber";

    /**
     * 事务信息 taskinfo 中的键: 中间表数据所属任务
     */
    String TASK_INFO_TASK_ID = "taskId";

    /**
     * 事务回调实体
     */
    String ENTITY_EXEC_TASK_CALLBACK = "hric_exectaskcallback";

    /**
     * 回调状态: 执行中(事务未结束或回调未执行)
     */
    String CALLBACK_STATUS_RUNNING = "1";

    /**
     * 回调状态: 已完成
     */
    String CALLBACK_STATUS_DONE = "3";

    /**
     * 回调状态: 已停止(事务有失败的数据页或回调执行失败)
     */
    String CALLBACK_STATUS_STOPPED = "5";
}
