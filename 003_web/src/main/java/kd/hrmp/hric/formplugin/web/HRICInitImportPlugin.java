/*
 * Batch-import plugin that, when its context is set, pulls a batch number, task id and mid-table
 * number from a cache keyed by the MD5 hex of the first import URL, removing each entry as it
 * reads it. On save it stamps each row with those values, a success status and a pre-generated id,
 * then hands the rows to the base save. setContext must run first, or the fields stay null.
 */
package kd.hrmp.hric.formplugin.web;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.OperateEnum;
import kd.hrmp.hric.common.util.HricCacheUtils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 功能描述:导入插件
 */
public class HRICInitImportPlugin extends BatchImportPlugin {
    private static final String TASK_ID = "hrictaskid";

    private static final Log log=LogFactory.getLog(HRICInitImportPlugin.class);
    /**
     * 初始化批次号
     */
    private String batchNumber = null;
    /**
     * Filled from the cache key md5Url + "hrictaskid".
     */
    private Long taskId =null;
    /**
     * 中间表元数据编码
     */
    private String midTableNumber =null;

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // Loads the cached values before the base context is set, so they are ready when save
        // runs.
        initParams(ctx);
        return super.setContext(rc, ctx, startArgs);
    }

    private void initParams(ImportContext ctx) {
        Set<?> allUrls = ctx.getAllUrls();
        String url=(String) allUrls.iterator().next();
        // With an empty URL, no cache lookup happens and all three fields stay null.
        if(HRStringUtils.isEmpty(url)){
            return;
        }
        // Each cache key is this 32-character hex digest plus a suffix, such as md5Hex(url) +
        // "initbatchnumber".
        String md5Url=DigestUtils.md5Hex(url);

        log.info("HRICInitImportPlugin_md5Url: {}",md5Url);
        batchNumber=getInitParam(md5Url+"initbatchnumber",String.class);
        taskId=getInitParam(md5Url+TASK_ID,Long.class);
        midTableNumber=getInitParam(md5Url+"midTableNumber",String.class);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        //提前生成ID
        long[] idArray=DBServiceHelper.genLongIds(midTableNumber,rowdatas.size());
        // Ids come from one call sized to the row count and pair with rows by index, so row 0
        // takes idArray[0].
        for(int index=0;index<rowdatas.size();index++){
            ImportBillData row=rowdatas.get(index);
            row.getData().put("initbatchnumber",batchNumber);
            row.getData().put("hrictaskid", taskId);
            row.getData().put("initstatus", OperateEnum.INITIMPORTDATA.getSuccessStatus());
            row.getData().put("id", idArray[index]);
        }
        return super.save(rowdatas,logger);
    }

    private <T> T getInitParam(String key,Class<T> clazz) {
        T value=HricCacheUtils.get(key,clazz);
        // The entry is removed right after reading, so each value is taken once per import.
        HricCacheUtils.remove(key);
        return value;
    }
}
