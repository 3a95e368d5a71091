package kd.hrmp.hric.common.constants;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 新增计划(按计划模板)常量
 */
public interface InitTempAddPlanConstants {

    /**
     * 计划模板保存失败时禁用的操作
     */
    List<String> BTN_LIST = ImmutableList.of("add", "skip", "cancelskip", "batchdivideexecute",
            "ebatchdivideexecute", "batchdividevalidate", "ebatchdividevalidate", "batchopenvalidate",
            "batchclosevalidate", "ebatchopenvalidate", "ebatchclosevalidate", "divideplanleader", "startup");
}
