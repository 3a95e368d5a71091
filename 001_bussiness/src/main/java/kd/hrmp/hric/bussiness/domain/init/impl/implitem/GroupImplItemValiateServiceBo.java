/*
 * Turns a JSON service descriptor into routing fields when the object is built, then invokes the
 * named service with the caller's parameters. The constructor parses the descriptor once, and each
 * `invoke` call first checks the required fields. It then sends the call through
 * `DispatchServiceHelper` when `isv` is set, and through `HRMServiceHelper.invokeBizService`
 * otherwise. An empty descriptor turns the object into a no-op that answers with an empty
 * response.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.implitem;

import java.io.IOException;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.exception.KDHricException;

/**
 * @Description GroupImplItem Validate Service Bo
 */
public class GroupImplItemValiateServiceBo {

    private String couldId;
    private String appId;
    private String factoryQualifiedPrefix;
    private String serviceName;
    private String methodName;
    private boolean isv;
    /**
     * Only an empty descriptor sets this to false. A descriptor with missing keys keeps it true
     * and fails later in paramValidate, not here.
     */
    private boolean validate = true;

    public  GroupImplItemValiateServiceBo(String serviceStr){
        if(HRStringUtils.isEmpty(serviceStr)){
            validate = false;
            return;
        }
        try {
            // A malformed descriptor fails here, at construction, as a KDHricException, so invoke
            // is never reached.
            Map<String, String> serviceMap = (Map) HRJSONUtils.cast(serviceStr, Map.class);
            appId = serviceMap.get("appId");
            couldId = serviceMap.get("cloud");
            factoryQualifiedPrefix = serviceMap.get("factoryQualifiedPrefix");
            serviceName = serviceMap.get("serviceName");
            methodName = serviceMap.get("methodName");
            // Only the exact string "true" selects the isv route. A missing key, "TRUE" or any
            // other value takes the cloud route.
            isv = "true".equals(serviceMap.get("isv"));
        }catch (IOException e){
            throw new KDHricException("json parse error");
        }
    }

    /**
     * Called on every invoke. It throws on the first empty field in a fixed order: appId,
     * serviceName, methodName, then the field the route needs. factoryQualifiedPrefix is required
     * only when isv is set, and couldId only when it is not.
     */
    private void paramValidate(){
        if(HRStringUtils.isEmpty(appId)){
            throw new KDHricException("appId should not be empty");
        }
        if(HRStringUtils.isEmpty(serviceName)){
            throw new KDHricException("serviceName should not be empty");
        }
        if(HRStringUtils.isEmpty(methodName)){
            throw new KDHricException("methodName should not be empty");
        }
        if(isv){
            if(HRStringUtils.isEmpty(factoryQualifiedPrefix)){
                throw new KDHricException("factoryQualifiedPrefix should not be empty");
            }
        }else{
            if(HRStringUtils.isEmpty(couldId)){
                throw new KDHricException("couldId should not be empty");
            }
        }
    }

    public HrApiResponse<Map<String, Object>> invoke(Object[] params) {
        // Skips validation and any remote call, returning a fresh empty response.
        if(!validate){
            return new HrApiResponse<>();
        }
        paramValidate();
        if(isv){
            // On the isv route couldId is not used, and on the cloud route factoryQualifiedPrefix
            // is not used.
            return (HrApiResponse)  DispatchServiceHelper.invokeService(factoryQualifiedPrefix,
                    appId, serviceName, methodName, params);
        }
        return (HrApiResponse)  HRMServiceHelper.invokeBizService(couldId, appId, serviceName,
                methodName, params);
    }

}
