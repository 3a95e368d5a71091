/*
 * Part of the stand-in platform (not a platform class): reads the plain metadata files that describe
 * entities and forms, "metadata/<number>.json" on the classpath (format in stubs/README.md).
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public final class MetadataFiles {

    private static final Map<String, JSONObject> RUNTIME = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> AUTO = new ConcurrentHashMap<>();

    private MetadataFiles() {
    }

    /** Registers metadata created at run time (it wins over a file of the same number). */
    public static void register(String number, JSONObject metadata) {
        RUNTIME.put(number, metadata);
    }

    /** Forgets metadata created at run time (a file of the same number shows again). */
    public static void unregister(String number) {
        RUNTIME.remove(number);
    }

    /**
     * The id of the design of a number: the "id" that metadata created at run time carries, else the
     * number itself (a file's design is known by its number).
     */
    public static String idOf(String number) {
        JSONObject metadata = RUNTIME.get(number);
        if (metadata == null && number != null && resource(number) != null) {
            // a file may give its design a fixed id of its own (the id other designs inherit it by)
            metadata = read(number);
        }
        String id = metadata == null ? null : metadata.getString("id");
        return id == null || id.isEmpty() ? number : id;
    }

    /** The number of the design of an id (see {@link #idOf}); an unknown id is taken as a number. */
    public static String numberOf(String id) {
        if (id == null || RUNTIME.containsKey(id)) {
            return id;
        }
        for (Map.Entry<String, JSONObject> entry : RUNTIME.entrySet()) {
            if (id.equals(entry.getValue().getString("id"))) {
                return entry.getKey();
            }
        }
        String fileNumber = fileIds().get(id);
        return fileNumber != null ? fileNumber : id;
    }

    private static volatile Map<String, String> fileIds;

    /** The ids that metadata files give their designs ("id"), with the files' numbers; read once. */
    private static Map<String, String> fileIds() {
        Map<String, String> ids = fileIds;
        if (ids != null) {
            return ids;
        }
        ids = new ConcurrentHashMap<>();
        try {
            java.util.Enumeration<java.net.URL> folders = MetadataFiles.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                java.net.URL folder = folders.nextElement();
                for (String name : fileNames(folder)) {
                    String number = name.substring(0, name.length() - ".json".length());
                    String id = read(number).getString("id");
                    if (id != null && !id.isEmpty() && !RUNTIME.containsKey(number)) {
                        ids.put(id, number);
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException("Cannot list the metadata files: " + e.getMessage());
        }
        fileIds = ids;
        return ids;
    }

    private static List<String> fileNames(java.net.URL folder) throws IOException {
        List<String> names = new ArrayList<>();
        if ("file".equals(folder.getProtocol())) {
            java.io.File[] files = new java.io.File(java.net.URLDecoder.decode(folder.getPath(), "UTF-8"))
                .listFiles((dir, name) -> name.endsWith(".json"));
            for (int i = 0; files != null && i < files.length; i++) {
                names.add(files[i].getName());
            }
        } else if ("jar".equals(folder.getProtocol())) {
            java.net.JarURLConnection connection = (java.net.JarURLConnection) folder.openConnection();
            connection.setUseCaches(false);
            try (java.util.jar.JarFile jar = connection.getJarFile()) {
                java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith("metadata/") && name.endsWith(".json") && name.indexOf('/', 9) < 0) {
                        names.add(name.substring(9));
                    }
                }
            }
        }
        return names;
    }

    /** The preset data (rows the project ships with its metadata) of a number, or null. */
    public static JSONArray presets(String number) {
        return exists(number) ? read(number).getJSONArray("presets") : null;
    }

    /**
     * The fields of an entity that its save fills when a new object leaves them empty ("auto": "now" for
     * a creation time, "user" for the creating user), as the platform's creator and creation-date
     * fields are filled; field key -> kind.
     */
    public static Map<String, String> autoFields(String number) {
        return AUTO.computeIfAbsent(number, n -> {
            Map<String, String> auto = new java.util.HashMap<>();
            JSONArray fields = exists(n) ? read(n).getJSONArray("fields") : null;
            for (int i = 0; fields != null && i < fields.size(); i++) {
                if (fields.getJSONObject(i).containsKey("auto")) {
                    auto.put(fields.getJSONObject(i).getString("key"), fields.getJSONObject(i).getString("auto"));
                }
            }
            return auto;
        });
    }

    /** Whether an entity or form of this number is described. */
    public static boolean exists(String number) {
        return RUNTIME.containsKey(number) || resource(number) != null;
    }

    /** The raw metadata of a number, or an error when no file describes it. */
    public static JSONObject read(String number) {
        JSONObject metadata = RUNTIME.get(number);
        if (metadata != null) {
            return metadata;
        }
        try (InputStream in = resource(number)) {
            if (in == null) {
                throw new KDBizException("No metadata for \"" + number + "\".");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException("Unreadable metadata for \"" + number + "\": " + e.getMessage());
        }
    }

    private static InputStream resource(String number) {
        return MetadataFiles.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json");
    }

    /** Builds the entity type that the metadata of a number describes. */
    public static MainEntityType buildEntityType(String number) {
        JSONObject metadata = read(number);
        MainEntityType type = "basedata".equals(metadata.getString("kind"))
            ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(metadata.getString("name")));
        type.setAppId(metadata.getString("appId"));
        if (type instanceof BasedataEntityType) {
            if (metadata.containsKey("numberProperty")) {
                ((BasedataEntityType) type).setNumberProperty(metadata.getString("numberProperty"));
            }
            if (metadata.containsKey("nameProperty")) {
                ((BasedataEntityType) type).setNameProperty(metadata.getString("nameProperty"));
            }
        }
        addFields(type, metadata.getJSONArray("fields"));
        if ("text".equals(metadata.getString("pkType"))) {
            // an entity whose primary key is text (the platform's business objects: their number)
            DynamicProperty id = (DynamicProperty) type.getProperties().get("id");
            id.setPropertyType(String.class);
            id.setDefaultValue(null);
        }
        // the table the platform keeps the entity in, when the project's own SQL reads it (TableMirror)
        type.setAlias(metadata.getString("table"));
        type.setDBRouteKey(metadata.getString("dbRoute"));
        return type;
    }

    private static void addFields(EntityType type, JSONArray fields) {
        LongProp id = new LongProp();
        id.setName("id");
        id.setPropertyType(Long.class);
        id.setDefaultValue(0L);
        type.registerProperty(id);
        if (type instanceof EntryType) {
            DynamicProperty seq = new FieldProp();
            seq.setName("seq");
            seq.setPropertyType(Integer.class);
            type.registerProperty(seq);
        }
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            type.registerProperty(field(fields.getJSONObject(i)));
        }
    }

    private static DynamicProperty field(JSONObject field) {
        String key = field.getString("key");
        String kind = field.getString("type") == null ? "text" : field.getString("type");
        DynamicProperty property;
        switch (kind) {
            case "entry":
                EntryProp entry = new EntryProp();
                EntryType rowType = new EntryType(key);
                addFields(rowType, field.getJSONArray("fields"));
                entry.setDynamicCollectionItemPropertyType(rowType);
                property = entry;
                break;
            case "mulilang":
                property = typed(new MuliLangTextProp(), LocaleString.class);
                break;
            case "locale":
                property = typed(new DynamicLocaleProperty(), LocaleString.class);
                break;
            case "largetext":
                property = typed(new LargeTextProp(), String.class);
                break;
            case "long":
                property = typed(new LongProp(), Long.class);
                property.setDefaultValue(0L);
                break;
            case "integer":
                property = typed(new IntegerProp(), Integer.class);
                property.setDefaultValue(0);
                break;
            case "decimal":
                property = typed(new DecimalProp(), BigDecimal.class);
                property.setDefaultValue(BigDecimal.ZERO);
                break;
            case "boolean":
                property = typed(new BooleanProp(), Boolean.class);
                property.setDefaultValue(Boolean.FALSE);
                break;
            case "date":
                property = typed(new DateProp(), Date.class);
                break;
            case "datetime":
                property = typed(new DateTimeProp(), Date.class);
                break;
            case "combo":
            case "mulcombo":
                // a multi-select combo's value is its chosen item values joined by commas
                ComboProp combo = "mulcombo".equals(kind) ? new MulComboProp() : new ComboProp();
                List<ValueMapItem> items = new ArrayList<>();
                JSONArray values = field.getJSONArray("items");
                for (int i = 0; values != null && i < values.size(); i++) {
                    JSONArray item = values.getJSONArray(i);
                    items.add(new ValueMapItem(item.getString(0), new LocaleString(item.getString(1))));
                }
                combo.setComboItems(items);
                property = typed(combo, String.class);
                break;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(field.getString("entity"));
                property = typed(basedata, Object.class);
                break;
            case "itemclass":
                // a reference whose entity is the value of its type field ("typeField")
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(field.getString("typeField"));
                property = typed(itemClass, Object.class);
                break;
            case "mulbasedata":
                MulBasedataProp mulBasedata = new MulBasedataProp();
                mulBasedata.setBaseEntityId(field.getString("entity"));
                mulBasedata.setName(key);
                // the relation table (fid, fbasedataid) the selections are kept in, when SQL reads it (TableMirror)
                mulBasedata.getDynamicCollectionItemPropertyType().setAlias(field.getString("table"));
                property = typed(mulBasedata, Object.class);
                break;
            case "text":
                property = typed(new TextProp(), String.class);
                break;
            default:
                throw new KDBizException("Unknown field type \"" + kind + "\" of field \"" + key + "\".");
        }
        property.setName(key);
        if (field.containsKey("name")) {
            property.setDisplayName(new LocaleString(field.getString("name")));
        }
        if (field.containsKey("default")) {
            property.setDefaultValue(field.get("default"));
        }
        property.setMustInput(field.getBooleanValue("must"));
        if (field.containsKey("alias")) {
            // the field's column, when it is not "f" + key
            property.setAlias(field.getString("alias"));
        }
        if (property instanceof TextProp && field.containsKey("maxLength")) {
            ((TextProp) property).setMaxLenth(field.getIntValue("maxLength"));
        }
        return property;
    }

    private static DynamicProperty typed(DynamicProperty property, Class<?> valueClass) {
        property.setPropertyType(valueClass);
        return property;
    }
}
