package kd.hrmp.hric.common.constants;

/**
 * 异步任务(hric_asynctask)场景常量
 */
public interface AsyncTaskSceneConstants {

    /**
     * 消息通知场景id(预置数据id, 取值为选定值)
     */
    Long SCENE_MESSAGE_NOTICE = 1453690297211617280L;
}
