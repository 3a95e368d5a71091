/*
 * String constants shared by the annex migration pages: three import operation codes, three form
 * identifiers, two control keys and the OK button key. All of them are implicitly public static
 * final.
 */
package kd.hrmp.hric.common.constants;

/**
 * 附件迁移(人员头像、合同附件)
 */
public interface AnnexConstants {

    String ANNEX_INIT_TYPE          = "annexinittype";//菜单入口参数: 迁移工具配置编号, 也是终止标记的缓存key
    String CACHE_UNIQUE_ID          = "cacheUniqueId";//进度页面参数在应用缓存中的key
    String OP_SYNC                  = "sync_in";//同步人员数据
    String OP_ZIP                   = "zip_in";//上传附件包引入
    String OP_DI                    = "di_in";//集成引入
    String FORM_UPLOAD              = "hric_annexupload";//上传附件包弹窗
    String FORM_TIP                 = "hric_annextip";//附件命名规范
    String FORM_PROGRESS            = "hric_annexprogress";//引入进度
    String KEY_ATTACHMENT           = "attachmentpanel";//附件面板
    String KEY_TIP_PANEL            = "tippanel";//命名规范容器
    String BTN_OK                   = "btnok";//确定
}
