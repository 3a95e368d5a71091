/*
 * Part of the stand-in platform (not a platform class): the one in-memory H2 database behind DB,
 * HRDBUtil and TX. Its tables come from every schema/*.sql on the classpath (the host's ship with
 * the stand-in, the project's with its module), loaded once at first use. The few forms of the
 * platform's own SQL dialect (KSQL) that the project sends are translated here.
 */
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** The stand-in's SQL database: connections, per-thread transactions, schema loading, KSQL forms. */
public final class Database {

    /** The database user, as the data source's config reports it. */
    public static final String USER = "sa";

    private static final String URL = "jdbc:h2:mem:hric;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;LOCK_TIMEOUT=10000";

    private static final String SCHEMA_FOLDER = "schema";

    private static final ErrorCode SQL_ERROR = new ErrorCode("hric.standin.sql", "%s");

    /** {@code IF [NOT] EXISTS (SELECT 1 FROM KSQL_xxx WHERE ...) statement}. */
    private static final Pattern IF_EXISTS = Pattern.compile(
            "IF\\s+(NOT\\s+)?EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+(KSQL_\\w+)\\s+WHERE\\s+([^)]*)\\)\\s*(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** {@code EXEC p_AlterColumn 'table', 'column', 'type', 'NULL|NOT NULL', 'kind', default}. */
    private static final Pattern EXEC_ALTER_COLUMN = Pattern.compile("EXEC\\s+p_AlterColumn\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final Pattern TYPE = Pattern.compile("[A-Za-z][A-Za-z0-9_ ]*(\\(\\s*\\d+\\s*(,\\s*\\d+\\s*)?\\))?");

    private static final Pattern DIALECT = Pattern.compile("^(IF|EXEC)\\b.*|.*\\bKSQL_\\w+.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final ThreadLocal<Deque<Transaction>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    /** Kept open for the database's life; handed to column readers outside a transaction. */
    private static Connection shared;

    private Database() {
    }

    /** A transaction of one thread: its connection is opened at the first statement run in it. */
    public static final class Transaction {

        private final Deque<Transaction> stack;

        private Connection connection;

        private boolean rollbackOnly;

        private boolean ended;

        private Transaction(Deque<Transaction> stack) {
            this.stack = stack;
        }

        private Connection connection() throws SQLException {
            if (connection == null) {
                connection = open();
                connection.setAutoCommit(false);
            }
            return connection;
        }

        /** Makes the transaction roll back when it ends. */
        public void markRollback() {
            rollbackOnly = true;
        }

        /** Commits, or rolls back when marked, and leaves the thread's transactions. */
        public void end() {
            if (ended) {
                return;
            }
            ended = true;
            stack.remove(this);
            if (connection == null) {
                return;
            }
            try {
                if (rollbackOnly) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            } catch (SQLException e) {
                throw failure(rollbackOnly ? "ROLLBACK" : "COMMIT", e);
            } finally {
                try {
                    connection.close();
                } catch (SQLException ignore) {
                    // the transaction is over either way
                }
            }
        }
    }

    /** Begins a transaction on the current thread; statements run on this thread use it until it ends. */
    public static Transaction begin() {
        Deque<Transaction> stack = TRANSACTIONS.get();
        Transaction transaction = new Transaction(stack);
        stack.push(transaction);
        return transaction;
    }

    /** The innermost open transaction of the current thread, or null. */
    public static Transaction currentTransaction() {
        return TRANSACTIONS.get().peek();
    }

    /** The current transaction's connection, or the shared auto-commit one outside a transaction. */
    public static Connection currentConnection() {
        try {
            ensureReady();
            Transaction transaction = currentTransaction();
            return transaction != null ? transaction.connection() : shared;
        } catch (SQLException e) {
            throw failure("connect " + URL, e);
        }
    }

    /** Runs one statement (KSQL forms translated) with its parameters; true once it has run. */
    public static boolean execute(String sql, Object[] params) {
        return withConnection(sql, connection -> {
            executeOn(connection, sql, params);
            return Boolean.TRUE;
        });
    }

    /** Runs a query with its parameters and hands the result set to the handler. */
    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        String statement = trim(sql);
        if (DIALECT.matcher(statement).matches()) {
            throw unsupported(sql);
        }
        return withConnection(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(statement)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** The primary-key column names of a table (name matched as given, then upper case). */
    public static List<String> primaryKeys(String tableName) {
        return withConnection("primary keys of " + tableName, connection -> {
            DatabaseMetaData meta = connection.getMetaData();
            for (String name : new String[] {tableName, tableName.toUpperCase(Locale.ROOT)}) {
                Map<Integer, String> keys = new TreeMap<>();
                try (ResultSet rs = meta.getPrimaryKeys(connection.getCatalog(), connection.getSchema(), name)) {
                    while (rs.next()) {
                        keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                if (!keys.isEmpty()) {
                    return new ArrayList<>(keys.values());
                }
            }
            return new ArrayList<>();
        });
    }

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static <T> T withConnection(String sql, Work<T> work) {
        try {
            ensureReady();
            Transaction transaction = currentTransaction();
            if (transaction != null) {
                return work.run(transaction.connection());
            }
            try (Connection connection = open()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(URL, USER, "");
    }

    private static synchronized void ensureReady() throws SQLException {
        if (shared != null) {
            return;
        }
        Connection connection = open();
        try {
            for (Map.Entry<String, String> file : schemaFiles().entrySet()) {
                for (String statement : splitScript(file.getValue())) {
                    try {
                        executeOn(connection, statement, null);
                    } catch (SQLException e) {
                        throw failure(file.getKey() + ": " + statement, e);
                    }
                }
            }
        } catch (RuntimeException e) {
            connection.close();
            throw e;
        }
        shared = connection;
    }

    /** Every schema/*.sql on the classpath, by location, in name order. */
    private static Map<String, String> schemaFiles() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Database.class.getClassLoader();
        }
        Map<String, String> files = new TreeMap<>();
        try {
            Enumeration<URL> folders = loader.getResources(SCHEMA_FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                if ("file".equals(folder.getProtocol())) {
                    readFolder(new File(URLDecoder.decode(folder.getPath(), "UTF-8")), files);
                } else if ("jar".equals(folder.getProtocol())) {
                    readJar(folder, files);
                }
            }
        } catch (IOException e) {
            throw new KDException(e, SQL_ERROR, "Cannot read the schema files: " + e.getMessage());
        }
        return files;
    }

    private static void readFolder(File folder, Map<String, String> files) throws IOException {
        File[] list = folder.listFiles((dir, name) -> name.endsWith(".sql"));
        if (list == null) {
            return;
        }
        for (File file : list) {
            try (InputStream in = file.toURI().toURL().openStream()) {
                files.put(file.getName() + " (" + file.getPath() + ")", read(in));
            }
        }
    }

    private static void readJar(URL folder, Map<String, String> files) throws IOException {
        URLConnection urlConnection = folder.openConnection();
        if (!(urlConnection instanceof JarURLConnection)) {
            return;
        }
        JarURLConnection jarConnection = (JarURLConnection) urlConnection;
        jarConnection.setUseCaches(false);
        try (JarFile jar = jarConnection.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith(SCHEMA_FOLDER + "/") && name.endsWith(".sql") && name.indexOf('/', 7) < 0) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        files.put(name.substring(7) + " (" + jar.getName() + ")", read(in));
                    }
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The statements of a script: "--" comments dropped, split at ";". */
    private static List<String> splitScript(String script) {
        StringBuilder text = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            int comment = line.indexOf("--");
            text.append(comment < 0 ? line : line.substring(0, comment)).append('\n');
        }
        List<String> statements = new ArrayList<>();
        for (String statement : text.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /** Runs one statement on a connection, translating the KSQL forms the project sends. */
    private static void executeOn(Connection connection, String sql, Object[] params) throws SQLException {
        String statement = trim(sql);
        Matcher ifExists = IF_EXISTS.matcher(statement);
        if (ifExists.matches()) {
            boolean exists = ksqlExists(connection, ifExists.group(2), ifExists.group(3), sql);
            if (exists != (ifExists.group(1) != null)) {
                executeOn(connection, ifExists.group(4), params);
            }
            return;
        }
        Matcher alterColumn = EXEC_ALTER_COLUMN.matcher(statement);
        if (alterColumn.matches()) {
            alterColumn(connection, alterColumn.group(1), sql);
            return;
        }
        if (DIALECT.matcher(statement).matches()) {
            throw unsupported(sql);
        }
        try (PreparedStatement ps = connection.prepareStatement(statement)) {
            bind(ps, params);
            ps.execute();
        }
    }

    /** Answers {@code EXISTS (SELECT 1 FROM KSQL_xxx WHERE a = 'x' AND ...)} from INFORMATION_SCHEMA. */
    private static boolean ksqlExists(Connection connection, String catalogue, String where, String sql)
            throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        String view;
        switch (catalogue.toUpperCase(Locale.ROOT)) {
            case "KSQL_USERTABLES":
                view = "INFORMATION_SCHEMA.TABLES";
                columns.put("KSQL_TABNAME", "TABLE_NAME");
                break;
            case "KSQL_USERCOLUMNS":
                view = "INFORMATION_SCHEMA.COLUMNS";
                columns.put("KSQL_COL_TABNAME", "TABLE_NAME");
                columns.put("KSQL_COL_NAME", "COLUMN_NAME");
                break;
            case "KSQL_INDEXES":
                view = "INFORMATION_SCHEMA.INDEXES";
                columns.put("KSQL_INDNAME", "INDEX_NAME");
                break;
            default:
                throw unsupported(sql);
        }
        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ").append(view).append(" WHERE TABLE_SCHEMA = ?");
        List<Object> values = new ArrayList<>();
        values.add(connection.getSchema());
        for (String condition : where.trim().split("(?i)\\s+AND\\s+")) {
            Matcher m = CONDITION.matcher(condition.trim());
            String column = m.matches() ? columns.get(m.group(1).toUpperCase(Locale.ROOT)) : null;
            if (column == null) {
                throw unsupported(sql);
            }
            query.append(" AND UPPER(").append(column).append(") = UPPER(?)");
            values.add(m.group(2));
        }
        try (PreparedStatement ps = connection.prepareStatement(query.toString())) {
            bind(ps, values.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        }
    }

    /**
     * {@code EXEC p_AlterColumn 'T', 'C', 'TYPE', 'NULL|NOT NULL', 'kind', default} as
     * {@code ALTER TABLE T ALTER COLUMN C TYPE [DEFAULT d] NULL|NOT NULL}; with NOT NULL and a
     * default, rows holding NULL get the default first. The field-kind code is not needed.
     */
    private static void alterColumn(Connection connection, String arguments, String sql) throws SQLException {
        List<String> args = parseArguments(arguments, sql);
        if (args.size() != 6 || args.get(0) == null || args.get(1) == null || args.get(2) == null
                || args.get(3) == null) {
            throw unsupported(sql);
        }
        String table = args.get(0).trim();
        String column = args.get(1).trim();
        String type = args.get(2).trim();
        String nullability = args.get(3).trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        String defaultValue = args.get(5);
        if (!NAME.matcher(table).matches() || !NAME.matcher(column).matches() || !TYPE.matcher(type).matches()
                || !("NULL".equals(nullability) || "NOT NULL".equals(nullability))) {
            throw unsupported(sql);
        }
        if (defaultValue != null && "NOT NULL".equals(nullability)) {
            executeOn(connection, "UPDATE " + table + " SET " + column + " = " + defaultValue + " WHERE "
                    + column + " IS NULL", null);
        }
        executeOn(connection, "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + type
                + (defaultValue == null ? "" : " DEFAULT " + defaultValue) + " " + nullability, null);
    }

    /** Comma-separated SQL literals: quoted strings unquoted, a bare NULL as null, other words as written. */
    private static List<String> parseArguments(String text, String sql) {
        List<String> args = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            String value;
            if (i < n && text.charAt(i) == '\'') {
                StringBuilder literal = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw unsupported(sql);
                    }
                    char c = text.charAt(i++);
                    if (c == '\'') {
                        if (i < n && text.charAt(i) == '\'') {
                            literal.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        literal.append(c);
                    }
                }
                value = literal.toString();
            } else {
                int start = i;
                while (i < n && text.charAt(i) != ',') {
                    i++;
                }
                String word = text.substring(start, i).trim();
                value = "NULL".equalsIgnoreCase(word) ? null : word;
            }
            args.add(value);
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i < n) {
                if (text.charAt(i) != ',') {
                    throw unsupported(sql);
                }
                i++;
            }
        }
        return args;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** The statement without surrounding blanks and trailing semicolons. */
    private static String trim(String sql) {
        if (sql == null) {
            throw new KDException(SQL_ERROR, "No SQL statement given");
        }
        String statement = sql.trim();
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        return statement;
    }

    private static KDException unsupported(String sql) {
        return new KDException(SQL_ERROR, "SQL form not supported by the stand-in database: " + sql);
    }

    private static KDException failure(String sql, Exception e) {
        return new KDException(e, SQL_ERROR, "SQL failed: " + sql + " - " + e.getMessage());
    }
}
