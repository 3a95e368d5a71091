/*
 * Part of the stand-in platform (not a platform class): the shell's form commands (open, set, click,
 * do, select, link, confirm, close, focus, import, show), acting on the current form as a user would.
 */
package kd.bos.standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class FormCommands {

    /** Lookup lists opened for a reference field: page id -> {view, field, row}. */
    private static final Map<String, Object[]> F7_TARGETS = new HashMap<>();

    private FormCommands() {
    }

    /** Runs a form command; false when the command is not one of them. */
    public static boolean dispatch(String command, List<String> args, PrintStream out) {
        switch (command) {
            case "open":
                open(args);
                return true;
            case "set":
                set(view(), args.get(0), args.size() > 1 ? args.get(1) : "", args.size() > 2 ? Integer.parseInt(args.get(2)) : -1);
                return true;
            case "click":
                click(view(), args.get(0), args.size() > 1 ? String.join(" ", args.subList(1, args.size())) : null);
                return true;
            case "do":
                doOperation(view(), args.get(0));
                return true;
            case "select":
                select(view(), args);
                return true;
            case "link":
                link(view(), args.get(0), args.size() > 1 ? Integer.parseInt(args.get(1)) : 0);
                return true;
            case "confirm":
                if (!FormHost.answer("yes".equalsIgnoreCase(args.get(0)) || "ok".equalsIgnoreCase(args.get(0)))) {
                    FormHost.notice("error", "no confirmation is open");
                }
                return true;
            case "close":
                close(view());
                return true;
            case "focus":
                focus(args.get(0));
                return true;
            case "import":
                importFile(view(), args.get(0), args.size() > 1 ? args.get(1) : null);
                return true;
            default:
                return false;
        }
    }

    /**
     * import &lt;xlsx file&gt; [entry]: on an import page (a form opened with the custom parameter
     * "BillFormId", and "ImportPlugin" naming its BatchImportPlugin), the file is uploaded (the page's
     * upload buttons hear of it) and imported as objects of that entity; on any other form, its rows
     * go into the form's entries (EntryImport). The outcome is shown as notices.
     */
    private static void importFile(AbstractFormView view, String file, String entry) {
        kd.bos.entity.plugin.ImportLogger logger;
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(file))) {
            String billFormId = view.getFormShowParameter().getCustomParam("BillFormId");
            if (billFormId == null) {
                if (!importOperationAllowed(view)) {
                    return;
                }
                logger = EntryImport.importFile(view, entry, in);
            } else {
                String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(java.nio.file.Paths.get(file).getFileName().toString(), in, 3600);
                uploaded(view, url);
                String pluginName = view.getFormShowParameter().getCustomParam("ImportPlugin");
                kd.bos.form.plugin.impt.BatchImportPlugin plugin = pluginName == null
                    ? new kd.bos.form.plugin.impt.BatchImportPlugin()
                    : (kd.bos.form.plugin.impt.BatchImportPlugin) kd.bos.dataentity.TypesContainer.createInstance(pluginName);
                plugin.setView(view);
                java.util.Set<String> urls = new java.util.LinkedHashSet<>();
                urls.add(url);
                plugin = plugin.setContext(kd.bos.context.RequestContext.get(),
                    new kd.bos.form.plugin.impt.ImportContext(billFormId, urls), new ArrayList<>());
                logger = plugin.importFiles();
            }
        } catch (java.io.IOException e) {
            FormHost.notice("error", "cannot read " + file + ": " + e.getMessage());
            return;
        }
        logger.getErrors().forEach((row, messages) ->
            FormHost.notice("import error", (row == 0 ? "file" : "row " + row) + ": " + String.join("; ", messages)));
        FormHost.notice(logger.getErrors().isEmpty() ? "success" : "import",
            logger.getTotal() + " rows read, " + (logger.getTotal() - logger.getFailed()) + " imported");
    }

    /** The file went up through the page's upload buttons (form metadata "controls"): their listeners hear of it. */
    private static void uploaded(AbstractFormView view, String url) {
        JSONObject controls = view.getMetadata().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : new ArrayList<>(controls.keySet())) {
            Control control = view.getControl(key);
            if (control instanceof Button) {
                UploadEvent event = new UploadEvent(control, new Object[] {url});
                new ArrayList<>(((Button) control).uploadListeners()).forEach(listener -> listener.upload(event));
            }
        }
    }

    /**
     * An entry import starts with the form's import operation (an operation of type "importentry" in
     * the form metadata), whose plug-ins may refuse it; false when one did.
     */
    private static boolean importOperationAllowed(AbstractFormView view) {
        JSONObject operations = view.getMetadata().getJSONObject("operations");
        for (String key : operations == null ? new ArrayList<String>() : new ArrayList<>(operations.keySet())) {
            if ("importentry".equals(operations.getJSONObject(key).getString("type")) && !view.invokeOperation(key).isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /** Prints and forgets what the user was shown. */
    public static void printNotices(PrintStream out) {
        for (String notice : FormHost.drainNotices()) {
            out.println("  " + notice);
        }
    }

    private static AbstractFormView view() {
        AbstractFormView view = FormHost.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    /**
     * open <formId> [pk-or-number] [param=value ...]; parentPageId=<formId or page id> opens it from that
     * open form, as a plug-in's showForm does.
     */
    private static void open(List<String> args) {
        String formId = args.get(0);
        JSONObject metadata = MetadataFiles.read(formId);
        List<String> rest = new ArrayList<>(args.subList(1, args.size()));
        String pk = !rest.isEmpty() && !rest.get(0).contains("=") ? rest.remove(0) : null;
        FormShowParameter parameter;
        if ("list".equals(metadata.getString("kind"))) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(metadata.getString("entity") != null ? metadata.getString("entity") : formId);
            parameter = list;
        } else if (pk != null) {
            BaseShowParameter bill = new BaseShowParameter();
            String entity = metadata.getString("entity") != null ? metadata.getString("entity") : formId;
            bill.setPkId(Shell.reference(entity, pk).getPkValue());
            bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
            parameter = bill;
        } else if ("bill".equals(metadata.getString("kind")) || "basedata".equals(metadata.getString("kind"))) {
            // new data of an entity's own form, as its list's "new" opens it
            parameter = "basedata".equals(metadata.getString("kind")) ? new BaseShowParameter()
                : new kd.bos.bill.BillShowParameter();
            parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        AbstractFormView parent = null;
        for (String assignment : rest) {
            int eq = assignment.indexOf('=');
            String text = assignment.substring(eq + 1);
            if ("parentPageId".equals(assignment.substring(0, eq))) {
                parent = openView(text);
                continue;
            }
            Object value = text.matches("-?\\d+") ? (Object) Long.valueOf(text)
                : "true".equals(text) || "false".equals(text) ? (Object) Boolean.valueOf(text) : text;
            parameter.setCustomParam(assignment.substring(0, eq), value);
        }
        FormHost.open(parameter, parent);
    }

    /** The open form of that page id, else the newest open form of that form id. */
    private static AbstractFormView openView(String formOrPage) {
        List<AbstractFormView> open = FormHost.openViews();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (open.get(i).getPageId().equals(formOrPage) || open.get(i).getFormId().equals(formOrPage)) {
                return open.get(i);
            }
        }
        throw new IllegalArgumentException("no open form " + formOrPage);
    }

    /** set <field> <value> [row]: a user typing or choosing a value. */
    static void set(AbstractFormView view, String field, String text, int row) {
        IDataEntityProperty property = view.getModel().getProperty(field);
        if (property == null) {
            Control control = view.getControl(field);
            if (control instanceof Search) {
                SearchEnterEvent event = new SearchEnterEvent(control, text);
                for (SearchEnterListener listener : new ArrayList<>(((Search) control).enterListeners())) {
                    listener.search(event);
                }
                return;
            }
            if (control instanceof FilterContainer) {
                ((FilterContainer) control).search(text);
                return;
            }
            if (control instanceof kd.bos.form.control.AttachmentPanel) {
                upload((kd.bos.form.control.AttachmentPanel) control, text);
                return;
            }
            throw new IllegalArgumentException("the form has no field " + field);
        }
        if (!view.isVisible(field) || !view.isEnabled(field, row)) {
            FormHost.notice("error", "field " + field + " is " + (view.isVisible(field) ? "locked" : "hidden"));
            return;
        }
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(field);
        if (entry != null && row >= 0) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        }
        Object value;
        if (property instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String number : text.split(",")) {
                if (!number.isEmpty()) {
                    ids.add(Shell.reference(((MulBasedataProp) property).getBaseEntityId(), number.trim()).getPkValue());
                }
            }
            value = ids.toArray();
        } else {
            value = Shell.convert(property, text, owner(view, entry, row));
        }
        view.getModel().setValue(field, value, row);
    }

    /** A file uploaded to an upload panel: kept as a temporary file, the panel gets its name and URL. */
    private static void upload(kd.bos.form.control.AttachmentPanel panel, String file) {
        java.nio.file.Path path = java.nio.file.Paths.get(file);
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(path)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("name", path.getFileName().toString());
            attachment.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(path.getFileName().toString(), in, 3600));
            panel.getAttachmentData().add(attachment);
        } catch (java.io.IOException e) {
            FormHost.notice("error", "cannot read " + file + ": " + e.getMessage());
        }
    }

    /** The parent id of a tree node (a root's as the plug-in built it), or null when it is not in the tree. */
    private static String parentOf(List<kd.bos.entity.tree.TreeNode> nodes, String id, String parentId) {
        for (kd.bos.entity.tree.TreeNode node : nodes == null ? new ArrayList<kd.bos.entity.tree.TreeNode>() : nodes) {
            if (node.getId().equals(id)) {
                return parentId == null ? node.getParentid() : parentId;
            }
            String found = parentOf(node.getChildren(), id, node.getId());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The id of the first tree node with that text, or the fallback. */
    private static String nodeIdOf(List<kd.bos.entity.tree.TreeNode> nodes, String text, String fallback) {
        for (kd.bos.entity.tree.TreeNode node : nodes == null ? new ArrayList<kd.bos.entity.tree.TreeNode>() : nodes) {
            String found = node.getText() != null && node.getText().equals(text) ? node.getId()
                : nodeIdOf(node.getChildren(), text, null);
            if (found != null) {
                return found;
            }
        }
        return fallback;
    }

    /**
     * click <key> [arg]: a toolbar item, button, reference field (opens its list), tree node, page of a
     * tree entry grid, progress bar, or an event of a custom control (arg: event name and its args).
     */
    static void click(AbstractFormView view, String key, String arg) {
        JSONObject items = view.getMetadata().getJSONObject("items");
        if (items != null && items.containsKey(key)) {
            clickItem(view, key, items.getJSONObject(key));
            return;
        }
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("the form has no control " + key);
        }
        if (!view.isVisible(key) || !view.isEnabled(key, -1)) {
            FormHost.notice("error", key + " is " + (view.isVisible(key) ? "disabled" : "hidden"));
            return;
        }
        if (control instanceof BasedataEdit) {
            f7(view, (BasedataEdit) control, arg == null ? -1 : Integer.parseInt(arg));
        } else if (control instanceof TreeView) {
            TreeView tree = (TreeView) control;
            // a node by its id, or else by its text
            arg = parentOf(tree.nodes(), arg, null) != null ? arg : nodeIdOf(tree.nodes(), arg, arg);
            tree.getTreeState().setFocusNodeId(arg);
            TreeNodeEvent event = new TreeNodeEvent(tree, parentOf(tree.nodes(), arg, null), arg);
            for (TreeNodeClickListener listener : new ArrayList<>(tree.clickListenerList())) {
                listener.treeNodeClick(event);
            }
        } else if (control instanceof TreeEntryGrid && arg != null) {
            ((TreeEntryGrid) control).setPageIndex(Integer.parseInt(arg));
        } else if ((control instanceof CustomControl || control instanceof kd.bos.ext.form.control.CustomControl) && arg != null) {
            // the client component raises an event: click <key> <event name> [event args]
            int blank = arg.indexOf(' ');
            CustomEventArgs event = new CustomEventArgs(control, key, blank < 0 ? arg : arg.substring(0, blank),
                blank < 0 ? null : arg.substring(blank + 1));
            view.fire(plugin -> plugin.customEvent(event));
        } else if (control instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) control;
            if (bar.isStarted()) {
                // the client asks a running bar for progress on a timer: a click is its next tick, one
                // interval later (half a second, the stand-in's choice), so work in the background goes on
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ProgressEvent event = new ProgressEvent(bar);
            event.setProgress(bar.getPercent());
            for (ProgresssListener listener : new ArrayList<>(bar.progressListeners())) {
                listener.onProgress(event);
            }
            bar.setPercent(event.getProgress(), event.getText());
        } else {
            for (ClickListener listener : new ArrayList<>(control.clickListeners())) {
                listener.click(new EventObject(control));
            }
        }
    }

    private static void clickItem(AbstractFormView view, String itemKey, JSONObject item) {
        if (!view.isVisible(itemKey) || !view.isEnabled(itemKey, -1)) {
            FormHost.notice("error", itemKey + " is " + (view.isVisible(itemKey) ? "disabled" : "hidden"));
            return;
        }
        String operation = item.getString("operation");
        Control control = view.getControl(item.getString("toolbar"));
        List<ItemClickListener> listeners = control instanceof Toolbar
            ? new ArrayList<>(((Toolbar) control).itemClickListeners()) : new ArrayList<>();
        BeforeItemClickEvent before = new BeforeItemClickEvent(control, itemKey, operation);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(control, itemKey, operation);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(click);
        }
        if (operation != null) {
            view.invokeOperation(operation);
        }
    }

    /** Opens the list of a reference field; closing it with rows chosen sets the field. */
    private static void f7(AbstractFormView view, BasedataEdit edit, int row) {
        IDataEntityProperty property = view.getModel().getProperty(edit.getKey());
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(edit.getKey());
        list.setBillFormId(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId(owner(view, entry, row))
            : ((MulBasedataProp) property).getBaseEntityId());
        if (list.getBillFormId() == null) {
            // an item-class reference whose type field is still empty has nothing to list
            FormHost.notice("error", "field " + edit.getKey() + " lists the entity its type names: none chosen");
            return;
        }
        list.setLookUp(true);
        list.setMultiSelect(property instanceof MulBasedataProp);
        // on a list a reference field is a filter field: its lookup is opened by the filter
        list.setF7ClickByFilter(view instanceof ListView);
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, row, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.beforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return;
        }
        list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        AbstractFormView opened = FormHost.open(list, view);
        if (opened != null) {
            F7_TARGETS.put(opened.getPageId(), new Object[] {view, edit.getKey(), row});
        }
    }

    /** The object a field of that entry (null: of the header) sits in: that row, else the entry's current row. */
    private static DynamicObject owner(AbstractFormView view, String entry, int row) {
        return entry == null ? view.getModel().getDataEntity()
            : view.getModel().getEntryRowEntity(entry, row >= 0 ? row : view.getModel().getEntryCurrentRowIndex(entry));
    }

    /** do <operation>: runs an operation of the form, as its button does. */
    static void doOperation(AbstractFormView view, String operation) {
        if (!view.isVisible(operation) || !view.isEnabled(operation, -1)) {
            FormHost.notice("error", operation + " is " + (view.isVisible(operation) ? "disabled" : "hidden"));
            return;
        }
        view.invokeOperation(operation);
    }

    /** select [grid] <rows|none>: chooses rows (0-based, comma-separated) of a list, an entry or tree nodes. */
    static void select(AbstractFormView view, List<String> args) {
        String key = args.size() > 1 ? args.get(0) : null;
        String rows = args.get(args.size() - 1);
        Control control = key != null ? view.getControl(key)
            : view instanceof ListView ? ((ListView) view).billList() : null;
        if (control instanceof TreeView) {
            TreeView tree = (TreeView) control;
            for (String nodeId : rows.split(",")) {
                boolean checked = !tree.getTreeState().getCheckedNodeIds().contains(nodeId);
                if (checked) {
                    tree.getTreeState().getCheckedNodeIds().add(nodeId);
                } else {
                    tree.getTreeState().getCheckedNodeIds().remove(nodeId);
                }
                TreeNodeCheckEvent event = new TreeNodeCheckEvent(tree, nodeId, checked);
                for (TreeNodeCheckListener listener : new ArrayList<>(tree.checkListeners())) {
                    listener.treeNodeCheck(event);
                }
            }
            return;
        }
        if (!(control instanceof AbstractGrid)) {
            throw new IllegalArgumentException("no grid " + (key == null ? "" : key) + " to select rows in");
        }
        int[] chosen = "none".equals(rows) ? new int[0]
            : java.util.Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray();
        ((AbstractGrid) control).getEntryState().setSelectedRows(chosen);
        if (key != null && chosen.length > 0 && view.getModel().getProperty(key) instanceof EntryProp) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, chosen[0]);
        }
    }

    /** link <field> [row]: clicks a hyperlink in a list row or an entry row. */
    static void link(AbstractFormView view, String field, int row) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            BillList grid = list.billList();
            if (!list.isLink(row, field)) {
                FormHost.notice("error", field + " of row " + row + " is not a link");
                return;
            }
            grid.getEntryState().setSelectedRows(new int[] {row});
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(grid, field, row));
            view.fire(plugin -> {
                if (plugin instanceof HRDataBaseList) {
                    ((HRDataBaseList) plugin).billListHyperLinkClick(args);
                }
            });
            if (!args.isCancel() && row < grid.rows().size()) {
                BaseShowParameter bill = new BaseShowParameter();
                bill.setFormId(list.getBillFormId());
                bill.setPkId(grid.rows().get(row).getPkValue());
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                FormHost.open(bill, view);
            }
            return;
        }
        IDataEntityProperty property = view.getModel().getProperty(field);
        String entry = property == null ? null : property.getParent().getName();
        Control control = entry == null ? null : view.getControl(entry);
        if (!(control instanceof EntryGrid)) {
            throw new IllegalArgumentException(field + " is not a field of an entry grid");
        }
        ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(control, field, row);
        for (HyperLinkClickListener listener : new ArrayList<>(((EntryGrid) control).hyperLinkListeners())) {
            listener.hyperLinkClick(event);
        }
    }

    /** close: closes the current form; a lookup list hands back the rows chosen. */
    static void close(AbstractFormView view) {
        Object[] target = F7_TARGETS.remove(view.getPageId());
        if (view instanceof ListView && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            ListSelectedRowCollection rows = ((ListView) view).getSelectedRows();
            view.returnDataToParent(rows.isEmpty() ? null : rows);
            view.close();
            if (target != null && !rows.isEmpty() && view.isClosed()) {
                AbstractFormView owner = (AbstractFormView) target[0];
                String field = (String) target[1];
                Object value = owner.getModel().getProperty(field) instanceof MulBasedataProp
                    ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue();
                owner.getModel().setValue(field, value, (Integer) target[2]);
            }
            return;
        }
        view.close();
    }

    private static void focus(String formOrPage) {
        for (AbstractFormView view : FormHost.openViews()) {
            if (view.getPageId().equals(formOrPage) || view.getFormId().equals(formOrPage)) {
                FormHost.focus(view);
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formOrPage);
    }

    /** Prints the current form: fields, entries, controls made so far, list rows. */
    public static void show(PrintStream out) {
        AbstractFormView view = FormHost.current();
        if (view == null) {
            out.println("form: (none open)");
            return;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        out.println("form: " + view.getFormId() + " \"" + parameter.getCaption() + "\" page " + view.getPageId()
            + " status " + parameter.getStatus());
        if (view instanceof ListView) {
            List<DynamicObject> rows = ((ListView) view).billList().rows();
            int[] selected = ((ListView) view).billList().getEntryState().getSelectedRows();
            for (int i = 0; i < rows.size(); i++) {
                final int index = i;
                boolean chosen = java.util.Arrays.stream(selected).anyMatch(s -> s == index);
                out.println("  " + (chosen ? "*" : " ") + i + " " + Shell.describe(rows.get(i), null));
            }
            out.println("  (" + rows.size() + " rows)");
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
                Object value = data.get(property.getName());
                if (property instanceof EntryProp) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    out.println("  " + property.getName() + ": " + rows.size() + " row(s)"
                        + (view.isVisible(property.getName()) ? "" : " (hidden)"));
                    for (int i = 0; i < rows.size(); i++) {
                        out.println("    " + i + " " + Shell.describe(rows.get(i), null));
                    }
                } else if (value != null && !"".equals(value) && !"id".equals(property.getName())) {
                    out.println("  " + property.getName() + " = " + Shell.format(value)
                        + (view.isVisible(property.getName()) ? "" : " (hidden)")
                        + (view.isEnabled(property.getName(), -1) ? "" : " (locked)"));
                }
            }
            out.println("  id = " + data.getPkValue());
        }
        for (Map.Entry<String, Control> control : view.controls().entrySet()) {
            String state = control.getValue().state();
            if (state != null && !state.isEmpty()) {
                out.println("  [" + control.getKey() + "] " + state);
            }
        }
        for (Map.Entry<String, Object> grid : view.gridData().entrySet()) {
            Map<?, ?> data = (Map<?, ?>) grid.getValue();
            List<?> rows = (List<?>) data.get("rows");
            out.println("  [" + grid.getKey() + "] shown: page " + data.get("pageindex") + ", " + rows.size()
                + " row(s), rowcount " + data.get("rowcount"));
            for (Object row : rows) {
                out.println("    " + row);
            }
        }
        for (Map.Entry<String, String> state : view.controlStates().entrySet()) {
            out.println("  " + state.getKey() + ": " + state.getValue());
        }
        List<AbstractFormView> open = FormHost.openViews();
        if (open.size() > 1) {
            List<String> others = new ArrayList<>();
            for (AbstractFormView other : open) {
                if (other != view) {
                    others.add(other.getFormId());
                }
            }
            out.println("  other open forms: " + others);
        }
    }
}
