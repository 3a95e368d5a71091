/*
 * Stand-in for the platform class kd.bos.form.rule.FormRuleExecuteContext, written from this project's callers.
 */
package kd.bos.form.rule;

import kd.bos.form.IFormView;

/** What form rules run against: the view. */
public class FormRuleExecuteContext {

    private final IFormView view;

    public FormRuleExecuteContext(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
