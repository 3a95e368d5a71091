/*
 * Stand-in for the platform class kd.bos.dataentity.OperateOption, written from this project's callers.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named options handed to an operation (for example "ishasright" to skip the permission check). */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The option's value, or null when it is not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
