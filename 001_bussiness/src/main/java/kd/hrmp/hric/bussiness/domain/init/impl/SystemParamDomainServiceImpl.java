/*
 * Reads and writes application parameters through SystemParamServiceHelper, always building the
 * AppParam from the same fixed string and the loginOrgID field. The cooperative switch is read
 * from cache under the key iscooperative and falls back to false when unset. Saving passes the
 * whole params map with view type 15 and returns the result's success flag.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hrmp.hric.bussiness.domain.init.ISystemParamDomainService;

public class SystemParamDomainServiceImpl implements ISystemParamDomainService {
    public static final String AP001 = "iscooperative";
    public long loginOrgID = 100000l;
    public static final String VIEWTYPE = "15";

    /**
     * 获取协同操作开关
     * */
    @Override
    public boolean getParameterBoolean() {
        AppParam appParam = new AppParam("22/9TRQ536NA", loginOrgID);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, AP001);
        return value == null ? false : (Boolean)value;
    }


    /**
     * 保存系统参数
     * */
    @Override
    public boolean saveSystemParameter(Map<String, Object> params) {
        AppParam appParam = new AppParam("22/9TRQ536NA", loginOrgID);
        appParam.setViewType(VIEWTYPE);
        return SystemParamServiceHelper.saveAppParameter(appParam.getAppId(),appParam.getViewType(), loginOrgID, appParam.getActBookId(),  params).isSuccess();
    }
}
