/*
 * Contract returning an untyped Object for a parameter number String.
 */
package kd.hrmp.hric.bussiness.domain.init;

/**
 * 通用实体初始化规则服务接口
 */
public interface IInitBizParamsDomainService {
    Object getValueByNumber(String parameterNumber);
}
