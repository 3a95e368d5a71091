/*
 * Runs the attachment imports that a data-integration scheme drives, and reports their progress.
 * handleAnnexImporotByDi first calls init, which loads the import type settings and picks the
 * image or attachment file service, then hands control to the subclass's doHandleForDi. Subclasses
 * share the fields fileName, fileData, status and errorMsg, which checkReturnResult fills from
 * each interface result. getAnnexImportSchedule turns the subclass's finished count into a
 * percentage. Failed records are marked with init status "B".
 */
package kd.hrmp.hric.bussiness.annex;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IAnnexErrorDataDomainService;
import kd.hrmp.hric.bussiness.domain.init.IContractAnnexDomainService;
import kd.hrmp.hric.bussiness.domain.init.IMigrationToolDomainService;
import kd.hrmp.hric.bussiness.domain.init.IPersonHeadPicDomainService;
import kd.hrmp.hric.common.util.AttachmentUtils;

/**
 * 基薪迁移工具公共 下载附件操作抽象类
 */
public abstract  class AbstractAnnexOpHandle implements IAnnexOpHandle {

    private static  Log LOG = LogFactory.getLog(AbstractAnnexOpHandle.class);

    protected String ensemeleType;

    protected String dischemeNumber;

    protected String transferType;

    protected List<String> apiList=new ArrayList<>();

    protected FileService fs;

    protected RequestContext requestContext ;

    protected String fileName;

    protected String status;

    protected byte[] fileData;

    protected String errorMsg;

    IMigrationToolDomainService migrationToolDomainService = ServiceFactory.getService(IMigrationToolDomainService.class);

    IPersonHeadPicDomainService personHeadPicDomainService =ServiceFactory.getService(IPersonHeadPicDomainService.class);

    IContractAnnexDomainService iContractAnnexDomainService = ServiceFactory.getService(IContractAnnexDomainService.class);

    IAnnexErrorDataDomainService iAnnexErrorDataDomainService = ServiceFactory.getService(IAnnexErrorDataDomainService.class);

    @Override
    public void handleAnnexImporotByDi(Map<String, Object> paramMap) {
        init(paramMap);
        doHandleForDi(paramMap);
    }
    @Override
    public int getAnnexImportSchedule(Map<String, Object> paramMap) {
        // A stop request reports 100 so the caller treats the import as complete.
        if(AttachmentUtils.handleStop(paramMap)){
            return 100;
        }
        // The percentage is count/total rounded half up to two decimals, times 100. For example,
        // 37 of 120 gives 0.3083, then 0.31, then 31. The map must hold a Long batch number and an
        // Integer count, or the casts throw.
        BigDecimal countBig = new BigDecimal(getCurFinishCount((Long) paramMap.get("migratebatchnumber")));
        BigDecimal totalBig = new BigDecimal((Integer) paramMap.get("count"));
        // A zero total returns 100 instead of dividing by zero.
        if(totalBig.compareTo(new BigDecimal(0)) == 0) return 100;
        return countBig.divide(totalBig, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
    }

    public abstract int getCurFinishCount(Long batchNumber);

    /**具体执行逻辑**/
    public abstract void doHandleForDi(Map<String, Object> paramMap);

    protected void init(Map<String, Object> paramMap) {
        DynamicObject annexInitTypeInfo = migrationToolDomainService.getAnnexInitTypeInfo(paramMap.get("annexinittype").toString());
        ensemeleType = annexInitTypeInfo.getString("ensembletype");
        dischemeNumber = annexInitTypeInfo.getString("dischemenumber");
        transferType = annexInitTypeInfo.getString("transfertype");
        String bizApi = annexInitTypeInfo.getString("bizapi");
        // bizapi is split on underscores, so "a_b" becomes [a, b].
        apiList = Splitter.on("_").splitToList(bizApi);
        // Only transfer type "A" uses the image file service. Any other value, including null,
        // uses the attachment service.
        if(HRStringUtils.equals(transferType,"A")){
            fs = FileServiceFactory.getImageFileService();
        }else {
            fs = FileServiceFactory.getAttachmentFileService();
        }
        requestContext = RequestContext.get();
    }

    /**
     * 设置错误信息
     * @param dyc
     * @param errorMsg
     */
    protected void handleErrorMsg(DynamicObject dyc, String errorMsg){
        dyc.set("initstatus", "B");
        // A message of 255 or more characters puts its first 255 in errormsg and the full text in
        // errormsg_tag. A shorter or null message is stored as is. This method does not save the
        // record.
        if (errorMsg != null && errorMsg.length() >= 255) {
            dyc.set("errormsg", errorMsg.substring(0, 255));
            dyc.set("errormsg_tag", errorMsg);
        }else {
            dyc.set("errormsg", errorMsg);
        }
    }

    /**
     *
     * 处理返回接口返回结果
     * @param dyc
     * @param returnMap
     * @return 如果return true,则直接退出，否则继续执行；
     */
    protected boolean checkReturnResult(DynamicObject dyc,Map<String,Object> returnMap){
        // Fields are checked in the order filename, data, status, errormsg. The first one missing,
        // or an empty status, marks the record failed, saves it and returns true. Fields not
        // reached yet keep their values from the previous call.
        if(returnMap.containsKey("filename")){
            fileName = returnMap.get("filename").toString();
        }else {
          return   updateErrorInfo(dyc, "filename");
        }
        if(returnMap.containsKey("data")){
            fileData = (byte[])returnMap.get("data");
        }else {
          return    updateErrorInfo(dyc, "data");
        }
        if (returnMap.containsKey("status")) {
            status = returnMap.get("status").toString();
            if(HRStringUtils.isEmpty(status)){
              return   updateErrorInfo(dyc, "status");
            }
        }else {
            return updateErrorInfo(dyc, "status");
        }
        if (returnMap.containsKey("errormsg")) {
            errorMsg = returnMap.get("errormsg").toString();
        }else {
           return updateErrorInfo(dyc, "errormsg");
        }
        return false;
    }

    protected boolean updateErrorInfo( DynamicObject dyc,String field) {
        dyc.set("initstatus", "B");
        dyc.set("errormsg", String.format(Locale.ROOT, "The %s is empty", field));
        // The save always goes through the head picture service, whatever entity the record
        // belongs to.
        personHeadPicDomainService.saveOne(dyc);
        return true;
    }

    protected void saveErrorZip(Map<String, String> fileNameMap, DynamicObject[] dynamicObjects, String entityCode,
                                String number) {
        // Each record's value in the given number field becomes a key to match against the file
        // names.
        List<String> numberList = Arrays.stream(dynamicObjects).map(it -> it.getString(number)).collect(Collectors.toList());
        List<String> keyList = new ArrayList<>(fileNameMap.size());
        for (Map.Entry<String, String> entry : fileNameMap.entrySet()) {
            String name = entry.getKey();
            if (name.indexOf("/") > -1) {
                name = name.substring(name.lastIndexOf("/") + 1);
            }
            // The extension is dropped, so every name must contain a dot or substring throws.
            name = name.substring(0, name.lastIndexOf("."));
            // For head pictures the number comes before the first "+": "dir/E001+x.jpg" gives
            // "E001". For other entities it comes after the last "+": "c+E001.pdf" gives "E001".
            if (HRStringUtils.equals(entityCode, "hric_perheadpicinit")) {
                if (name.indexOf("+") > -1) {
                    name = name.substring(0, name.indexOf("+"));
                }
            } else {
                name = name.substring(name.lastIndexOf("+") + 1);
            }
            if (numberList.contains(name)) {
                keyList.add(entry.getKey());
            }
        }
        // Matched keys are removed after the loop, because removing them while iterating the entry
        // set would throw. Only files with no matching record stay in the map.
        keyList.forEach(it -> fileNameMap.remove(it));
    }

}
