/*
 * Part of the stand-in platform (not a platform class): a small command shell that does the host's
 * part. It reads commands, one per line, from a file or standard input, runs the project's code on
 * the stand-in and prints what a user would see. Commands are listed in the README.
 */
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Shell {

    /** Where the project's services are looked up by simple name (first hit wins). */
    private static final String[] FACTORIES = {
        "kd.hrmp.hric.bussiness.common.ServiceFactory", "kd.hrmp.hric.servicehelper.ServiceFactory"};

    /** Packages searched for a service-helper class named by its simple name. */
    private static final String[] HELPER_PACKAGES = {
        "kd.hrmp.hric.bussiness.service.", "kd.hrmp.hric.bussiness.service.datafix.impl.",
        "kd.hrmp.hric.common.util.", "kd.hrmp.hric.bussiness.annex."};

    /** Packages searched, with their sub-packages, for a task class named by its simple name. */
    private static final String[] TASK_PACKAGES = {"kd.hrmp.hric.bussiness.task", "kd.hrmp.hric.formplugin.web"};

    /** Files handed in with @path, by path: the URL each got in the temporary file cache. */
    private final Map<String, String> uploads = new LinkedHashMap<>();

    protected final PrintStream out;

    public Shell(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        // the platform writes its logs to files, not to the user's screen: -Dhric.log=INFO shows them
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.parse(System.getProperty("hric.log", "OFF")));
        Reader reader = args.length > 0 && args[0] != null && !args[0].isEmpty()
            ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
            : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new Shell(System.out).run(new BufferedReader(reader));
    }

    /** Runs every line; a failing command prints its error and the shell goes on. */
    public void run(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            execute(line);
        }
    }

    /** Runs one command line, a request of its own. */
    public void execute(String line) {
        FormHost.newRequest();
        List<String> words = split(line);
        String command = words.get(0);
        List<String> args = words.subList(1, words.size());
        try {
            if (!dispatch(command, args)) {
                out.println("unknown command: " + command);
            }
        } catch (InvocationTargetException e) {
            printError(e.getTargetException());
        } catch (RuntimeException | ReflectiveOperationException e) {
            printError(e);
        }
        FormCommands.printNotices(out);
    }

    /** Runs a command; false when it is not known. */
    protected boolean dispatch(String command, List<String> args) throws ReflectiveOperationException {
        switch (command) {
            case "login":
                login(args.get(0));
                return true;
            case "data":
                data(args.get(0), args.subList(1, args.size()));
                return true;
            case "list":
                list(args.get(0), args.size() > 1 ? args.get(1) : null);
                return true;
            case "call":
                call(args.get(0), args.get(1), args.subList(2, args.size()));
                return true;
            case "show":
                show();
                return true;
            case "task":
                task(args.get(0), args.subList(1, args.size()));
                return true;
            default:
                return FormCommands.dispatch(command, args, out);
        }
    }

    protected void printError(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        out.println("error: " + cause.getMessage() + " (" + cause.getClass().getSimpleName() + ")");
    }

    /** Splits a line at blanks; "double quotes" keep blanks inside one word. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }

    /** login <user>: the user of that number (or name) becomes the current user. */
    protected void login(String user) {
        List<DynamicObject> users = DataStore.find("bos_user", new QFilter("number", "=", user).or("name", "=", user));
        if (users.isEmpty()) {
            out.println("error: no user \"" + user + "\"");
            return;
        }
        RequestContext context = new RequestContext();
        context.setCurrUserId(users.get(0).getLong("id"));
        context.setUserName(users.get(0).getString("name"));
        RequestContext.set(context);
        out.println("logged in as " + users.get(0).getString("number") + " (id " + context.getCurrUserId() + ")");
    }

    /**
     * data <entity> field=value ...: saves an object the database would already hold. Entry rows are
     * written entry[row].field=value; a reference takes the number (or id) of the referenced object,
     * several of them separated by commas.
     */
    protected void data(String entity, List<String> assignments) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (String assignment : assignments) {
            int eq = assignment.indexOf('=');
            String path = assignment.substring(0, eq);
            String text = assignment.substring(eq + 1);
            DynamicObject target = object;
            String field = path;
            int bracket = path.indexOf('[');
            if (bracket > 0) {
                String entry = path.substring(0, bracket);
                int row = Integer.parseInt(path.substring(bracket + 1, path.indexOf(']')));
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
                while (rows.size() <= row) {
                    rows.addNew().set("seq", rows.size());
                }
                target = rows.get(row);
                field = path.substring(path.indexOf("].") + 2);
            }
            set(target, field, text);
        }
        DataStore.save(object);
        out.println("saved " + entity + " id=" + object.getPkValue());
    }

    /** Sets a field from its text, converted by the field's type. */
    protected void set(DynamicObject target, String field, String text) {
        IDataEntityProperty property = target.getDataEntityType().getProperties().get(field);
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(field);
            rows.clear();
            for (String number : text.split(",")) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", reference(((MulBasedataProp) property).getBaseEntityId(), number.trim()));
                row.set("fbasedataid_id", ((DynamicObject) row.get("fbasedataid")).getPkValue());
            }
            return;
        }
        target.set(field, convert(property, text, target));
    }

    /** The value of a text for a field of the given property type. */
    public static Object convert(IDataEntityProperty property, String text) {
        return convert(property, text, null);
    }

    /** The value of a text for a field of the given property type, in that object (a reference's entity may depend on it). */
    public static Object convert(IDataEntityProperty property, String text, DynamicObject owner) {
        if (property == null || text == null) {
            return text;
        }
        if (property instanceof BasedataProp) {
            return text.isEmpty() ? null : reference(((BasedataProp) property).getBaseEntityId(owner), text);
        }
        Class<?> type = property.getPropertyType();
        if (text.isEmpty() && type != String.class && type != LocaleString.class) {
            return null;
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (type == Date.class) {
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text);
            }
        }
        if (type == LocaleString.class) {
            return new LocaleString(text);
        }
        return text;
    }

    /** The stored object of an entity with that number (or id). */
    public static DynamicObject reference(String entity, String numberOrId) {
        DynamicObject found = DataStore.byIdOrNumber(entity, numberOrId);
        if (found == null) {
            throw new IllegalArgumentException("no " + entity + " \"" + numberOrId + "\"");
        }
        return found;
    }

    /** list <entity> [fields]: prints the stored objects of an entity. */
    protected void list(String entity, String fields) {
        List<DynamicObject> objects = DataStore.find(entity);
        for (DynamicObject object : objects) {
            out.println("  " + describe(object, fields));
        }
        out.println("(" + objects.size() + " " + entity + ")");
    }

    /** One line of an object: id, then the chosen (or all) fields. */
    public static String describe(DynamicObject object, String fields) {
        StringBuilder text = new StringBuilder("id=").append(object.getPkValue());
        List<String> names = new ArrayList<>();
        if (fields != null) {
            names.addAll(Arrays.asList(fields.split(",")));
        } else {
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                names.add(property.getName());
            }
            for (String name : object.valueNames()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        for (String name : names) {
            name = name.trim();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            Object value = name.contains(".") ? Rows.first(object, name) : object.get(name);
            if (value == null || fields == null && ("".equals(value)
                || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                continue;
            }
            text.append(' ').append(name).append('=').append(format(value));
        }
        return text.toString();
    }

    /** A value as the user reads it: references by number, entries as their rows. */
    public static String format(Object value) {
        if (value instanceof ILocaleString) {
            return String.valueOf(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            for (String name : new String[] {"number", "name"}) {
                if (ref.containsProperty(name) && ref.get(name) != null) {
                    return format(ref.get(name));
                }
            }
            return String.valueOf(ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.get("fbasedataid");
                rows.add(ref != null ? format(ref) : "{" + describe(row, null) + "}");
            }
            return rows.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * call <service> <method> [args]: a service call as another app or the scheduler makes it. The
     * service is an interface the project's ServiceFactory hands out, or a service-helper class.
     */
    protected void call(String service, String methodName, List<String> args) throws ReflectiveOperationException {
        Object target = null;
        Class<?> type = null;
        String refusal = null;
        for (String factory : FACTORIES) {
            Class<?> factoryClass = load(factory);
            if (factoryClass == null) {
                continue;
            }
            try {
                target = factoryClass.getMethod("getService", String.class).invoke(null, service);
                type = target.getClass();
                break;
            } catch (InvocationTargetException e) {
                target = null;
                refusal = e.getTargetException().getMessage();
            }
        }
        if (type == null) {
            type = load(service);
            for (int i = 0; type == null && i < HELPER_PACKAGES.length; i++) {
                type = load(HELPER_PACKAGES[i] + service);
            }
        }
        if (type == null) {
            out.println("error: " + (refusal != null ? refusal : "no service \"" + service + "\""));
            return;
        }
        for (Method method : type.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean mapTail = types.length > 0 && Map.class.isAssignableFrom(types[types.length - 1])
                && args.size() >= types.length - 1 && args.subList(types.length - 1, args.size()).stream().allMatch(a -> a.contains("="));
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size() && !mapTail
                || target == null && !Modifier.isStatic(method.getModifiers())
                && (type.isInterface() || Modifier.isAbstract(type.getModifiers()))) {
                continue;
            }
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = mapTail && i == values.length - 1 ? parameters(args.subList(i, args.size()))
                        : argument(types[i], args.get(i));
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            Object instance = Modifier.isStatic(method.getModifiers()) ? null
                : target != null ? target : type.getDeclaredConstructor().newInstance();
            method.setAccessible(true);
            print(method.invoke(instance, values), method.getReturnType());
            return;
        }
        out.println("error: " + service + " has no method " + methodName + " with " + args.size() + " argument(s)");
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Converts a text argument to a parameter type; lists and sets are comma-separated, or a list or
     * map is JSON ([{key:'value'}], {key:[1,2]}) as an OpenAPI body hands it on; a stored object, or
     * its id, is written entity:number (or entity:id).
     */
    static Object argument(Class<?> type, String text) {
        if ("null".equals(text)) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        String entity = text.indexOf(':') > 0 ? text.substring(0, text.indexOf(':')) : null;
        if ((type == DynamicObject.class || type == long.class || type == Long.class || type == Object.class)
            && entity != null && MetadataFiles.exists(entity)) {
            DynamicObject stored = reference(entity, text.substring(text.indexOf(':') + 1));
            return type == DynamicObject.class ? stored : type == Object.class ? stored.getPkValue()
                : (Object) Long.valueOf(String.valueOf(stored.getPkValue()));
        }
        if ((List.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))
            && (text.startsWith("[") || text.startsWith("{"))) {
            return com.alibaba.fastjson.JSON.parse(text);
        }
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Date.class) {
            return convert(new DynamicProperty("date", Date.class), text);
        }
        if (List.class.isAssignableFrom(type) || Collection.class == type) {
            return new ArrayList<Object>(parts(text));
        }
        if (Set.class.isAssignableFrom(type)) {
            return new LinkedHashSet<Object>(parts(text));
        }
        if (type == Long[].class || type == Object[].class) {
            List<Object> parts = parts(text);
            return type == Long[].class ? parts.toArray(new Long[0]) : parts.toArray();
        }
        throw new IllegalArgumentException("cannot pass text as " + type.getSimpleName());
    }

    /** Comma-separated parts; whole numbers become Longs, entity:number the stored object's id. */
    private static List<Object> parts(String text) {
        List<Object> parts = new ArrayList<>();
        for (String part : text.split(",")) {
            if (part.indexOf(':') > 0 && MetadataFiles.exists(part.substring(0, part.indexOf(':')))) {
                parts.add(argument(Object.class, part));
            } else if (!part.isEmpty()) {
                parts.add(part.matches("-?\\d+") ? (Object) Long.valueOf(part) : part);
            }
        }
        return parts;
    }

    /** Prints a result: objects a line each, collections element by element. */
    protected void print(Object result, Class<?> declared) {
        if (declared == void.class) {
            out.println("done");
        } else if (result instanceof DynamicObject) {
            out.println("  " + describe((DynamicObject) result, null));
        } else if (result instanceof DynamicObject[] || result instanceof Collection) {
            Collection<?> items = result instanceof Collection ? (Collection<?>) result : Arrays.asList((Object[]) result);
            for (Object item : items) {
                out.println("  " + (item instanceof DynamicObject ? describe((DynamicObject) item, null) : format(item)));
            }
            out.println("(" + items.size() + ")");
        } else if (result instanceof Map) {
            Map<String, Object> sorted = new LinkedHashMap<>();
            ((Map<?, ?>) result).forEach((k, v) -> sorted.put(String.valueOf(k), v));
            sorted.forEach((k, v) -> out.println("  " + k + " = " + (v instanceof DynamicObject ? describe((DynamicObject) v, null) : format(v))));
            out.println("(" + sorted.size() + ")");
        } else if (result != null && result.getClass().getName().startsWith("kd.hrmp.")
            && !hasOwnToString(result.getClass())) {
            // a result bean of the project: its properties, a line each
            Method[] getters = result.getClass().getMethods();
            Arrays.sort(getters, java.util.Comparator.comparing(Method::getName));
            for (Method getter : getters) {
                String name = getter.getName();
                boolean get = name.startsWith("get") && !"getClass".equals(name) || name.startsWith("is");
                if (get && getter.getParameterCount() == 0 && !Modifier.isStatic(getter.getModifiers())) {
                    try {
                        out.println("  " + name.substring(name.startsWith("is") ? 2 : 3) + " = " + format(getter.invoke(result)));
                    } catch (ReflectiveOperationException e) {
                        out.println("  " + name + ": " + e);
                    }
                }
            }
        } else {
            out.println(format(result));
        }
    }

    private static boolean hasOwnToString(Class<?> type) {
        try {
            return type.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * task <class> [key=value ...]: runs a background task the way the scheduler does (a job with these
     * parameters, dispatched now) and prints each progress report and the end. The class is named in
     * full, or by its simple name (searched in the project's task and form plug-in packages).
     */
    protected void task(String className, List<String> assignments) {
        Class<?> type = load(className);
        for (int i = 0; type == null && i < TASK_PACKAGES.length; i++) {
            type = findClass(TASK_PACKAGES[i], className);
        }
        if (type == null) {
            out.println("error: no task class \"" + className + "\"");
            return;
        }
        kd.bos.schedule.api.JobInfo job = new kd.bos.schedule.api.JobInfo();
        job.setId(java.util.UUID.randomUUID().toString());
        job.setName(type.getSimpleName());
        job.setAppId("hric");
        job.setJobType(kd.bos.schedule.api.JobType.REALTIME);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskClassname(type.getName());
        job.setParams(parameters(assignments));
        String taskId = Scheduler.dispatch(job, task -> out.println("  progress " + task.getProgress() + "%"
            + (task.getDescription() == null ? "" : " " + task.getDescription())));
        kd.bos.schedule.api.TaskInfo task = Scheduler.query(taskId);
        if (kd.bos.schedule.api.TaskInfo.FAILED.equals(task.getStatus())) {
            out.println("task failed: " + task.getFailureReason().split("\\R")[0]);
        } else {
            out.println("task ended (" + task.getProgress() + "%)");
        }
    }

    /** The class of that simple name in the package or one of its sub-packages, or null. */
    private static Class<?> findClass(String packageName, String simpleName) {
        String folder = packageName.replace('.', '/');
        try {
            for (java.net.URL url : java.util.Collections.list(Shell.class.getClassLoader().getResources(folder))) {
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    java.net.JarURLConnection connection = (java.net.JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (java.util.jar.JarFile jar = connection.getJarFile()) {
                        for (java.util.jar.JarEntry entry : java.util.Collections.list(jar.entries())) {
                            names.add(entry.getName());
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    java.nio.file.Path root = Paths.get(url.toURI());
                    for (int i = 0; i < folder.split("/").length; i++) {
                        root = root.getParent();
                    }
                    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(Paths.get(url.toURI()))) {
                        for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                            names.add(root.relativize(file).toString().replace('\\', '/'));
                        }
                    }
                }
                for (String name : names) {
                    if (name.startsWith(folder + "/") && name.endsWith("/" + simpleName + ".class")) {
                        return load(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            return null;
        }
        return null;
    }

    /**
     * The parameters of key=value words. A value is a number (Integer, or Long when too big), true or
     * false, or else text; key.entry=value puts an entry into the map parameter "key"; a key or value
     * @path stands for that file, handed in as an upload to the temporary file cache (its URL).
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> parameters(List<String> assignments) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String assignment : assignments) {
            int eq = assignment.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("not key=value: " + assignment);
            }
            String key = assignment.substring(0, eq);
            Object value = parameter(assignment.substring(eq + 1));
            int dot = key.indexOf('.');
            if (dot > 0) {
                Object map = params.computeIfAbsent(key.substring(0, dot), k -> new LinkedHashMap<String, Object>());
                ((Map<String, Object>) map).put(String.valueOf(parameter(key.substring(dot + 1))), value);
            } else {
                params.put(key, value);
            }
        }
        return params;
    }

    private Object parameter(String text) {
        if (text.startsWith("@") && text.length() > 1) {
            return uploads.computeIfAbsent(text.substring(1), path -> {
                try (java.io.InputStream in = Files.newInputStream(Paths.get(path))) {
                    return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(Paths.get(path).getFileName().toString(), in, 3600);
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + path + ": " + e.getMessage());
                }
            });
        }
        if (text.matches("-?\\d{1,18}")) {
            long number = Long.parseLong(text);
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** show: the current user (form commands print the current form). */
    protected void show() {
        RequestContext context = RequestContext.get();
        out.println("user: " + (context.getCurrUserId() == 0 ? "(nobody)" : context.getUserName() + " (id " + context.getCurrUserId() + ")"));
        FormCommands.show(out);
    }
}
