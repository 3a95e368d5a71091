/*
 * Stand-in for the platform class kd.bos.ext.form.control.CustomControl, written from this project's callers.
 */
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

/** A custom (front-end) control fed with data. */
public class CustomControl extends Control {

    private Map<String, Object> data;

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String state() {
        return data == null ? "" : com.alibaba.fastjson.JSON.toJSONString(data);
    }
}
