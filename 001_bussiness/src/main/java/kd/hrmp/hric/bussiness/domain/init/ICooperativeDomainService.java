/*
 * Contract pairing a boolean read with a boolean save, plus one void call.
 */
package kd.hrmp.hric.bussiness.domain.init;

/**
 * 协同相关操作类
 */
public interface ICooperativeDomainService {

    boolean getParameterBoolean();

    boolean saveSystemParameter(boolean optionValue);

    void initCooperative();

}
