/*
 * Gives each upload event one batch number and, for every uploaded file URL, caches that batch
 * number together with the task id and the table number from the page's custom parameters. Each of
 * the three cache keys is the MD5 hex of the URL plus a fixed suffix, so a later reader must hash
 * the same URL string to find them. registerListener has to attach this plugin to the upload
 * button before any upload event can arrive.
 */
package kd.hrmp.hric.formplugin.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hric.common.util.ConvertUtils;
import kd.hrmp.hric.common.util.HricCacheUtils;

/**
 * 中间表引入页面(hric_initimportstart, 参数 BillFormId 中间表, hrictaskid 任务): 每次上传文件时生成新的批次号,
 * 按文件地址缓存批次号、任务与中间表, 由引入插件 HRICInitImportPlugin 写入引入的每一行
 */
public class InitImportStartPlugin extends HRDataBaseEdit implements UploadListener {

    private static final Log LOG = LogFactory.getLog(InitImportStartPlugin.class);

    private static final String BTN_UPLOAD = "btnupload";

    /**
     * 注册上传按钮的上传监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Calling super first keeps the listeners the base edit plugin registers.
        super.registerListener(e);
        ((Button) getControl(BTN_UPLOAD)).addUploadListener(this);
    }

    /**
     * 缓存上传文件的批次号、任务与中间表
     */
    @Override
    public void upload(UploadEvent evt) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // All files in one event share this number: a 17-digit millisecond timestamp followed by
        // getRandomNumber(3), so a second upload in the same millisecond differs only in those
        // last characters.
        String batchNumber = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + CodeRuleSerialNumUtil.getRandomNumber(3);
        for (Object url : evt.getUrls()) {
            // The hashed URL prefixes all three keys and the suffixes keep them apart.
            String md5Url = DigestUtils.md5Hex((String) url);
            HricCacheUtils.put(md5Url + "initbatchnumber", batchNumber);
            // The task id is cached as a Long after ConvertUtils.toLong, while the table number is
            // cached as the raw parameter value.
            HricCacheUtils.put(md5Url + "hrictaskid", ConvertUtils.toLong(showParameter.getCustomParam("hrictaskid")));
            HricCacheUtils.put(md5Url + "midTableNumber", showParameter.getCustomParam("BillFormId"));
            LOG.info("[HRIC] import file {} of task {}: batch {}", md5Url, showParameter.getCustomParam("hrictaskid"), batchNumber);
        }
    }
}
