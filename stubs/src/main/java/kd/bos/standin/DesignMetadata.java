/*
 * Part of the stand-in platform (not a platform class): form and entity designs. It turns the plain
 * metadata files (see MetadataFiles) into design objects (FormMetadata, EntityMetadata) and into the
 * designer's content map ("formmeta", "entitymeta", ...), and saves a design the designer edited:
 * it becomes run-time metadata (so entity types build from it), keeps the designer's content, and
 * gets its row in the host table t_meta_formdesign.
 */
package kd.bos.standin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

public final class DesignMetadata {

    /** The designer's element type ("_Type_") of each field type of the metadata files. */
    private static final Map<String, String> DESIGN_TYPES = new HashMap<>();

    /** The metadata files' field type of each designer element type that holds data. */
    private static final Map<String, String> FILE_TYPES = new HashMap<>();

    static {
        DESIGN_TYPES.put("text", "TextField");
        DESIGN_TYPES.put("mulilang", "MuliLangTextField");
        DESIGN_TYPES.put("locale", "MuliLangTextField");
        DESIGN_TYPES.put("largetext", "LargeTextField");
        DESIGN_TYPES.put("long", "BigIntField");
        DESIGN_TYPES.put("integer", "IntegerField");
        DESIGN_TYPES.put("decimal", "DecimalField");
        DESIGN_TYPES.put("boolean", "CheckBoxField");
        DESIGN_TYPES.put("date", "DateField");
        DESIGN_TYPES.put("datetime", "DateTimeField");
        DESIGN_TYPES.put("combo", "ComboField");
        DESIGN_TYPES.put("basedata", "BasedataField");
        DESIGN_TYPES.put("mulbasedata", "MulBasedataField");
        for (Map.Entry<String, String> entry : DESIGN_TYPES.entrySet()) {
            if (!"locale".equals(entry.getKey())) {
                FILE_TYPES.put(entry.getValue(), entry.getKey());
            }
        }
        FILE_TYPES.put("TelephoneField", "text");
        FILE_TYPES.put("AmountField", "decimal");
    }

    private static final String TYPE = "_Type_";
    private static final String ITEMS = "Items";
    private static final String DEFAULT_LANG = "zh_CN";

    private DesignMetadata() {
    }

    // ------------------------------------------------------------------ reading

    /** The form design of a number, from its metadata (file or saved at run time). */
    public static FormMetadata readForm(String number) {
        JSONObject metadata = MetadataFiles.read(number);
        String id = MetadataFiles.idOf(number);
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(number);
        form.setName(new LocaleString(metadata.getString("name")));
        String modelType = metadata.getString("modelType");
        form.setModelType(modelType != null ? modelType : isBasedata(metadata) ? "BaseFormModel" : "BillFormModel");
        form.setParentId(metadata.getString("parentId"));
        form.setInheritPath(metadata.getString("inheritPath"));
        form.setDevType(metadata.getString("devType"));
        form.setEntityId(id);
        form.setBizappId(metadata.getString("appId"));
        form.setIsv(metadata.getString("isv"));
        form.setIsvSign(metadata.getString("isvSign"));
        JSONObject design = metadata.getJSONObject("design");
        if (design != null) {
            form.setDesignContent(copy(design));
        }
        takeControls(form, metadata);
        return form;
    }

    /** A control of a design read from its designer's content ("formmeta" items). */
    private static final class DesignAp extends ControlAp<Object> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Turns the designer's form items of a design into its controls (so that a design inheriting it
     * can mark them inherited), puts the form's root control first, and gives every field that has no
     * control one (Id and Key the field's, inside the container the metadata names as "fieldPanel",
     * else the root), as the designer puts a field on the form when it is added.
     */
    private static void takeControls(FormMetadata form, JSONObject metadata) {
        Map<String, Object> content = form.getDesignContent();
        Object formMeta = content == null ? null : content.get("formmeta");
        if (formMeta instanceof Map && map(formMeta).get(ITEMS) instanceof List) {
            for (Object item : (List<?>) map(formMeta).remove(ITEMS)) {
                if (item instanceof Map) {
                    form.getItems().add(control(map(item)));
                }
            }
        }
        ControlAp<?> root = null;
        for (ControlAp<?> control : form.getItems()) {
            if (control.getParentId() == null || control.getParentId().isEmpty()) {
                root = control;
                break;
            }
        }
        if (root == null) {
            Map<String, Object> rootMap = new LinkedHashMap<>();
            rootMap.put("Id", form.getId());
            rootMap.put("Key", form.getKey());
            rootMap.put("Name", localeMap(form.getName()));
            rootMap.put(TYPE, form.getModelType() != null && form.getModelType().startsWith("Base") ? "BaseFormAp" : "BillFormAp");
            root = control(rootMap);
        }
        form.getItems().remove(root);
        form.getItems().add(0, root);
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (ControlAp<?> control : form.getItems()) {
            keys.add(control.getKey());
        }
        Map<String, JSONObject> definitions = new LinkedHashMap<>();
        collectDefinitions(metadata.getJSONArray("fields"), form.getKey(), definitions, new ArrayList<>());
        String panel = metadata.getString("fieldPanel") != null ? metadata.getString("fieldPanel") : root.getId();
        for (JSONObject definition : definitions.values()) {
            String key = definition.getString("key");
            if (keys.contains(key)) {
                continue;
            }
            Map<String, Object> fieldAp = new LinkedHashMap<>();
            fieldAp.put("Id", key);
            fieldAp.put("Key", key);
            fieldAp.put("FieldId", key);
            fieldAp.put("Name", definition.getString("name") == null ? key : definition.getString("name"));
            fieldAp.put("ParentId", panel);
            fieldAp.put(TYPE, "FieldAp");
            form.getItems().add(control(fieldAp));
        }
    }

    private static ControlAp<?> control(Map<String, Object> map) {
        DesignAp control = new DesignAp();
        control.setId(string(map.get("Id"), null));
        control.setKey(string(map.get("Key"), null));
        control.setName(locale(map.get("Name")));
        control.setParentId(string(map.get("ParentId"), null));
        control.setInherit(Boolean.TRUE.equals(map.get("Inherit")));
        if (map.get("Index") instanceof Number) {
            control.setIndex(((Number) map.get("Index")).intValue());
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "Id":
                case "Key":
                case "Name":
                case "ParentId":
                case "Inherit":
                    break;
                default:
                    control.getDesignProperties().put(entry.getKey(), copyValue(entry.getValue()));
            }
        }
        return control;
    }

    /**
     * Completes an entity design built from the entity's runtime type: puts the root entity first,
     * adds the entries as entities, gives each field its designer type, and drops the "id"/"seq"
     * properties that every type has but no design declares.
     */
    public static void completeEntity(EntityMetadata metadata, String number) {
        JSONObject file = MetadataFiles.read(number);
        Map<String, JSONObject> definitions = new HashMap<>();
        List<Entity> entries = new ArrayList<>();
        collectDefinitions(file.getJSONArray("fields"), number, definitions, entries);
        List<EntityItem<?>> items = metadata.getItems();
        items.removeIf(item -> !definitions.containsKey(item.getKey())
            && ("id".equals(item.getKey()) || "seq".equals(item.getKey())));
        for (int i = 0; i < items.size(); i++) {
            EntityItem<?> item = items.get(i);
            JSONObject definition = definitions.get(item.getKey());
            if (item.getId() == null) {
                item.setId(item.getKey());
            }
            if (definition != null) {
                putFieldDesign(item, definition);
                if (item.getClass() == Field.class) {
                    // the field of its designer type (TextField, ComboField, ...), as the platform reads it
                    items.set(i, typedField(item));
                }
            }
        }
        metadata.setModelType(file.getString("modelType"));
        metadata.setParentId(file.getString("parentId"));
        metadata.setBizappId(file.getString("appId"));
        metadata.setIsvSign(file.getString("isvSign"));
        Entity root = isBasedata(file) ? new Entity() : new BillEntity();
        root.setId(number);
        root.setKey(number);
        root.setName(metadata.getName());
        root.setdbRoute(file.getString("dbRoute"));
        if (!file.getBooleanValue("template")) {
            // the entity's table: the metadata's "table", else t_<number>; a template has none
            root.getDesignProperties().put("TableName", file.getString("table") != null ? file.getString("table") : "t_" + number);
        }
        root.getDesignProperties().put(TYPE, isBasedata(file) ? "BaseEntity" : "BillEntity");
        items.add(0, root);
        items.addAll(entries);
    }

    private static void collectDefinitions(JSONArray fields, String parentKey, Map<String, JSONObject> definitions,
                                           List<Entity> entries) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            if ("entry".equals(field.getString("type"))) {
                Entity entry = new Entity();
                entry.setId(key);
                entry.setKey(key);
                entry.setParentId(parentKey);
                entry.setName(new LocaleString(field.getString("name")));
                entry.getDesignProperties().put(TYPE, "EntryEntity");
                entries.add(entry);
                collectDefinitions(field.getJSONArray("fields"), key, definitions, entries);
            } else {
                definitions.put(key, field);
            }
        }
    }

    private static void putFieldDesign(EntityItem<?> item, JSONObject definition) {
        String fileType = definition.getString("type") == null ? "text" : definition.getString("type");
        item.getDesignProperties().put(TYPE, DESIGN_TYPES.getOrDefault(fileType, "TextField"));
        if (!"mulbasedata".equals(fileType)) {
            // the field's column: its "alias", else f<key> (a reference: f<key>id)
            String column = definition.getString("alias") != null ? definition.getString("alias")
                : "basedata".equals(fileType) ? "f" + item.getKey() + "id" : "f" + item.getKey();
            item.getDesignProperties().put("FieldName", column);
        }
        if (definition.containsKey("entity")) {
            item.getDesignProperties().put("BaseEntityId", definition.getString("entity"));
        }
        if (definition.containsKey("maxLength")) {
            item.getDesignProperties().put("MaxLength", definition.getIntValue("maxLength"));
        }
        JSONArray values = definition.getJSONArray("items");
        if (values != null) {
            List<Map<String, Object>> comboItems = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
                Map<String, Object> comboItem = new LinkedHashMap<>();
                comboItem.put("Value", values.getJSONArray(i).getString(0));
                comboItem.put("Caption", localeMap(new LocaleString(values.getJSONArray(i).getString(1))));
                comboItems.add(comboItem);
            }
            item.getDesignProperties().put(ITEMS, comboItems);
        }
    }

    /** The designer's content of the design of a number, or null when no design has that number. */
    public static Map<String, Object> loadDesign(String number, String lang) {
        if (number == null || !MetadataFiles.exists(number)) {
            return null;
        }
        FormMetadata form = readForm(number);
        Map<String, Object> content = form.getDesignContent();
        if (content != null && content.get("entitymeta") instanceof Map) {
            form.bindEntityMetadata(entityFromDesign(map(content.get("entitymeta")), form));
        } else {
            form.bindEntityMetadata((EntityMetadata) kd.bos.metadata.dao.MetadataDao.readRuntimeMeta(form.getId(),
                kd.bos.metadata.dao.MetaCategory.Entity));
        }
        return toDesignMap(form, lang);
    }

    // ------------------------------------------------------------------ design objects -> designer content

    /** The designer's content of a form design and the entity design bound to it. */
    public static Map<String, Object> toDesignMap(FormMetadata form, String lang) {
        Map<String, Object> design = form.getDesignContent() == null ? new LinkedHashMap<>() : copy(form.getDesignContent());
        String name = text(form.getName(), lang);
        design.put("id", form.getId());
        design.put("key", form.getKey());
        design.put("name", name);
        design.put("bizappid", form.getBizappId());
        design.put("modelType", form.getModelType());
        design.put("parentId", form.getParentId());
        design.put("isv", form.getIsv());

        Map<String, Object> formMeta = child(design, "formmeta");
        formMeta.put("Id", form.getId());
        formMeta.put("Key", form.getKey());
        formMeta.put("Name", localeMap(form.getName()));
        formMeta.put("ModelType", form.getModelType());
        formMeta.put("ParentId", form.getParentId());
        formMeta.put("InheritPath", form.getInheritPath());
        formMeta.put("EntityId", form.getEntityId());
        formMeta.put("BizappId", form.getBizappId());
        formMeta.put("Isv", form.getIsv());
        formMeta.put("DevType", form.getDevType());
        List<Map<String, Object>> formItems = list(formMeta, ITEMS);
        for (ControlAp<?> control : form.getItems()) {
            if (indexOf(formItems, control.getId()) < 0) {
                formItems.add(elementMap(control, null, lang));
            }
        }
        if (formItems.stream().noneMatch(item -> item.get("ParentId") == null || "".equals(item.get("ParentId")))) {
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("Id", form.getId());
            root.put("Key", form.getKey());
            root.put("Name", name);
            root.put(TYPE, form.getModelType() != null && form.getModelType().startsWith("Base") ? "BaseFormAp" : "BillFormAp");
            formItems.add(0, root);
        }

        EntityMetadata entity = form.getEntityMetadata();
        if (entity != null) {
            Map<String, Object> entityMeta = child(design, "entitymeta");
            entityMeta.put("Id", entity.getId());
            entityMeta.put("Key", entity.getKey());
            entityMeta.put("Name", localeMap(entity.getName()));
            entityMeta.put("ModelType", entity.getModelType());
            entityMeta.put("ParentId", entity.getParentId());
            entityMeta.put("BizappId", entity.getBizappId());
            entityMeta.put("IsvSign", entity.getIsvSign());
            List<Map<String, Object>> entityItems = new ArrayList<>();
            Entity root = entity.getRootEntity();
            for (EntityItem<?> item : entity.getItems()) {
                entityItems.add(elementMap(item, root, lang));
            }
            entityMeta.put(ITEMS, entityItems);
            if (!(design.get("entitytree") instanceof Map)) {
                design.put("entitytree", entityTree(entity, root));
            }
        }
        return design;
    }

    /**
     * The designer's entity tree: the root's fields and its entries, each entry with its fields as
     * "Items"; every node has the element's Id, Key, Name and designer type ("Type").
     */
    private static Map<String, Object> entityTree(EntityMetadata entity, Entity root) {
        String rootId = root == null ? null : idOf(root);
        java.util.Set<String> entityIds = new java.util.HashSet<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Entity) {
                entityIds.add(idOf(item));
            }
        }
        List<Map<String, Object>> top = new ArrayList<>();
        Map<String, List<Map<String, Object>>> children = new LinkedHashMap<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item == root) {
                continue;
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("Id", idOf(item));
            node.put("Key", item.getKey());
            node.put("Name", text(item.getName(), DEFAULT_LANG));
            String type = string(item.getDesignProperties().get(TYPE), item instanceof Entity ? "EntryEntity" : "TextField");
            node.put("Type", type);
            String parent = item.getParentId();
            boolean underRoot = parent == null || parent.equals(rootId) || !entityIds.contains(parent);
            node.put("ParentId", underRoot ? rootId : parent);
            if (item instanceof Entity) {
                List<Map<String, Object>> rows = children.computeIfAbsent(idOf(item), k -> new ArrayList<>());
                node.put(ITEMS, rows);
            }
            if (underRoot) {
                top.add(node);
            } else {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(node);
            }
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        tree.put(ITEMS, top);
        return tree;
    }

    private static Map<String, Object> elementMap(AbstractElement element, Entity root, String lang) {
        Map<String, Object> map = new LinkedHashMap<>(element.getDesignProperties());
        map.put("Id", element.getId() != null ? element.getId() : element.getKey());
        map.put("Key", element.getKey());
        map.put("Name", text(element.getName(), lang));
        map.put("Inherit", element.isInherit());
        if (element instanceof EntityItem && ((EntityItem<?>) element).getParentId() != null) {
            map.put("ParentId", ((EntityItem<?>) element).getParentId());
        }
        if (element instanceof ControlAp && ((ControlAp<?>) element).getParentId() != null) {
            map.put("ParentId", ((ControlAp<?>) element).getParentId());
        }
        if (element instanceof ControlAp && ((ControlAp<?>) element).getIndex() != 0) {
            map.put("Index", ((ControlAp<?>) element).getIndex());
        }
        if (element instanceof Field) {
            map.put("MustInput", ((Field<?>) element).isMustInput());
            map.putIfAbsent(TYPE, "TextField");
        }
        if (element instanceof Entity) {
            Entity entity = (Entity) element;
            map.put("Template", entity.isTemplate());
            if (entity.getDbRoute() != null) {
                map.put("dbRoute", entity.getDbRoute());
            }
            if (entity instanceof BillEntity && ((BillEntity) entity).getDefaultPageSetting() != null) {
                map.put("DefaultPageSetting", ((BillEntity) entity).getDefaultPageSetting());
            }
            map.putIfAbsent(TYPE, entity instanceof BillEntity ? "BillEntity" : entity == root ? "BaseEntity" : "EntryEntity");
        }
        return map;
    }

    // ------------------------------------------------------------------ designer content -> design objects

    /** The form design (with its entity design bound) that the designer's content describes. */
    public static FormMetadata fromDesignMap(Map<String, Object> content) {
        Map<String, Object> formMeta = content.get("formmeta") instanceof Map ? map(content.get("formmeta")) : new HashMap<>();
        FormMetadata form = new FormMetadata();
        form.setId(string(formMeta.get("Id"), content.get("id")));
        form.setKey(string(formMeta.get("Key"), content.get("key")));
        form.setName(locale(formMeta.get("Name") != null ? formMeta.get("Name") : content.get("name")));
        form.setModelType(string(formMeta.get("ModelType"), content.get("modelType")));
        form.setParentId(string(formMeta.get("ParentId"), content.get("parentId")));
        form.setInheritPath(string(formMeta.get("InheritPath"), null));
        form.setEntityId(string(formMeta.get("EntityId"), form.getId()));
        form.setBizappId(string(formMeta.get("BizappId"), content.get("bizappid")));
        form.setIsv(string(formMeta.get("Isv"), content.get("isv")));
        form.setDevType(string(formMeta.get("DevType"), null));
        form.setDesignContent(content);
        if (content.get("entitymeta") instanceof Map) {
            form.bindEntityMetadata(entityFromDesign(map(content.get("entitymeta")), form));
        }
        return form;
    }

    private static EntityMetadata entityFromDesign(Map<String, Object> entityMeta, FormMetadata form) {
        EntityMetadata entity = new EntityMetadata();
        entity.setId(string(entityMeta.get("Id"), form.getEntityId()));
        entity.setKey(string(entityMeta.get("Key"), form.getKey()));
        entity.setName(entityMeta.get("Name") != null ? locale(entityMeta.get("Name")) : form.getName());
        entity.setModelType(string(entityMeta.get("ModelType"), form.getModelType()));
        entity.setParentId(string(entityMeta.get("ParentId"), form.getParentId()));
        entity.setBizappId(string(entityMeta.get("BizappId"), form.getBizappId()));
        entity.setIsvSign(string(entityMeta.get("IsvSign"), null));
        Object items = entityMeta.get(ITEMS);
        if (items instanceof List) {
            int index = 0;
            for (Object item : (List<?>) items) {
                if (item instanceof Map) {
                    entity.getItems().add(entityItem(map(item), index++ == 0));
                }
            }
        }
        return entity;
    }

    private static EntityItem<?> entityItem(Map<String, Object> map, boolean first) {
        String type = string(map.get(TYPE), null);
        EntityItem<?> item;
        if ("BillEntity".equals(type)) {
            BillEntity bill = new BillEntity();
            bill.setDefaultPageSetting(string(map.get("DefaultPageSetting"), null));
            item = bill;
        } else if (type != null && type.endsWith("Entity") || type == null && first) {
            item = new Entity();
        } else {
            Field<Object> field = fieldOfType(type);
            field.setMustInput(Boolean.TRUE.equals(map.get("MustInput")));
            item = field;
        }
        if (item instanceof Entity) {
            ((Entity) item).setTemplate(Boolean.TRUE.equals(map.get("Template")));
            ((Entity) item).setdbRoute(string(map.get("dbRoute"), null));
        }
        item.setId(string(map.get("Id"), null));
        item.setKey(string(map.get("Key"), null));
        item.setName(locale(map.get("Name")));
        item.setParentId(string(map.get("ParentId"), null));
        item.setInherit(Boolean.TRUE.equals(map.get("Inherit")));
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            switch (entry.getKey()) {
                case "Id":
                case "Key":
                case "Name":
                case "ParentId":
                case "Inherit":
                case "MustInput":
                case "Template":
                case "dbRoute":
                case "DefaultPageSetting":
                    break;
                default:
                    item.getDesignProperties().put(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    /** A field of a designer type: the platform's class of that name (ComboField, ...), else a plain field. */
    @SuppressWarnings("unchecked")
    private static Field<Object> fieldOfType(String type) {
        if (type != null) {
            for (String pkg : new String[] {"kd.bos.metadata.entity.commonfield.", "kd.bos.metadata.entity.businessfield."}) {
                try {
                    Class<?> clazz = Class.forName(pkg + type);
                    if (Field.class.isAssignableFrom(clazz)) {
                        return (Field<Object>) clazz.getDeclaredConstructor().newInstance();
                    }
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
        }
        return new Field<>();
    }

    /**
     * The typed field ({@link #fieldOfType}) of a plain field's designer type, with its key, name,
     * place, must-input flag and design properties; a combo field gets its items, a text field its
     * maximum length ("MaxLength").
     */
    private static Field<Object> typedField(EntityItem<?> plain) {
        Field<Object> field = fieldOfType(string(plain.getDesignProperties().get(TYPE), null));
        field.setId(plain.getId());
        field.setKey(plain.getKey());
        field.setName(plain.getName());
        field.setParentId(plain.getParentId());
        field.setInherit(plain.isInherit());
        field.setMustInput(((Field<?>) plain).isMustInput());
        field.getDesignProperties().putAll(plain.getDesignProperties());
        if (field instanceof ComboField && plain.getDesignProperties().get(ITEMS) instanceof List) {
            for (Object comboItem : (List<?>) plain.getDesignProperties().get(ITEMS)) {
                if (comboItem instanceof Map) {
                    ((ComboField) field).getItems().add(new ComboItem(string(map(comboItem).get("Value"), ""),
                        locale(map(comboItem).get("Caption"))));
                }
            }
        }
        Object maxLength = plain.getDesignProperties().get("MaxLength");
        if (maxLength != null && String.valueOf(maxLength).matches("\\d+")) {
            int length = Integer.parseInt(String.valueOf(maxLength));
            if (field instanceof TextField) {
                ((TextField) field).setMaxLength(length);
            } else if (field instanceof LargeTextField) {
                ((LargeTextField) field).setMaxLength(length);
            } else if (field instanceof MuliLangTextField) {
                ((MuliLangTextField) field).setMaxLength(length);
            }
        }
        return field;
    }

    // ------------------------------------------------------------------ saving

    /**
     * Saves a form design and its entity design: the design becomes run-time metadata of its number
     * (carrying its id and the designer's content), entity types of that number are built anew, and
     * t_meta_formdesign gets the design's row (a new version, modified now).
     *
     * @return {"success": true, "id", "number"}, or {"success": false, "errors": [texts]}
     */
    public static Map<String, Object> save(FormMetadata form, EntityMetadata entity) {
        Map<String, Object> result = new LinkedHashMap<>();
        String number = form.getKey() != null ? form.getKey() : entity == null ? null : entity.getKey();
        if (number == null || number.trim().isEmpty()) {
            List<String> errors = new ArrayList<>();
            errors.add("The design has no number (key).");
            result.put("success", Boolean.FALSE);
            result.put("errors", errors);
            return result;
        }
        String id = form.getId() == null || form.getId().isEmpty() ? number : form.getId();
        form.setId(id);
        form.setKey(number);
        if (entity != null) {
            form.bindEntityMetadata(entity);
        }
        EntityMetadata bound = form.getEntityMetadata();
        Entity root = bound == null ? null : bound.getRootEntity();

        JSONObject file = new JSONObject(true);
        file.put("id", id);
        file.put("number", number);
        file.put("name", text(form.getName(), DEFAULT_LANG));
        file.put("kind", root != null && "BaseEntity".equals(root.getDesignProperties().get(TYPE)) ? "basedata" : "bill");
        file.put("appId", form.getBizappId());
        file.put("parentId", form.getParentId());
        file.put("inheritPath", form.getInheritPath());
        file.put("modelType", form.getModelType());
        file.put("devType", form.getDevType());
        file.put("isv", form.getIsv());
        file.put("isvSign", bound == null ? form.getIsvSign() : bound.getIsvSign());
        if (root != null && root.getDbRoute() != null) {
            file.put("dbRoute", root.getDbRoute());
        }
        file.put("fields", bound == null ? new JSONArray() : fieldsOf(bound, root));
        file.put("design", JSON.toJSON(toDesignMap(form, DEFAULT_LANG)));
        Object tableName = root == null ? null : root.getDesignProperties().get("TableName");
        if (tableName != null && !String.valueOf(tableName).trim().isEmpty()) {
            // the entity is kept in its table, as the platform creates it when the design is saved
            file.put("table", String.valueOf(tableName));
            file.put("dbRoute", root.getDbRoute());
            createTable(String.valueOf(tableName), entity == null ? form.getEntityMetadata() : entity, root);
        }
        MetadataFiles.register(number, file);
        EntityMetadataCache.removeDataEntityTypeLocalCache(number);
        recordDesign(id, number, form.getParentId(), form.getInheritPath());

        result.put("success", Boolean.TRUE);
        result.put("id", id);
        result.put("number", number);
        return result;
    }

    /** The metadata-file fields of the items under the root entity (entries with their own fields). */
    private static JSONArray fieldsOf(EntityMetadata entity, Entity root) {
        String rootId = root == null ? null : idOf(root);
        return fieldsUnder(entity, rootId, root);
    }

    private static JSONArray fieldsUnder(EntityMetadata entity, String parentId, Entity root) {
        JSONArray fields = new JSONArray();
        for (EntityItem<?> item : entity.getItems()) {
            if (item == root || "id".equals(item.getKey()) || "seq".equals(item.getKey())) {
                continue;
            }
            String itemParent = item.getParentId();
            // an item whose parent is no entity of this design (a field copied from another design) is the root's
            if (root != null && parentId != null && parentId.equals(idOf(root)) && itemParent != null
                && !entityIds(entity).contains(itemParent)) {
                itemParent = parentId;
            }
            boolean under = parentId == null ? itemParent == null : parentId.equals(itemParent)
                || itemParent == null && root != null && parentId.equals(idOf(root));
            if (!under) {
                continue;
            }
            JSONObject field = new JSONObject(true);
            field.put("key", item.getKey());
            field.put("name", text(item.getName(), DEFAULT_LANG));
            if (item instanceof Entity) {
                field.put("type", "entry");
                field.put("fields", fieldsUnder(entity, idOf(item), root));
                fields.add(field);
                continue;
            }
            String fileType = FILE_TYPES.get(string(item.getDesignProperties().get(TYPE), "TextField"));
            if (fileType == null) {
                continue;
            }
            field.put("type", fileType);
            field.put("must", item instanceof Field && ((Field<?>) item).isMustInput());
            Object column = item.getDesignProperties().get("FieldName");
            if (column != null && !String.valueOf(column).isEmpty()) {
                field.put("alias", String.valueOf(column));
            }
            Object baseEntity = item.getDesignProperties().get("BaseEntityId");
            if (baseEntity != null) {
                field.put("entity", String.valueOf(baseEntity));
            }
            Object maxLength = item.getDesignProperties().get("MaxLength");
            if (maxLength != null && String.valueOf(maxLength).matches("\\d+")) {
                field.put("maxLength", Integer.parseInt(String.valueOf(maxLength)));
            }
            if ("combo".equals(fileType) && item.getDesignProperties().get(ITEMS) instanceof List) {
                JSONArray values = new JSONArray();
                for (Object comboItem : (List<?>) item.getDesignProperties().get(ITEMS)) {
                    if (comboItem instanceof Map) {
                        JSONArray value = new JSONArray();
                        value.add(string(map(comboItem).get("Value"), ""));
                        value.add(text(locale(map(comboItem).get("Caption")), DEFAULT_LANG));
                        values.add(value);
                    }
                }
                field.put("items", values);
            }
            fields.add(field);
        }
        return fields;
    }

    private static java.util.Set<String> entityIds(EntityMetadata entity) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Entity) {
                ids.add(idOf(item));
            }
        }
        return ids;
    }

    /**
     * Creates the entity's table (fid and a column per field of the root, FieldName) or adds the
     * columns it lacks; a multi-language field also gets its column in the language table
     * (table_l: fpkid, fid, flocaleid), and in the main table unless its design says GL false. One
     * design at a time: the database's schema changes of two designs saved at once would lock each other.
     */
    private static synchronized void createTable(String table, EntityMetadata entity, Entity root) {
        if (entity == null) {
            return;
        }
        Database.execute("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY)", null);
        String rootId = idOf(root);
        java.util.Set<String> entities = entityIds(entity);
        boolean languageTable = false;
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Entity || item.getParentId() != null && !item.getParentId().equals(rootId)
                && entities.contains(item.getParentId())) {
                continue;
            }
            Object column = item.getDesignProperties().get("FieldName");
            String type = string(item.getDesignProperties().get(TYPE), "TextField");
            String sqlType = sqlType(type, item.getDesignProperties());
            if (column == null || String.valueOf(column).trim().isEmpty() || sqlType == null) {
                continue;
            }
            boolean multiLang = "MuliLangTextField".equals(type);
            if (!multiLang || !Boolean.FALSE.equals(item.getDesignProperties().get("GL"))) {
                Database.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType, null);
            }
            if (multiLang) {
                if (!languageTable) {
                    Database.execute("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR(36) NOT NULL PRIMARY KEY,"
                        + " fid BIGINT DEFAULT 0 NOT NULL, flocaleid VARCHAR(10) DEFAULT ' ' NOT NULL)", null);
                    languageTable = true;
                }
                Database.execute("ALTER TABLE " + table + "_l ADD COLUMN IF NOT EXISTS " + column + " " + sqlType, null);
            }
        }
    }

    /** The column type of a designer field type; null for a field with no column of its own. */
    private static String sqlType(String designType, Map<String, Object> properties) {
        switch (designType) {
            case "MulBasedataField":
            case "EntryEntity":
                return null;
            case "BigIntField":
            case "BasedataField":
                return "BIGINT DEFAULT 0 NOT NULL";
            case "IntegerField":
                return "INT DEFAULT 0 NOT NULL";
            case "DecimalField":
            case "AmountField":
                return "DECIMAL(23," + (properties.get("Scale") instanceof Number ? properties.get("Scale") : 10) + ") DEFAULT 0";
            case "CheckBoxField":
                return "CHAR(1) DEFAULT '0' NOT NULL";
            case "DateField":
            case "DateTimeField":
            case "CreateDateField":
            case "ModifyDateField":
                return "TIMESTAMP";
            case "LargeTextField":
                return "NCLOB";
            case "ComboField":
                return "VARCHAR(50) DEFAULT ' ' NOT NULL";
            case "MuliLangTextField":
                return "NVARCHAR(" + maxLength(properties) + ") DEFAULT ' ' NOT NULL";
            default:
                return "NVARCHAR(" + maxLength(properties) + ") DEFAULT ' ' NOT NULL";
        }
    }

    private static int maxLength(Map<String, Object> properties) {
        Object length = properties.get("MaxLength");
        return length instanceof Number && ((Number) length).intValue() > 0 ? ((Number) length).intValue() : 255;
    }

    private static String idOf(EntityItem<?> item) {
        return item.getId() != null ? item.getId() : item.getKey();
    }

    /** Writes the design's row of t_meta_formdesign (a base design is its own master). */
    private static void recordDesign(String id, String number, String parentId, String inheritPath) {
        Integer version = Database.query("SELECT fversion FROM t_meta_formdesign WHERE fid = ?", new Object[] {id},
            rs -> rs.next() ? Integer.valueOf(rs.getInt(1)) : null);
        Database.execute("DELETE FROM t_meta_formdesign WHERE fid = ?", new Object[] {id});
        Database.execute("INSERT INTO t_meta_formdesign (fid, fmasterid, fparentid, fnumber, fversion, ftype,"
                + " finheritpath, fmodifydate) VALUES (?, ?, ?, ?, ?, '0', ?, ?)",
            new Object[] {id, id, blankToSpace(parentId), number, version == null ? 1 : version + 1,
                blankToSpace(inheritPath), new Timestamp(System.currentTimeMillis())});
    }

    /**
     * Deletes a design saved at run time: its metadata, its entity types, and its rows (and those of
     * its extensions) in t_meta_formdesign. A design that a metadata file describes stays.
     */
    public static void delete(String id) {
        String number = MetadataFiles.numberOf(id);
        MetadataFiles.unregister(number);
        EntityMetadataCache.removeDataEntityTypeLocalCache(number);
        Database.execute("DELETE FROM t_meta_formdesign WHERE fid = ? OR fmasterid = ?", new Object[] {id, id});
    }

    // ------------------------------------------------------------------ helpers

    private static String blankToSpace(String value) {
        return value == null || value.isEmpty() ? " " : value;
    }

    private static boolean isBasedata(JSONObject metadata) {
        return "basedata".equals(metadata.getString("kind"));
    }

    private static String text(LocaleString name, String lang) {
        if (name == null) {
            return null;
        }
        String value = lang == null ? null : name.get(lang);
        return value != null ? value : name.getLocaleValue();
    }

    private static Map<String, String> localeMap(LocaleString name) {
        return name == null ? null : new LinkedHashMap<>(name);
    }

    private static LocaleString locale(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            LocaleString locale = new LocaleString();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    locale.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            return locale;
        }
        return new LocaleString(String.valueOf(value));
    }

    private static String string(Object value, Object fallback) {
        Object chosen = value != null ? value : fallback;
        return chosen == null ? null : String.valueOf(chosen);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> child(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        if (value instanceof Map) {
            return map(value);
        }
        Map<String, Object> child = new LinkedHashMap<>();
        parent.put(key, child);
        return child;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> parent, String key) {
        Object value = parent.get(key);
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        parent.put(key, list);
        return list;
    }

    private static int indexOf(List<Map<String, Object>> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id != null && id.equals(items.get(i).get("Id"))) {
                return i;
            }
        }
        return -1;
    }

    /** A deep, mutable copy of the designer's content (maps and lists). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> content) {
        return (Map<String, Object>) copyValue(content);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }
}
