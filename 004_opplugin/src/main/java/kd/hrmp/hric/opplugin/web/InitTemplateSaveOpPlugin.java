/*
 * After the save transaction, creates and saves one asynchronous middle-table generation task for
 * each saved template. The task's object is the template's intermediatetable value and its title
 * is the template's name. The task id is written into the operation option so the caller can start
 * the task.
 */
package kd.hrmp.hric.opplugin.web;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.service.AsyncTaskServiceHelper;
import kd.hrmp.hric.common.constants.AsyncTaskSceneConstants;

/**
 * 引入模板保存操作插件：保存后为每个模板创建待执行的缓存表生成异步任务（对象编码为缓存表标识），
 * 并在操作参数 asynctaskid 中记下任务id，由表单在保存成功后启动
 */
public class InitTemplateSaveOpPlugin extends HRDataBaseOp implements AsyncTaskSceneConstants {

    private static final Log LOG = LogFactory.getLog(InitTemplateSaveOpPlugin.class);

    /**
     * 保存后创建缓存表生成异步任务
     *
     * @param e 操作参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject template : e.getDataEntities()) {
            DynamicObject asyncTask = AsyncTaskServiceHelper.createTaskAndSave(Collections.emptyMap(),
                    template.getString("intermediatetable"), template.getString("name"), SCENE_MIDTABLE_GENERATE);
            // The option keeps a single value under OPTION_ASYNC_TASK_ID, so when several
            // templates are saved together each pass overwrites it and only the last task's id
            // remains.
            this.getOption().setVariableValue(OPTION_ASYNC_TASK_ID, asyncTask.getString("id"));
            LOG.info("[HRIC] middle table generate task {} of template {} created", asyncTask.getPkValue(),
                    template.getPkValue());
        }
    }
}
