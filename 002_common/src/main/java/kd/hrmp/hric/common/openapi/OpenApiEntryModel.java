/*
 * An immutable row that describes one OpenAPI parameter. All seven values are strings, set once
 * through the constructor and exposed only through getters.
 */
package kd.hrmp.hric.common.openapi;

/**
 * OpenAPI 参数分录行
 */
public class OpenApiEntryModel {

    /**
     * 参数名
     */
    private final String paramName;

    /**
     * 参数类型, 如 String、Struct
     */
    private final String paramType;

    /**
     * 是否多值: 1 是, 0 否
     */
    private final String mulValue;

    /**
     * 参数层级
     */
    private final String level;

    /**
     * 参数描述
     */
    private final String paramDes;

    /**
     * 是否必填: 1 是, 0 否
     */
    private final String must;

    /**
     * 示例值
     */
    private final String example;

    /**
     * Arguments arrive in field order, and none is checked. Null or free-form values are stored
     * exactly as given, including the flag strings mulValue and must.
     */
    public OpenApiEntryModel(String paramName, String paramType, String mulValue, String level, String paramDes,
                             String must, String example) {
        this.paramName = paramName;
        this.paramType = paramType;
        this.mulValue = mulValue;
        this.level = level;
        this.paramDes = paramDes;
        this.must = must;
        this.example = example;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getMulValue() {
        return mulValue;
    }

    public String getLevel() {
        return level;
    }

    public String getParamDes() {
        return paramDes;
    }

    public String getMust() {
        return must;
    }

    public String getExample() {
        return example;
    }
}
