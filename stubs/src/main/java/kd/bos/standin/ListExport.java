/*
 * Part of the stand-in platform (not a platform class): the list export (operation type "exportlist"),
 * writing the rows of a list to an xlsx file and telling the list plug-ins as the platform does.
 */
package kd.bos.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class ListExport {

    /** The title rows above the data: the entity's number, its name, the field keys, the captions. */
    private static final int TITLE_ROWS = 4;

    static {
        // POI logs through log4j-api: its simple logger (errors only), as ExcelSheets sets it
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private ListExport() {
    }

    /**
     * Exports the chosen rows of a list (all its rows when none is chosen): the columns are the list
     * columns of the entity's design (all its fields when the design names none); the plug-ins may add
     * fields to the query (beforeQueryOfExport), see the rows queried (afterQueryOfExport), name the
     * file (beforeExportFile) and rework the written file (afterExportFile), each export with plug-ins
     * of its own (see {@link #fire}). The file is offered for download.
     */
    public static File export(ListView view) {
        MainEntityType type = view.getModel().getDataEntityType();
        List<String> columns = columns(type);
        List<HRDataBaseList> plugins = plugins(view);
        BeforeQueryOfExportEvent beforeQuery = new BeforeQueryOfExportEvent(view, String.join(",", columns));
        fire(plugins, plugin -> plugin.beforeQueryOfExport(beforeQuery));
        List<DynamicObject> rows = new ArrayList<>();
        Object[] chosen = view.getSelectedRows().getPrimaryKeyValues();
        if (chosen.length == 0) {
            rows.addAll(view.billList().rows());
        } else {
            for (Object pk : chosen) {
                rows.add(DataStore.get(type.getName(), pk));
            }
        }
        // the stand-in's objects carry every field, the ones the plug-ins asked for among them
        AfterQueryOfExportEvent afterQuery = new AfterQueryOfExportEvent(view, rows.toArray(new DynamicObject[0]));
        fire(plugins, plugin -> plugin.afterQueryOfExport(afterQuery));
        // the default name: the entity's name and the time of the export (a choice of the stand-in)
        BeforeExportFileEvent beforeFile = new BeforeExportFileEvent(view, type,
            type.getDisplayName().getLocaleValue() + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()));
        fire(plugins, plugin -> plugin.beforeExportFile(beforeFile));
        File file = write(type, columns, rows, beforeFile.getFileName());
        ExportFileEvent exported = new ExportFileEvent(view, file);
        fire(plugins, plugin -> plugin.afterExportFile(exported));
        FormHost.notice("download", file.getPath() + " (" + rows.size() + " rows)");
        return file;
    }

    /** The list columns the entity's design gives (ListColumnAp items by their Index), else its fields. */
    private static List<String> columns(MainEntityType type) {
        TreeMap<Integer, String> listed = new TreeMap<>();
        JSONObject design = MetadataFiles.exists(type.getName()) ? MetadataFiles.read(type.getName()).getJSONObject("design") : null;
        JSONArray items = design == null || design.getJSONObject("formmeta") == null ? null
            : design.getJSONObject("formmeta").getJSONArray("Items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject listMeta = items.getJSONObject(i).getJSONObject("ListMeta");
            JSONArray columns = listMeta == null ? null : listMeta.getJSONArray("Items");
            for (int c = 0; columns != null && c < columns.size(); c++) {
                JSONObject column = columns.getJSONObject(c);
                if (column.getString("ListFieldId") != null && type.getProperties().get(column.getString("ListFieldId")) != null) {
                    listed.put(column.getIntValue("Index") * 1000 + c, column.getString("ListFieldId"));
                }
            }
        }
        List<String> columns = new ArrayList<>(listed.values());
        if (columns.isEmpty()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                    columns.add(property.getName());
                }
            }
        }
        return columns;
    }

    private static File write(MainEntityType type, List<String> columns, List<DynamicObject> rows, String fileName) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(type.getName());
            sheet.createRow(0).createCell(0).setCellValue(type.getName());
            sheet.createRow(1).createCell(0).setCellValue(type.getDisplayName().getLocaleValue());
            Row keys = sheet.createRow(2);
            Row captions = sheet.createRow(3);
            for (int c = 0; c < columns.size(); c++) {
                IDataEntityProperty property = type.getProperties().get(columns.get(c));
                keys.createCell(c).setCellValue(columns.get(c));
                captions.createCell(c).setCellValue(property.getDisplayName() == null ? columns.get(c)
                    : property.getDisplayName().getLocaleValue());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(TITLE_ROWS + r);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = rows.get(r).get(columns.get(c));
                    row.createCell(c).setCellValue(value == null ? "" : Shell.format(value));
                }
            }
            File file = new File(Files.createTempDirectory("hric-export").toFile(), fileName + ".xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Tells the list plug-ins of an export event. The export is a request of its own and the platform
     * makes plug-ins per request: each export gets new instances of the list's plug-in classes, so
     * nothing a plug-in keeps in its fields carries over from one export to the next.
     */
    private static void fire(List<HRDataBaseList> plugins, java.util.function.Consumer<HRDataBaseList> event) {
        for (HRDataBaseList plugin : plugins) {
            event.accept(plugin);
        }
    }

    private static List<HRDataBaseList> plugins(ListView view) {
        List<HRDataBaseList> plugins = new ArrayList<>();
        view.fire(plugin -> {
            if (plugin instanceof HRDataBaseList) {
                HRDataBaseList fresh = (HRDataBaseList) kd.bos.dataentity.TypesContainer.createInstance(plugin.getClass().getName());
                fresh.setView(view);
                plugins.add(fresh);
            }
        });
        return plugins;
    }
}
