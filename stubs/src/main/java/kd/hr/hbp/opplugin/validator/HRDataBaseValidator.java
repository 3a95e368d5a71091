/*
 * Stand-in for the platform class kd.hr.hbp.opplugin.validator.HRDataBaseValidator, written from this project's callers.
 */
package kd.hr.hbp.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * The HR base layer's operation validator: the operation hands it the objects and its key; the
 * validator records errors, and an object with an error is not saved.
 */
public class HRDataBaseValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<String> errors = new ArrayList<>();

    /** Hands the validator what it checks (the operation does this). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The fields the validator reads. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void validate() {
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    /** The errors recorded (stand-in accessor for the operation). */
    public List<String> errors() {
        return errors;
    }
}
