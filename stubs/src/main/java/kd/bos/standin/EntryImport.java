/*
 * Part of the stand-in platform (not a platform class): the HR entry import (kd.hrmp.hies) of a form,
 * which turns the rows of an Excel file into rows of the form's entries and makes the file's
 * template. The form's plug-ins that implement HREntryImportPlugin are told of each step. A sheet
 * goes to the entry of its name (or to the entry asked for); its layout is ExcelSheets'. A reference
 * (F7) field is written by the property the plug-ins' F7 format configuration names, "number" when
 * none, and looked up among the referenced entity's objects with the filters the plug-ins leave.
 */
package kd.bos.standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public final class EntryImport {

    private static final String DEFAULT_FORMAT = "number";

    private EntryImport() {
    }

    private static List<HREntryImportPlugin> plugins(AbstractFormView view) {
        List<HREntryImportPlugin> plugins = new ArrayList<>();
        view.fire(plugin -> {
            if (plugin instanceof HREntryImportPlugin) {
                plugins.add((HREntryImportPlugin) plugin);
            }
        });
        return plugins;
    }

    /**
     * The template of an entry (key row: the entry's fields, a reference field as "field" written by
     * its format property; caption row: the fields' names), offered to the user as a download.
     *
     * @return the download URL
     */
    public static String template(AbstractFormView view, String entryKey) {
        List<HREntryImportPlugin> plugins = plugins(view);
        AfterInitContextArgs init = new AfterInitContextArgs();
        plugins.forEach(plugin -> plugin.afterInitContext(init));
        BeforeCreateTemplateEventArgs args = new BeforeCreateTemplateEventArgs();
        args.setF7formatCfg(new HashMap<>(init.getF7formatCfg()));
        plugins.forEach(plugin -> plugin.beforeCreateTemplate(args));
        ExcelSheets.Table table = new ExcelSheets.Table(entryKey);
        for (IDataEntityProperty property : rowType(view, entryKey).getProperties()) {
            if ("id".equals(property.getName()) || "seq".equals(property.getName()) || property instanceof EntryProp) {
                continue;
            }
            table.getKeys().add(property.getName());
            String caption = property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
            String format = args.getF7formatCfg().get(property.getName());
            table.getCaptions().add(property instanceof BasedataProp
                ? caption + " (" + (format == null ? DEFAULT_FORMAT : format) + ")" : caption);
        }
        List<ExcelSheets.Table> tables = new ArrayList<>();
        tables.add(table);
        String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(entryKey + ".xlsx",
            new java.io.ByteArrayInputStream(ExcelSheets.write(tables)), 3600);
        view.download(url);
        return url;
    }

    /**
     * Imports a file into the form's entries: a sheet with a column that is no field of its entry is
     * refused; a row with a value that is not valid (a reference that finds nothing) is left out and
     * logged, the other rows are added.
     *
     * @param entryKey the entry the first sheet goes to, or null: each sheet goes to the entry of its name
     * @return the log (rows with their messages)
     */
    public static ImportLogger importFile(AbstractFormView view, String entryKey, InputStream in) {
        List<HREntryImportPlugin> plugins = plugins(view);
        AfterInitContextArgs init = new AfterInitContextArgs();
        plugins.forEach(plugin -> plugin.afterInitContext(init));
        BeforeTemplateValidateEventArgs validate = new BeforeTemplateValidateEventArgs();
        validate.setF7formatCfg(new HashMap<>(init.getF7formatCfg()));
        plugins.forEach(plugin -> plugin.beforeTemplateValidate(validate));
        Map<String, String> formats = validate.getF7formatCfg();

        ImportLogger logger = new ImportLogger();
        List<ExcelSheets.Table> tables = ExcelSheets.read(in);
        Map<String, List<Map<String, Object>>> imported = new LinkedHashMap<>();
        for (int t = 0; t < tables.size(); t++) {
            ExcelSheets.Table table = tables.get(t);
            String entry = entryKey != null && t == 0 ? entryKey : table.getName();
            if (!(view.getModel().getProperty(entry) instanceof EntryProp)) {
                if (entryKey == null && tables.size() > 1) {
                    continue;
                }
                logger.log(0, "The sheet \"" + table.getName() + "\" is not an entry of " + view.getFormId() + ".");
                return logger;
            }
            EntityType rowType = rowType(view, entry);
            for (String key : table.getKeys()) {
                if (!key.isEmpty() && rowType.getProperties().get(field(key)) == null) {
                    logger.log(0, "The column \"" + key + "\" is not a field of the entry " + entry + ".");
                }
            }
            if (!logger.getErrors().isEmpty()) {
                return logger;
            }
            Map<String, Map<String, DynamicObject>> references = lookUp(plugins, entry, rowType, table, formats);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (ExcelSheets.Line line : table.getLines()) {
                int errors = logger.getErrors().size();
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, String> cell : line.getValues().entrySet()) {
                    String field = field(cell.getKey());
                    IDataEntityProperty property = rowType.getProperties().get(field);
                    if (property instanceof BasedataProp) {
                        DynamicObject found = references.get(cell.getKey()).get(cell.getValue());
                        if (found == null) {
                            logger.log(line.getNumber(), field + ": \"" + cell.getValue() + "\" does not exist or may not be chosen.");
                        }
                        row.put(field, found);
                    } else {
                        try {
                            row.put(field, Shell.convert(property, cell.getValue()));
                        } catch (IllegalArgumentException e) {
                            logger.log(line.getNumber(), field + ": \"" + cell.getValue() + "\" is not a valid "
                                + property.getPropertyType().getSimpleName() + " value.");
                        }
                    }
                }
                if (logger.getErrors().size() == errors) {
                    rows.add(row);
                }
                logger.tick(line.getNumber());
            }
            imported.put(entry, rows);
        }
        imported.forEach((entry, rows) -> {
            for (Map<String, Object> row : rows) {
                int index = view.getModel().createNewEntryRow(entry);
                row.forEach((field, value) -> view.getModel().setValue(field, value, index));
            }
        });
        return logger;
    }

    /** The reference field of a column key ("field" or "field.property"). */
    private static String field(String key) {
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }

    private static EntityType rowType(AbstractFormView view, String entryKey) {
        IDataEntityProperty property = view.getModel().getProperty(entryKey);
        if (!(property instanceof EntryProp)) {
            throw new IllegalArgumentException(entryKey + " is not an entry of " + view.getFormId());
        }
        return (EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
    }

    /**
     * Looks up the objects every reference column of a sheet names, one query per column: the
     * plug-ins may change the filters before (beforeQueryRefBd) and the objects found after
     * (afterQueryRefBd). The result: column key -> value -> object.
     */
    private static Map<String, Map<String, DynamicObject>> lookUp(List<HREntryImportPlugin> plugins, String entry,
        EntityType rowType, ExcelSheets.Table table, Map<String, String> formats) {
        Map<String, Map<String, DynamicObject>> references = new HashMap<>();
        for (String key : table.getKeys()) {
            String field = field(key);
            IDataEntityProperty property = rowType.getProperties().get(field);
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            String format = key.contains(".") ? key.substring(key.indexOf('.') + 1)
                : formats.getOrDefault(field, DEFAULT_FORMAT);
            Set<String> values = new LinkedHashSet<>();
            for (ExcelSheets.Line line : table.getLines()) {
                if (line.getValues().containsKey(key)) {
                    values.add(line.getValues().get(key));
                }
            }
            Map<String, DynamicObject> byValue = new HashMap<>();
            references.put(key, byValue);
            if (values.isEmpty()) {
                continue;
            }
            BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(entry, field,
                new QFilter[] {new QFilter(format, "in", new ArrayList<>(values))});
            plugins.forEach(plugin -> plugin.beforeQueryRefBd(before));
            QFilter[] filters = before.getFilters() == null ? new QFilter[0] : before.getFilters();
            List<DynamicObject> found = DataStore.find(((BasedataProp) property).getBaseEntityId(), filters);
            AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(entry, field,
                found.toArray(new DynamicObject[0]), true);
            plugins.forEach(plugin -> plugin.afterQueryRefBd(after));
            for (DynamicObject object : after.getDatas() == null ? new DynamicObject[0] : after.getDatas()) {
                Object value = Rows.first(object, format);
                if (value != null) {
                    byValue.putIfAbsent(Shell.format(value), object);
                }
            }
        }
        return references;
    }
}
