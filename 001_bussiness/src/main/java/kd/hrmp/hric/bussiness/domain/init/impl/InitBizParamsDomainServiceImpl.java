/*
 * Looks up a business parameter record by its number and converts its stored value to a Java
 * object according to the record's parameter type.
 */
package kd.hrmp.hric.bussiness.domain.init.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.entityservice.init.IInitBizParamsEntityService;
import kd.hrmp.hric.bussiness.domain.init.IInitBizParamsDomainService;

public class InitBizParamsDomainServiceImpl implements IInitBizParamsDomainService {

    /**
     * Resolved once from ServiceFactory when this object is constructed and reused by every
     * lookup.
     */
    IInitBizParamsEntityService iInitBizParamsEntityService = ServiceFactory.getService(IInitBizParamsEntityService.class);

    @Override
    public Object getValueByNumber(String number) {
        DynamicObject bizParamObject = iInitBizParamsEntityService.queryByNumber(number);
        // A missing record yields null, the same result as an unrecognised parameter type.
        if (HRObjectUtils.isEmpty(bizParamObject)) {
            return null;
        }

        String paramType = bizParamObject.getString("paramtype");
        if (HRStringUtils.equals(paramType, "A")) {
            return bizParamObject.getBoolean("checkboxfield");
        }
        if (HRStringUtils.equals(paramType, "B")) {
            String mulCoBo = bizParamObject.getString("mulcombofield");
            // Removes empty segments from the multi-select value, so ",a,,b," splits into "", "a",
            // "", "b" and is rejoined as "a,b".
            List<String> mulCoBoList = Arrays.stream(mulCoBo.split(",")).filter(it -> HRStringUtils.isNotEmpty(it))
                    .collect(Collectors.toList());
            return String.join(",", mulCoBoList);
        }
        if (HRStringUtils.equals(paramType, "C")) {
            return bizParamObject.getString("textfield");
        }

        // Any type other than A, B or C falls through to null.
        return null;
    }

}
