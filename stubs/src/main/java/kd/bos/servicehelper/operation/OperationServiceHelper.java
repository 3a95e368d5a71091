/*
 * Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.standin.DataStore;
import kd.bos.standin.MetadataFiles;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Runs an operation of an entity on objects, as the entity's metadata names it ("operations":
 * {key: {"type", "opPlugins": [...], "validators": [...]}}; an operation not named there is of the
 * type of its key): the op plug-ins add validators (onAddValidators), every validator checks the
 * objects (first, on a save or submit or an operation whose metadata asks for it, "mustInput": true, the
 * platform's check of the fields marked "must": an object with one of them empty is refused, the field
 * named), and only when none of them found an error does the operation's transaction run
 * (beginOperationTransaction, then the save or delete itself), then afterExecuteOperationTransaction.
 * The op plug-ins share the caller's option and the result, which carries the errors.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        DynamicObject[] targets = objects == null ? new DynamicObject[0] : objects;
        JSONObject operations = MetadataFiles.exists(entityNumber)
            ? MetadataFiles.read(entityNumber).getJSONObject("operations") : null;
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        String type = operation == null || operation.getString("type") == null ? operationKey : operation.getString("type");
        List<HRDataBaseOp> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(operationKey);
        if (operation != null) {
            for (Object name : array(operation.getJSONArray("opPlugins"))) {
                plugins.add((HRDataBaseOp) TypesContainer.createInstance((String) name));
            }
            for (Object name : array(operation.getJSONArray("validators"))) {
                validators.addValidator((HRDataBaseValidator) TypesContainer.createInstance((String) name));
            }
        }
        OperationResult result = new OperationResult();
        for (HRDataBaseOp plugin : plugins) {
            plugin.operation(option, result);
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] entities = new ExtendedDataEntity[targets.length];
        for (int i = 0; i < targets.length; i++) {
            entities[i] = new ExtendedDataEntity(targets[i], i);
        }
        List<String> errors = new ArrayList<>();
        if ("save".equals(type) || "submit".equals(type) || operation != null && operation.getBooleanValue("mustInput")) {
            for (DynamicObject object : targets) {
                errors.addAll(mustInputErrors(object));
            }
        }
        // the other validators run only when the required fields are filled
        for (HRDataBaseValidator validator : errors.isEmpty() ? validators.getValidators() : new ArrayList<HRDataBaseValidator>()) {
            validator.initialize(entities, operationKey);
            validator.validate();
            errors.addAll(validator.errors());
        }
        if (!errors.isEmpty()) {
            result.setSuccess(false);
            // The errors reach the caller only as this joined message, one per line, whereas the
            // platform's result also lists them per object in its validate result.
            result.setMessage(String.join("\n", errors));
            return result;
        }
        TXHandle tx = TX.required();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, targets);
            for (HRDataBaseOp plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            if ("save".equals(type) || "submit".equals(type)) {
                DataStore.save(targets);
            } else if ("delete".equals(type)) {
                for (DynamicObject object : targets) {
                    DataStore.deleteByIds(entityNumber, object.getPkValue());
                }
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, targets);
        for (HRDataBaseOp plugin : plugins) {
            plugin.afterExecuteOperationTransaction(after);
        }
        for (DynamicObject object : targets) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    /** The platform's required-field check: "请填写“<field name>”。" for each field marked "must" that is empty. */
    private static List<String> mustInputErrors(DynamicObject object) {
        List<String> errors = new ArrayList<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (!(property instanceof DynamicProperty) || !((DynamicProperty) property).isMustInput()) {
                continue;
            }
            Object value = object.get(property.getName());
            if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            if (value == null || value.toString().trim().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                errors.add("请填写“" + property.getDisplayName().getLocaleValue() + "”。");
            }
        }
        return errors;
    }

    private static List<Object> array(JSONArray names) {
        return names == null ? new ArrayList<>() : names;
    }
}
