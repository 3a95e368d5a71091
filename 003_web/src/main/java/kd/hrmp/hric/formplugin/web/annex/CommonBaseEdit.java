package kd.hrmp.hric.formplugin.web.annex;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 附件迁移相关表单的编辑插件基类
 */
public class CommonBaseEdit extends HRDataBaseEdit {
}
