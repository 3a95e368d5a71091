/*
 * Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs, written from this project's callers.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/** Op plug-ins add validators to the operation. */
public class AddValidatorsEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<HRDataBaseValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(Object source) {
        super(source);
    }

    public void addValidator(HRDataBaseValidator validator) {
        validators.add(validator);
    }

    public List<HRDataBaseValidator> getValidators() {
        return validators;
    }
}
