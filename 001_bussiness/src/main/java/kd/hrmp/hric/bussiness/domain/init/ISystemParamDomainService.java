/*
 * Contract with a boolean getter and a save taking a String-to-Object map.
 */
package kd.hrmp.hric.bussiness.domain.init;

import java.util.Map;

public interface ISystemParamDomainService {

    boolean getParameterBoolean();

    boolean saveSystemParameter(Map<String, Object> valueMap);
}
