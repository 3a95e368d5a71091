/*
 * Carries the callback data for one asynchronously executed task: a number, an operation key, a
 * status, a referenced class and two parameter sets. Each parameter set is kept in two forms, a
 * map and a JSON string. On first access, each getter builds the missing form from the other and
 * caches it. A JSON failure in either direction is logged and rethrown as a KDHricException with
 * the JSON_PARSE_ERROR code.
 */
package kd.hrmp.hric.common.bean.bo;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.common.exception.KDHricException;
import kd.hrmp.hric.common.exception.code.HRICErrorEnum;

/**
 * 异步执行的任务回调模型
 *
 */
public class ExecTaskCallbackBo implements Serializable {

    private static final long serialVersionUID = -5281363946402957895L;

    private static final Log LOG = LogFactory.getLog(ExecTaskCallbackBo.class);

    private Long id;

    private String number;

    private String operateKey;

    /**
     * Every new instance starts at "1", and only setStatus changes it.
     */
    private String status = "1";

    private String refClassNumber;

    private String refClassName;

    private String paramStr;

    private String otherParamStr;

    private Map<String, Object> param;

    private Map<String, Object> otherParam;

    public ExecTaskCallbackBo() {
    }

    /**
     * This constructor does not set id, status or refClassName, and otherParam stays null until it
     * is set or parsed from otherParamStr.
     */
    public ExecTaskCallbackBo(String number, String operateKey, String refClassNumber, Map<String, Object> param) {
        this.number = number;
        this.operateKey = operateKey;
        this.refClassNumber = refClassNumber;
        this.param = param;
    }

    public ExecTaskCallbackBo(String number, String operateKey, String refClassNumber, Map<String, Object> param, Map<String, Object> otherParam) {
        this.number = number;
        this.operateKey = operateKey;
        this.refClassNumber = refClassNumber;
        this.param = param;
        this.otherParam = otherParam;
    }

    public void setOtherParam(Map<String, Object> otherParam) {
        this.otherParam = otherParam;
    }

    /**
     * Parses paramStr only while param is null and then keeps the result. After the first
     * successful call, a later setParamStr does not change what this returns.
     */
    public Map<String, Object> getBasicParam() {
        // 将参数转为map
        try {
            if (Objects.isNull(param)) {
                param = HRJSONUtils.cast(paramStr, Map.class);
            }
        } catch (IOException e) {
            LOG.error(e);
            throw new KDHricException(HRICErrorEnum.JSON_PARSE_ERROR);
        }
        return param;
    }

    /**
     * Uses the same lazy parse as getBasicParam, but on otherParamStr; setOtherParam replaces the
     * cached map directly.
     */
    public Map<String, Object> getOtherParam(){
        try {
            if (Objects.isNull(otherParam)) {
                otherParam = HRJSONUtils.cast(otherParamStr, Map.class);
            }
        } catch (IOException e) {
            LOG.error(e);
            throw new KDHricException(HRICErrorEnum.JSON_PARSE_ERROR);
        }
        return otherParam;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRefClassNumber() {
        return refClassNumber;
    }

    public void setRefClassNumber(String refClassNumber) {
        this.refClassNumber = refClassNumber;
    }

    /**
     * Serializes param only when HRStringUtils.isEmpty reports paramStr empty, then caches the
     * string. Once the string is set, later edits to the param map do not show up here.
     */
    public String getParamStr() {
        if (HRStringUtils.isEmpty(paramStr)) {
            try {
                paramStr = HRJSONUtils.toString(param);
            } catch (IOException e) {
                LOG.error(e);
                throw new KDHricException(HRICErrorEnum.JSON_PARSE_ERROR);
            }
        }
        return paramStr;
    }

    public void setParamStr(String paramStr) {
        this.paramStr = paramStr;
    }

    /**
     * Does for otherParam what getParamStr does for param, so a map given through the constructor
     * or setOtherParam gets its JSON form here.
     */
    public String getOtherParamStr(){
        if (HRStringUtils.isEmpty(otherParamStr)) {
            try {
                otherParamStr = HRJSONUtils.toString(otherParam);
            } catch (IOException e) {
                LOG.error(e);
                throw new KDHricException(HRICErrorEnum.JSON_PARSE_ERROR);
            }
        }
        return otherParamStr;
    }

    public void setOtherParamStr(String otherParamStr) {
        this.otherParamStr = otherParamStr;
    }

    public void setRefClassName(String refClassName) {
        this.refClassName = refClassName;
    }

    public String getRefClassName() {
        return refClassName;
    }
}
