/*
 * Stand-in for the platform's view of a bill or dynamic form (not named by this project; its
 * callers use IFormView and AbstractFormView).
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

/** The view of a bill, basedata or dynamic form. */
public class FormView extends AbstractFormView {

    public FormView(FormShowParameter parameter, JSONObject metadata) {
        super(parameter, metadata);
    }
}
