package kd.hrmp.hric.common.constants;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * 中间表列表常量
 */
public interface InitMiddleTemplateConstants {

    /**
     * 处理类操作: 需要任务处理权限, 进度条执行中时禁用
     */
    List<String> PROCESSING_BTN_STATUS = ImmutableList.of("initimportdata", "initimportdatasingle", "initvalidate",
            "initvalidate1", "bizvalidation", "bizvalidation1", "syncbiz", "syncbiz1", "retry", "rollback", "discard",
            "sourcesystemdi", "batch_modify");

    /**
     * 查看类操作: 需要任务查看权限
     */
    Set<String> VIEW_PERMISSION_BTN_SET = ImmutableSet.of("downloadtemp", "templatedescription", "discarddetail",
            "exportlist");
}
