/*
 * Part of the stand-in platform (not a platform class): the platform's export of an import template
 * ("form/export.do?templateid=...&formid=...&filename=..."), which hands the user a workbook of the
 * template's imported fields (see ExcelSheets: row 1 the field keys, row 2 the captions).
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class TemplateExport {

    private static final String EXPORT = "form/export.do?";

    private TemplateExport() {
    }

    /**
     * Writes the workbook of an export URL: one sheet named after the form, a column per imported field
     * of the import template (bos_importtemplate) - a reference field imported by a property as
     * "field.property", a must-input field's caption marked " *".
     *
     * @return the file written, or null when the URL is no export of an import template
     */
    public static String export(String url) {
        if (url == null || !url.contains(EXPORT)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : url.substring(url.indexOf(EXPORT) + EXPORT.length()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        DynamicObject template = DataStore.get("bos_importtemplate", Long.valueOf(params.get("templateid")));
        if (template == null) {
            FormHost.notice("error", "No import template " + params.get("templateid"));
            return null;
        }
        ExcelSheets.Table table = new ExcelSheets.Table(params.get("formid"));
        for (DynamicObject row : template.getDynamicObjectCollection("treeentryentity")) {
            if (!row.getBoolean("isimport") || !row.getBoolean("isfield")) {
                continue;
            }
            String property = row.getString("importprop");
            boolean byProperty = row.getBoolean("isbasedata") && property != null && !property.isEmpty();
            table.getKeys().add(row.getString("entitynumber") + (byProperty ? "." + property : ""));
            table.getCaptions().add(row.getString("entityname") + (row.getBoolean("ismustinput") ? " *" : ""));
        }
        String name = params.getOrDefault("filename", params.get("formid") + ".xlsx").replaceAll("[\\\\/:*?\"<>|]", "_");
        try {
            Path file = Files.createTempDirectory("hric-export").resolve(name);
            Files.write(file, ExcelSheets.write(Collections.singletonList(table)));
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
