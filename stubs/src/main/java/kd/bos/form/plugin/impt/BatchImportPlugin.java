/*
 * Stand-in for the platform class kd.bos.form.plugin.impt.BatchImportPlugin, written from this project's callers.
 */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.ExcelSheets;
import kd.bos.standin.Shell;

/**
 * The platform's Excel import of an entity (the import plug-in of the import page): the rows of the
 * uploaded files (layout in kd.bos.standin.ExcelSheets; the first sheet of each file) become
 * objects of the context's entity, saved in batches by the entity's "save" operation. A subclass
 * may prepare the context (setContext) and the rows of a batch (save).
 */
public class BatchImportPlugin extends AbstractFormPlugin {

    /** Rows saved together. */
    private static final int BATCH_SIZE = 1000;

    private RequestContext requestContext;
    private ImportContext context;

    /** The import's request (user), context and start arguments; returns the plug-in to run. */
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.requestContext = rc;
        this.context = ctx;
        return this;
    }

    /**
     * Runs the import (what the platform's import job does once the context is set): every file's
     * rows, in batches, through {@link #save}. The log has the rows that failed with their messages.
     */
    public ImportLogger importFiles() {
        if (requestContext != null) {
            RequestContext.set(requestContext);
        }
        ImportLogger logger = new ImportLogger();
        for (String url : context.getAllUrls()) {
            List<ExcelSheets.Table> tables;
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                tables = ExcelSheets.read(in);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            if (tables.isEmpty()) {
                continue;
            }
            List<ImportBillData> batch = new ArrayList<>();
            for (ExcelSheets.Line line : tables.get(0).getLines()) {
                batch.add(new ImportBillData(toData(line.getValues()), line.getNumber()));
                if (batch.size() == BATCH_SIZE) {
                    run(batch, logger);
                    batch = new ArrayList<>();
                }
            }
            if (!batch.isEmpty()) {
                run(batch, logger);
            }
        }
        return logger;
    }

    private void run(List<ImportBillData> batch, ImportLogger logger) {
        save(batch, logger);
        for (ImportBillData row : batch) {
            logger.tick(row.getStartIndex());
        }
    }

    /** A row's cells as import data: "org.number" (or a reference "org" alone) becomes "org": {"number": v}. */
    private JSONObject toData(Map<String, String> values) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(context.getBillFormId());
        JSONObject data = new JSONObject(true);
        values.forEach((key, value) -> {
            int dot = key.indexOf('.');
            String field = dot < 0 ? key : key.substring(0, dot);
            if (dot > 0) {
                JSONObject reference = data.getJSONObject(field) == null ? new JSONObject(true) : data.getJSONObject(field);
                reference.put(key.substring(dot + 1), value);
                data.put(field, reference);
            } else if (type.getProperties().get(field) instanceof BasedataProp) {
                JSONObject reference = new JSONObject(true);
                reference.put("number", value);
                data.put(field, reference);
            } else {
                data.put(field, value);
            }
        });
        return data;
    }

    /**
     * Saves a batch: each row becomes an object of the entity (a row naming an unknown field or an
     * object that does not exist is logged and left out), then the entity's "save" operation runs on
     * them; when it fails, every row of the batch is logged with its message.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = context.getBillFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = new ArrayList<>();
        List<ImportBillData> kept = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            try {
                objects.add(toObject(type, row.getData()));
                kept.add(row);
            } catch (IllegalArgumentException e) {
                logger.log(row.getStartIndex(), e.getMessage());
            }
        }
        if (objects.isEmpty()) {
            return ApiResult.fail("No row to save.");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity,
            objects.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            for (ImportBillData row : kept) {
                logger.log(row.getStartIndex(), result.getMessage());
            }
            return ApiResult.fail(result.getMessage());
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    private static DynamicObject toObject(MainEntityType type, JSONObject data) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            IDataEntityProperty property = type.getProperties().get(entry.getKey());
            Object value = entry.getValue();
            if (property == null || property instanceof EntryProp) {
                throw new IllegalArgumentException("The field \"" + entry.getKey() + "\" is not a field of " + type.getName() + ".");
            }
            if (value == null) {
                continue;
            }
            if (property instanceof BasedataProp) {
                object.set(entry.getKey(), reference((BasedataProp) property, value));
                continue;
            }
            // a text of the file, or a value a plug-in put (an id, a status): converted through its text
            String text = String.valueOf(value);
            try {
                object.set(entry.getKey(), Shell.convert(property, text));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(entry.getKey() + ": \"" + text + "\" is not a valid "
                    + property.getPropertyType().getSimpleName() + " value.");
            }
        }
        return object;
    }

    /** The object a reference value names: {"property": value} (or an id), an error when there is none. */
    private static DynamicObject reference(BasedataProp property, Object value) {
        String entity = property.getBaseEntityId();
        if (!(value instanceof JSONObject)) {
            DynamicObject byId = DataStore.get(entity, value);
            if (byId == null) {
                throw new IllegalArgumentException(property.getName() + ": no " + entity + " with id " + value + ".");
            }
            return byId;
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> match : ((JSONObject) value).entrySet()) {
            QFilter one = new QFilter(match.getKey(), "=", match.getValue());
            filter = filter == null ? one : filter.and(one);
        }
        List<DynamicObject> found = filter == null ? new ArrayList<>() : DataStore.find(entity, filter);
        if (found.isEmpty()) {
            throw new IllegalArgumentException(property.getName() + ": no " + entity + " "
                + StringUtils.join(((JSONObject) value).values().toArray(), "/") + ".");
        }
        return found.get(0);
    }
}
