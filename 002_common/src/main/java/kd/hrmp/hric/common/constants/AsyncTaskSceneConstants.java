package kd.hrmp.hric.common.constants;

/**
 * 异步任务(hric_asynctask)场景常量
 */
public interface AsyncTaskSceneConstants {

    /**
     * 消息通知场景id(预置数据id, 取值为选定值)
     */
    Long SCENE_MESSAGE_NOTICE = 1453690297211617280L;

    /**
     * 缓存表生成场景id(预置数据id, 与 t_hric_asynctask.ftasksceneid 查询所用的值一致)
     */
    Long SCENE_MIDTABLE_GENERATE = 1453689789395173376L;

    /**
     * 操作参数：保存引入模板时创建的缓存表生成异步任务id
     */
    String OPTION_ASYNC_TASK_ID = "asynctaskid";
}
