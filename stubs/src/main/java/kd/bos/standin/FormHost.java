/*
 * Part of the stand-in platform (not a platform class): opens forms from their metadata files,
 * creates their plug-ins and calls their events in the platform's order, and keeps what the user
 * is shown (notifications, messages, confirmations, forms opened) for the shell to print.
 */
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormHost {

    /** Where a control type named in the metadata is looked for. */
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.chart.", "kd.bos.ext.form.control.", "kd.bos.filter.", ""};

    private static final AtomicLong PAGES = new AtomicLong();
    private static final List<String> NOTICES = new ArrayList<>();
    private static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();
    private static final List<AbstractFormView> OPEN = new ArrayList<>();
    private static final AtomicLong REQUESTS = new AtomicLong();

    private FormHost() {
    }

    /** A new page id for a form. */
    public static String newPageId(String formId) {
        return formId + "-" + PAGES.incrementAndGet();
    }

    /** A new request begins (each shell command): forms it reaches make their plug-ins anew. */
    public static void newRequest() {
        REQUESTS.incrementAndGet();
    }

    /** The number of the current request. */
    public static long request() {
        return REQUESTS.get();
    }

    /**
     * The plug-in of the current request of the class of one a callback names: the platform names the
     * plug-in of a close or confirm callback by its class and tells the instance made for that request.
     */
    public static AbstractFormPlugin current(AbstractFormPlugin named) {
        if (named.getView() instanceof AbstractFormView) {
            for (AbstractFormPlugin plugin : ((AbstractFormView) named.getView()).getPlugins()) {
                if (plugin.getClass() == named.getClass()) {
                    return plugin;
                }
            }
        }
        return named;
    }

    /** Records something the user is shown. */
    public static synchronized void notice(String kind, String text) {
        NOTICES.add("[" + kind + "] " + text);
    }

    /** What the user was shown since the last call. */
    public static synchronized List<String> drainNotices() {
        List<String> notices = new ArrayList<>(NOTICES);
        NOTICES.clear();
        return notices;
    }

    /** Asks the user to confirm; the answer goes to the callback's plug-in. */
    public static synchronized void confirm(AbstractFormView view, String message, MessageBoxOptions options,
        ConfirmCallBackListener callBack) {
        notice("confirm", message + (callBack == null ? "" : " (answer with: confirm yes|no)"));
        if (callBack != null) {
            CONFIRMS.push(new Object[] {view, callBack, options});
        }
    }

    /** Answers the newest open confirmation; false when there is none. */
    public static boolean answer(boolean yes) {
        Object[] pending;
        synchronized (FormHost.class) {
            pending = CONFIRMS.poll();
        }
        if (pending == null) {
            return false;
        }
        AbstractFormView view = (AbstractFormView) pending[0];
        ConfirmCallBackListener callBack = (ConfirmCallBackListener) pending[1];
        MessageBoxOptions options = (MessageBoxOptions) pending[2];
        // OK of an OK/Cancel box answers Yes, as the project's callers read it; a plain message box answers OK
        int result = yes ? (options == MessageBoxOptions.OK ? 1 : 6)
            : (options == MessageBoxOptions.OKCancel ? 2 : 7);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, callBack.getCallBackId(), result);
        if (callBack.plugin() instanceof AbstractFormPlugin) {
            current((AbstractFormPlugin) callBack.plugin()).confirmCallBack(event);
        } else {
            view.fire(plugin -> plugin.confirmCallBack(event));
        }
        return true;
    }

    /** The forms open now, oldest first. */
    public static synchronized List<AbstractFormView> openViews() {
        return new ArrayList<>(OPEN);
    }

    /** The view opened last and still open (the shell's current form), or null. */
    public static synchronized AbstractFormView current() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** Makes an open view the current one. */
    public static synchronized void focus(AbstractFormView view) {
        OPEN.remove(view);
        OPEN.add(view);
    }

    /** The host forgets a closed view. */
    public static synchronized void closed(AbstractFormView view) {
        OPEN.remove(view);
        notice("closed", view.getFormId());
    }

    /** Closes every form and forgets pending confirmations (a new session). */
    public static void reset() {
        for (AbstractFormView view : openViews()) {
            view.close();
        }
        synchronized (FormHost.class) {
            CONFIRMS.clear();
            NOTICES.clear();
            OPEN.clear();
        }
    }

    /**
     * Opens a form: a list for a ListShowParameter, else the form's entity with the object of the
     * BillShowParameter's id, or new data. Plug-ins are told preOpenForm (which may cancel),
     * initialize, registerListener, loadData/afterLoadData or createNewData/afterCreateNewData,
     * beforeBindData and afterBindData (not when a plug-in closed the form before it was bound). A page
     * that is open already is brought to the front instead.
     */
    public static AbstractFormView open(FormShowParameter parameter, AbstractFormView parent) {
        String formId = parameter.getFormId();
        AbstractFormView shown = (AbstractFormView) SessionManager.getCurrent().getView(parameter.getPageId());
        if (shown != null && !shown.isClosed()) {
            // the page is open already: its tab comes to the front
            focus(shown);
            notice("shown", formId + " \"" + shown.getFormShowParameter().getCaption() + "\" (open already)");
            return shown;
        }
        JSONObject metadata = MetadataFiles.exists(formId) ? MetadataFiles.read(formId) : new JSONObject();
        List<String> pluginNames = names(metadata.getJSONArray("plugins"));
        AbstractFormView view;
        MainEntityType type;
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            String entity = ((ListShowParameter) parameter).getBillFormId();
            type = EntityMetadataCache.getDataEntityType(ListView.entityOf(entity));
            if (!formId.equals(entity) && MetadataFiles.exists(entity)) {
                pluginNames.addAll(names(listPlugins(entity)));
                metadata = withLayoutParts(metadata, MetadataFiles.read(entity));
            } else if (formId.equals(entity)) {
                pluginNames = names(metadata.getJSONArray("listPlugins"));
            }
            view = new ListView((ListShowParameter) parameter, metadata);
        } else {
            String entity = metadata.getString("entity") != null ? metadata.getString("entity") : formId;
            type = MetadataFiles.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : new MainEntityType(formId);
            view = new FormView(parameter, metadata);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getMainView().getPageId());
            view.setParent(parent);
        }
        if (parameter.getCaption() == null) {
            parameter.setCaption(type.getDisplayName().getLocaleValue());
        }
        // custom parameters reach the new page serialized, as on the platform: an array as its JSON form
        if (parameter.getCustomParams().values().stream().anyMatch(value -> value instanceof Object[])) {
            Map<String, Object> params = new HashMap<>(parameter.getCustomParams());
            params.replaceAll((key, value) -> value instanceof Object[] ? JSON.toJSON(value) : value);
            parameter.setCustomParams(params);
        }
        BillModel model = new BillModel(type);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        boolean load = pk != null && !"0".equals(String.valueOf(pk)) && !(view instanceof ListView);
        // new data with an object's id is a copy of it (a list's copy), told neither load nor create events
        boolean copy = load && parameter.getStatus() == kd.bos.bill.OperationStatus.ADDNEW
            && Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        if (load && !copy && parameter.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
            // an existing object opened without a status (InitPlanEditPlugin's showPlanEdit) is edited
            parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        }
        if (load) {
            DynamicObject stored = DataStore.get(type.getName(), pk);
            if (stored == null) {
                notice("error", "No data of " + type.getName() + " with id " + pk);
                return null;
            }
            model.setDataEntity(copy ? newCopy(stored) : stored);
        }
        view.setModel(model);
        for (String name : pluginNames) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(name);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        SessionManager.getCurrent().addView(parameter.getPageId(), view);
        // the platform raises it with the show parameter as its source
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        view.fire(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            SessionManager.getCurrent().removeView(parameter.getPageId());
            notice("not opened", formId);
            return null;
        }
        synchronized (FormHost.class) {
            OPEN.add(view);
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(plugin -> plugin.registerListener(view.event()));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        } else if (copy) {
            model.setDataChanged(true);
        } else if (load) {
            view.fire(plugin -> plugin.loadData(new LoadDataEventArgs(view)));
            view.fire(plugin -> plugin.afterLoadData(view.event()));
        } else {
            BizDataEventArgs newData = new BizDataEventArgs(view);
            view.fire(plugin -> plugin.createNewData(newData));
            if (newData.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) newData.getDataEntity());
            }
            view.fire(plugin -> plugin.afterCreateNewData(view.event()));
        }
        view.fire(plugin -> plugin.beforeBindData(view.event()));
        if (view.isClosed()) {
            // a plug-in closed the form while it opened (no permission, say): it is not bound nor shown
            return null;
        }
        view.bindControls();
        view.fire(plugin -> plugin.afterBindData(view.event()));
        notice("opened", formId + " \"" + parameter.getCaption() + "\" (" + parameter.getOpenStyle().getShowType() + ")");
        return view;
    }

    /**
     * A list form's metadata with the operations and toolbar items of its bill form when that is a layout
     * of another entity ("entity"), as the list of a layout offers the layout's; the list form's own win.
     */
    private static JSONObject withLayoutParts(JSONObject list, JSONObject bill) {
        if (bill.getString("entity") == null) {
            return list;
        }
        JSONObject merged = new JSONObject();
        merged.putAll(list);
        for (String part : new String[] {"operations", "items"}) {
            JSONObject parts = new JSONObject();
            parts.putAll(bill.getJSONObject(part) == null ? new JSONObject() : bill.getJSONObject(part));
            parts.putAll(list.getJSONObject(part) == null ? new JSONObject() : list.getJSONObject(part));
            merged.put(part, parts);
        }
        return merged;
    }

    /**
     * The list plug-ins of an entity: its own, else those of the design it inherits ("parentId"), as a
     * design made from a template (a middle table) inherits the template's.
     */
    private static JSONArray listPlugins(String entity) {
        JSONObject metadata = MetadataFiles.read(entity);
        String parent = metadata.getString("parentId");
        if (metadata.containsKey("listPlugins") || parent == null || parent.isEmpty()) {
            return metadata.getJSONArray("listPlugins");
        }
        String number = MetadataFiles.numberOf(parent);
        return number.equals(entity) || !MetadataFiles.exists(number) ? null : listPlugins(number);
    }

    /** The values of a stored object as new data: no id, its entry rows new rows. */
    private static DynamicObject newCopy(DynamicObject stored) {
        stored.set("id", 0L);
        stored.getDataEntityState().setFromDatabase(false);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : stored.getDataEntityType().getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : stored.getDynamicObjectCollection(property.getName())) {
                    row.set("id", 0L);
                }
            }
        }
        return stored;
    }

    private static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    /** The control the metadata names for a key ("controls": {key: type}), else the model field's editor. */
    public static Control createControl(AbstractFormView view, String key) {
        JSONObject controls = view.getMetadata().getJSONObject("controls");
        String type = controls == null ? null : controls.getString(key);
        if (type == null) {
            Control field = view.fieldControl(key);
            return field != null || key == null ? field : inLayout(view.getRootControl(), key);
        }
        return instantiate(type, key);
    }

    /** The control of a key that only the metadata's "layout" places (a tab, say), or null. */
    private static Control inLayout(Control control, String key) {
        if (key.equals(control.getKey())) {
            return control;
        }
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                Control found = inLayout(item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Control instantiate(String type, String key) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | NoClassDefFoundError e) {
                // try the next package
            }
        }
        throw new IllegalStateException("Unknown control type " + type + " of " + key);
    }

    /**
     * The root of a form with the controls of its metadata's "layout" ([{"key", "type", "items": [...]}],
     * in order; "type" as in "controls", a Container when none is given). A control of the key that
     * the view already handed out (getControl) is placed itself.
     */
    public static FormRoot layout(AbstractFormView view) {
        FormRoot root = new FormRoot();
        root.setKey(view.getFormId());
        root.setView(view);
        addLayout(view, root, view.getMetadata().getJSONArray("layout"));
        return root;
    }

    private static void addLayout(AbstractFormView view, Container parent, JSONArray elements) {
        for (int i = 0; elements != null && i < elements.size(); i++) {
            JSONObject element = elements.getJSONObject(i);
            String key = element.getString("key");
            Control control = instantiate(element.getString("type") == null ? "Container" : element.getString("type"), key);
            Control made = view.controls().get(key);
            if (made != null && control.getClass().isInstance(made)) {
                // the control the form already handed out for this key is the one placed here
                control = made;
            }
            control.setKey(key);
            control.setView(view);
            parent.getItems().add(control);
            if (control instanceof Container) {
                addLayout(view, (Container) control, element.getJSONArray("items"));
            }
        }
    }
}
