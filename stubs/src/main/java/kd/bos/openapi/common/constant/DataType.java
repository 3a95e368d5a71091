/*
 * Stand-in for the platform class kd.bos.openapi.common.constant.DataType, written from this project's callers.
 */
package kd.bos.openapi.common.constant;

/** The parameter types of an OpenAPI definition. */
public enum DataType {

    STRING("String");

    private final String type;

    DataType(String type) {
        this.type = type;
    }

    /** The type's name as the API definition stores it. */
    public String type() {
        return type;
    }
}
