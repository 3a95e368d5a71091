/*
 * Stand-in for the platform class kd.bos.form.AbstractFormView, written from this project's callers.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.FormHost;
import kd.bos.standin.DataStore;

/**
 * An open form on the stand-in: the model, the plug-ins (told of events in the platform's order by
 * {@link FormHost}), the controls the form metadata names, visibility and enablement, the page cache,
 * and what the user is shown (recorded with the host, which the shell prints).
 */
public abstract class AbstractFormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final JSONObject metadata;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Set<String> lockedCells = new TreeSet<>();
    private final List<String> clientActions = new ArrayList<>();
    private final Map<String, AbstractGrid.GridState> gridStates = new HashMap<>();
    private final Map<String, Object> gridData = new LinkedHashMap<>();
    private AbstractFormView parent;
    private FormRoot root;
    private Object returnData;
    private boolean closed;
    /** The request the plug-ins were made for. */
    private long request = FormHost.request();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void addAction(String action, Object params) {
            clientActions.add(action + " " + params);
            if ("showMessage".equals(action) && params instanceof Map) {
                // a message box; one with a callback id is answered like a confirmation (OK)
                Map<?, ?> box = (Map<?, ?>) params;
                StringBuilder text = new StringBuilder(box.get("msg") == null ? "" : box.get("msg").toString());
                Object detail = box.get("detail");
                if (detail != null && !detail.toString().isEmpty()) {
                    text.append(text.length() == 0 ? "" : " | ").append(detail);
                }
                if (box.get("id") == null) {
                    FormHost.notice("message", text.toString());
                } else {
                    FormHost.confirm(AbstractFormView.this, text.toString(), MessageBoxOptions.OK,
                        new ConfirmCallBackListener(box.get("id").toString(), null));
                }
            }
        }

        @Override
        public void setEntryProperty(String key, String property, Object value) {
            clientActions.add(key + "." + property);
            if ("data".equals(property)) {
                gridData.put(key, value);
            }
        }

        @Override
        public AbstractGrid.GridState getEntryState(String key) {
            Control control = getControl(key);
            return control instanceof AbstractGrid ? ((AbstractGrid) control).getEntryState() : new AbstractGrid.GridState();
        }
    };

    protected AbstractFormView(FormShowParameter parameter, JSONObject metadata) {
        this.parameter = parameter;
        this.metadata = metadata;
    }

    /** The model the host built for this view. */
    public void setModel(AbstractFormDataModel model) {
        this.model = model;
        model.setChangeListener(args -> fire(plugin -> plugin.propertyChanged(args)));
    }

    public void setParent(AbstractFormView parent) {
        this.parent = parent;
    }

    /** The plug-ins of the current request (made anew when a new request first reaches the form). */
    public List<AbstractFormPlugin> getPlugins() {
        renewPlugins();
        return plugins;
    }

    /**
     * The platform creates a form's plug-ins for each request: when a new request first reaches this
     * form, its plug-ins are new instances of the same classes, initialized and registering their
     * listeners again (the controls forget those of the plug-ins before). The model, the page cache
     * and the controls' state stay with the view.
     */
    private void renewPlugins() {
        if (request == FormHost.request()) {
            return;
        }
        request = FormHost.request();
        for (Control control : controls.values()) {
            control.clearListeners();
        }
        List<AbstractFormPlugin> earlier = new ArrayList<>(plugins);
        plugins.clear();
        for (AbstractFormPlugin old : earlier) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) kd.bos.dataentity.TypesContainer.createInstance(old.getClass().getName());
            plugin.setView(this);
            plugins.add(plugin);
        }
        fire(AbstractFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(event()));
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /** Tells every plug-in of an event, in the order the metadata lists them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            event.accept(plugin);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return model == null ? getFormId() : model.getDataEntityType().getName();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        return null;
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** The page state of the grid of a key (selection, paging), made on first use. */
    public AbstractGrid.GridState gridState(String key) {
        return gridStates.computeIfAbsent(key, k -> new AbstractGrid.GridState());
    }

    /** The rows each grid last sent to the client ("data": rows, rowcount, pageindex), by key (for the shell). */
    public Map<String, Object> gridData() {
        return gridData;
    }

    /** The controls made so far, by key (stand-in accessor for the shell). */
    public Map<String, Control> controls() {
        return controls;
    }

    /**
     * The control of a key: of the type the form metadata gives ("controls": {key: type}), else an
     * editor for a field or a grid for an entry of the model; a plug-in may hand in its own
     * (onGetControl), which the view does not keep: the platform asks the plug-in anew at each
     * request. Null when the form has no such control.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        renewPlugins();
        Control control = controls.get(key);
        if (control == null) {
            control = FormHost.createControl(this, key);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            fire(plugin -> plugin.onGetControl(args));
            boolean supplied = args.getControl() != control;
            control = args.getControl();
            if (control == null) {
                return null;
            }
            control.setKey(control.getKey() == null ? key : control.getKey());
            control.setView(this);
            if (!supplied) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The editor a model field gets when the metadata names no control for it. */
    public Control fieldControl(String key) {
        if (model == null) {
            return null;
        }
        IDataEntityProperty property = model.getProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        return property == null ? null : new FieldEdit();
    }

    /**
     * The form's root control, with the controls the metadata's "layout" places in it (built once,
     * so a plug-in may rearrange it before the data is bound).
     */
    @Override
    public Control getRootControl() {
        if (root == null) {
            root = FormHost.layout(this);
        }
        return root;
    }

    /** Binds the controls of the layout, depth first (FormHost does so between beforeBindData and afterBindData). */
    public void bindControls() {
        bind(getRootControl());
    }

    private void bind(Control control) {
        control.bindData(new BindingContext(model.getDataEntityType(), model.getDataEntity(), 0));
        if (control instanceof Container) {
            for (Control item : new ArrayList<>(((Container) control).getItems())) {
                bind(item);
            }
        }
    }

    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        FormHost.open(showParameter, this);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView() {
    }

    /** Shows a control's data again: the control of the key binds its data anew (a grid its rows). */
    @Override
    public void updateView(String key) {
        Control control = model == null ? null : getControl(key);
        if (control != null) {
            control.bindData(new BindingContext(model.getDataEntityType(), model.getDataEntity(), 0));
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlMetadata) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(value)) {
                lockedCells.remove(key + "[" + row + "]");
            } else {
                lockedCells.add(key + "[" + row + "]");
            }
        }
    }

    /** Whether a control is visible (true unless a plug-in hid it). */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Whether a control (or a cell, row >= 0) is enabled. */
    public boolean isEnabled(String key, int row) {
        return !Boolean.FALSE.equals(enabled.get(key)) && (row < 0 || !lockedCells.contains(key + "[" + row + "]"));
    }

    /** Keys whose visibility or enablement a plug-in set, with the state. */
    public Map<String, String> controlStates() {
        Map<String, String> states = new LinkedHashMap<>();
        visible.forEach((key, value) -> states.put(key, value ? "visible" : "hidden"));
        enabled.forEach((key, value) -> states.merge(key, value ? "enabled" : "disabled", (a, b) -> a + ", " + b));
        if (!lockedCells.isEmpty()) {
            states.put("locked cells", lockedCells.toString());
        }
        return states;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the view: plug-ins may cancel (beforeClosed); then the plug-in named by the close
     * callback of the show parameter is told, with the data this view returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().removeView(getPageId());
        MutexHelper.releaseAll(getPageId());
        FormHost.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.plugin() instanceof AbstractFormPlugin) {
            AbstractFormPlugin target = FormHost.current((AbstractFormPlugin) callBack.plugin());
            target.closedCallBack(new ClosedCallBackEvent(target.getView(), callBack.getActionId(), returnData));
        }
    }

    @Override
    public void download(String url) {
        // the platform's export of an import template hands over a workbook; the stand-in makes it as a file
        String file = kd.bos.standin.TemplateExport.export(url);
        FormHost.notice("download", url + (file == null ? "" : " -> " + file));
    }

    @Override
    public void openUrl(String url) {
        FormHost.notice("open url", url);
    }

    @Override
    public void showMessage(String message) {
        FormHost.notice("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        boolean noMessage = message == null || message.isEmpty();
        FormHost.notice("message", (noMessage ? "" : message)
            + (detail == null || detail.isEmpty() ? "" : (noMessage ? "" : " | ") + detail));
    }

    @Override
    public void showErrMessage(String message, String title) {
        FormHost.notice("error message", title + ": " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        FormHost.notice("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        FormHost.notice("success", message);
    }

    @Override
    public void showTipNotification(String message) {
        FormHost.notice("tip", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, ConfirmTypes.Default, callBack);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, types, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener callBack) {
        FormHost.confirm(this, message + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener callBack, Map<Integer, String> buttonCaptions) {
        showConfirm(message, detail, options, types, callBack);
    }

    /**
     * Runs an operation the form metadata names ("operations": {key: {"type", "name", "entry"}};
     * an operation not named there does nothing itself): plug-ins' beforeDoOperation (which may
     * cancel: the result is then unsuccessful), the operation, then afterDoOperation with its result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject operations = metadata.getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operateKey);
        String type = operation == null || operation.getString("type") == null ? "donothing" : operation.getString("type");
        LocaleString name = new LocaleString(operation == null ? operateKey : operation.getString("name"));
        FormOperate operate = "save".equals(type) ? new Save(operateKey, name, this)
            : "donothing".equals(type) ? new Donothing(operateKey, name, this) : new DefaultEntityOperate(operateKey, name, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            // a cancelled operation did not succeed (InitPlanEditPlugin reads isSuccess() of the result)
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(type, operate, operation);
        fire(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (!result.isShowMessage()) {
            return result;
        }
        if (!result.isSuccess() && result.getMessage() != null) {
            FormHost.notice("operation failed", result.getMessage());
        } else if (result.isSuccess() && ("save".equals(type) || "delete".equals(type))) {
            FormHost.notice("success", name.getLocaleValue() + " succeeded");
        }
        return result;
    }

    /** Does what an operation type does on this view. */
    protected OperationResult execute(String type, FormOperate operate, JSONObject operation) {
        OperationResult result;
        switch (type) {
            case "save":
            case "submit":
            case "delete":
                result = OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                    targets(type), operate.getOption());
                if (result.isSuccess() && "save".equals(type)) {
                    parameter.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                return result;
            case "refresh":
                refresh();
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            case "returndata":
                // the platform's "return data" operation: the form's data goes back to the parent, the form closes
                returnDataToParent(model.getDataEntity());
                close();
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(operation.getString("entry"));
                return new OperationResult();
            case "deleteentry":
                String entry = operation.getString("entry");
                EntryGrid grid = getControl(entry);
                int[] rows = grid == null ? new int[0] : grid.getSelectRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                if (grid != null) {
                    grid.selectRows(new int[0]);
                }
                return new OperationResult();
            case "moveentryup":
            case "moveentrydown":
                moveEntryRows(operation.getString("entry"), "moveentryup".equals(type));
                return new OperationResult();
            case "copy":
                // the object (of a list: each chosen row) opens as new data copied from it
                for (DynamicObject source : targets(type)) {
                    kd.bos.base.BaseShowParameter copy = new kd.bos.base.BaseShowParameter();
                    copy.setFormId(getEntityId());
                    copy.setPkId(source.getPkValue());
                    copy.setStatus(OperationStatus.ADDNEW);
                    copy.setCustomParam("iscopy", Boolean.TRUE);
                    copy.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showForm(copy);
                }
                return new OperationResult();
            default:
                if (operation != null && (operation.containsKey("opPlugins") || operation.containsKey("validators"))) {
                    return OperationServiceHelper.executeOperate(operate.getOperateKey(), getEntityId(),
                        targets(type), operate.getOption());
                }
                return new OperationResult();
        }
    }

    /** Moves the chosen rows of an entry one place up or down (a row already at the end stays). */
    private void moveEntryRows(String entry, boolean up) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid == null ? new int[0] : grid.getSelectRows().clone();
        java.util.List<DynamicObject> data = model.getEntryEntity(entry);
        java.util.Arrays.sort(rows);
        for (int i = up ? 0 : rows.length - 1; up ? i < rows.length : i >= 0; i += up ? 1 : -1) {
            int target = rows[i] + (up ? -1 : 1);
            if (target >= 0 && target < data.size() && java.util.Arrays.binarySearch(rows, target) < 0) {
                java.util.Collections.swap(data, rows[i], target);
                rows[i] = target;
            }
        }
        for (int i = 0; i < data.size(); i++) {
            data.get(i).set("seq", i + 1);
        }
        if (grid != null) {
            grid.selectRows(rows);
        }
        updateView(entry);
    }

    /** The objects an entity operation runs on: the form's own data. */
    protected DynamicObject[] targets(String type) {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** Reloads the data from the store (a new object stays as it is). */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : DataStore.get(getEntityId(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
        }
    }

    @Override
    public String toString() {
        return getFormId() + " [" + getPageId() + "]";
    }

    /** An event whose source is this view. */
    public EventObject event() {
        return new EventObject(this);
    }
}
