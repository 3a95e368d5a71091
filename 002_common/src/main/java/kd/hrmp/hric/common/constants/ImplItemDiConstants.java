/*
 * String keys for the implementation-item integration service popup: its form identifier, two
 * button keys and three field keys.
 */
package kd.hrmp.hric.common.constants;

/**
 * 实施项集成服务弹窗
 */
public interface ImplItemDiConstants {

    String ENTITY_NAME              = "hric_implitemdi";
    String BTN_OK                   = "btnok";//确定
    String BTN_CANCEL               = "btncancel";//取消
    String SOURCE_SYSTEM            = "sourcesystem";//来源系统
    String INTEGRATION_SERVICE_TYPE = "integrationservicetype";//集成服务类型
    String DI_SCHEME                = "discheme";//集成方案
}
