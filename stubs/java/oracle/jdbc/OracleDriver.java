/*
 * Stand-in for the database's JDBC driver, which cannot be had here. It takes the driver's
 * jdbc:oracle:thin: URLs (@//host:port/service, @host:port/service, @host:port:sid, a connect
 * descriptor, or a tnsnames.ora alias) and opens a PostgreSQL connection instead, with the service
 * (or SID) as the database name. The connection, its statements and result sets are proxies that
 * add the driver's own interfaces (oracle.jdbc.OracleResultSet, oracle.jdbc.internal.*) and rewrite
 * the little of the project's SQL that PostgreSQL cannot parse (see rewrite); the dictionary views
 * and DBMS_PARALLEL_EXECUTE that the SQL uses are in stubs/dictionary.sql.
 *
 * setSnapshotSCN is taken but not acted on, because PostgreSQL cannot read as of a past point; a
 * split reads the table as it is when its query runs. getCurrentSCN gives txid_current().
 */
package oracle.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.internal.OracleConnection;
import oracle.jdbc.internal.OracleStatement;
import oracle.sql.Datum;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern EZ_CONNECT =
        Pattern.compile("(?://)?([^:/()\\s]+):(\\d+)([/:])([^/:()\\s]+)");
    private static final String QUOTED = "\"(?:[^\"]|\"\")*\"";
    private static final String NAME = "(?:" + QUOTED + "|[A-Za-z_][\\w$#]*)";
    /** "OWNER"."TABLE" PARTITION(P): group 1 is the owner, group 2 the partition. */
    private static final Pattern PARTITION = Pattern.compile("(?<![\\w$#\".])(" + NAME
        + ")\\s*\\.\\s*" + NAME
        + "\\s+PARTITION\\s*\\(\\s*(" + QUOTED + "|[^\\s()\"]+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    /** Returned by a proxy body to pass the call on to the wrapped object. */
    private static final Object DELEGATE = new Object();

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties in = (info == null) ? new Properties() : info;
        String[] target = resolve(url, in);
        Properties props = new Properties();
        String user = in.getProperty("user");
        if (user != null) {
            // An unquoted user name keeps its case here, whereas Oracle Database reads an unquoted
            // user name as upper case.
            if (user.length() >= 2 && user.startsWith("\"") && user.endsWith("\"")) {
                user = user.substring(1, user.length() - 1).replace("\"\"", "\"");
            }
            props.setProperty("user", user);
        }
        if (in.getProperty("password") != null) {
            props.setProperty("password", in.getProperty("password"));
        }
        props.setProperty("stringtype", "unspecified");
        props.setProperty("escapeSyntaxCallMode", "callIfNoReturn");
        String pgUrl = "jdbc:postgresql://" + target[0] + ":" + target[1] + "/" + target[2];
        Connection c = new org.postgresql.Driver().connect(pgUrl, props);
        if (c == null) {
            throw new SQLException("Cannot open " + pgUrl);
        }
        return wrapConnection(c);
    }

    /** @return host, port and database for a URL */
    private static String[] resolve(String url, Properties info) throws SQLException {
        String rest = url.substring(PREFIX.length());
        int at = rest.indexOf('@');
        if (at < 0) {
            throw new SQLException("No @ in URL " + url);
        }
        String target = rest.substring(at + 1).trim();
        Matcher m = EZ_CONNECT.matcher(target);
        if (m.matches()) {
            return new String[] {m.group(1), m.group(2), m.group(4)};
        }
        if (target.startsWith("(")) {
            return descriptor(target, url);
        }
        String dir = info.getProperty("oracle.net.tns_admin",
            System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN")));
        if (dir == null) {
            throw new SQLException("No tnsnames.ora directory set for alias " + target);
        }
        Path file = Paths.get(dir, "tnsnames.ora");
        String text;
        try {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + file + " for alias " + target, e);
        }
        text = text.replaceAll("#[^\\n]*", "");
        // At depth 0 the text reads NAME[, NAME] = (...): find each name list and its value.
        int depth = 0;
        int nameStart = 0;
        int valueStart = -1;
        String names = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=' && depth == 0) {
                names = text.substring(nameStart, i);
            } else if (c == '(') {
                if (depth++ == 0) {
                    valueStart = i;
                }
            } else if (c == ')' && depth > 0 && --depth == 0) {
                for (String name : names == null ? new String[0] : names.split(",")) {
                    if (name.trim().equalsIgnoreCase(target)) {
                        return descriptor(text.substring(valueStart, i + 1), target);
                    }
                }
                names = null;
                nameStart = i + 1;
            }
        }
        throw new SQLException("Alias " + target + " not found in " + file);
    }

    /** @return host, port and database of a connect descriptor */
    private static String[] descriptor(String text, String what) throws SQLException {
        // Only the first HOST and PORT found are used, so an address list connects to its first
        // address; the real driver can try each address of the list.
        String host = field(text, "HOST");
        String port = field(text, "PORT");
        String service = field(text, "SERVICE_NAME");
        if (service == null) {
            service = field(text, "SID");
        }
        if (host == null || port == null || service == null) {
            throw new SQLException("No HOST, PORT and SERVICE_NAME or SID for " + what);
        }
        return new String[] {host, port, service};
    }

    private static String field(String text, String key) {
        Matcher m = Pattern.compile("\\(\\s*" + key + "\\s*=\\s*([^()\\s]+)\\s*\\)",
            Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Rewrites what PostgreSQL cannot parse. Outside '...' literals, "..." identifiers and
     * comments, a SYS. qualifier is removed and the word ROWID becomes ctid. Anywhere,
     * OWNER.TABLE PARTITION(P) becomes OWNER."P", the partition being a table of the owner's
     * schema.
     *
     * @param sql the statement as the project writes it
     * @return the statement for PostgreSQL
     */
    private static String rewrite(String sql) {
        Matcher m = PARTITION.matcher(sql);
        StringBuffer parted = new StringBuffer(sql.length());
        while (m.find()) {
            String p = m.group(2);
            String part = p.startsWith("\"") ? p : "\"" + p + "\"";
            m.appendReplacement(parted, Matcher.quoteReplacement(m.group(1) + "." + part));
        }
        m.appendTail(parted);
        String s = parted.toString();
        StringBuilder out = new StringBuilder(s.length());
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int end;
            if (c == '\'' || c == '"') {
                end = s.indexOf(c, i + 1);
                end = (end < 0) ? n : end + 1;
            } else if (s.startsWith("--", i)) {
                end = s.indexOf('\n', i);
                end = (end < 0) ? n : end;
            } else if (s.startsWith("/*", i)) {
                end = s.indexOf("*/", i + 2);
                end = (end < 0) ? n : end + 2;
            } else if (isWordChar(c)) {
                end = i;
                while (end < n && isWordChar(s.charAt(end))) {
                    end++;
                }
                String word = s.substring(i, end);
                boolean qualified = i > 0 && s.charAt(i - 1) == '.';
                if (word.equalsIgnoreCase("SYS") && !qualified && end < n && s.charAt(end) == '.') {
                    i = end + 1;
                    continue;
                }
                if (word.equalsIgnoreCase("ROWID")) {
                    out.append("ctid");
                    i = end;
                    continue;
                }
            } else {
                end = i + 1;
            }
            out.append(s, i, end);
            i = end;
        }
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** The part of a proxy that differs from plain delegation. */
    private interface Body {
        Object call(Object proxy, Method method, Object[] args) throws Throwable;
    }

    /**
     * @return a proxy of the interfaces that runs body first and hands to target what body
     *         returns DELEGATE for; unwrap answers for the proxy's interfaces
     */
    private static Object proxy(Object target, Body body, Class<?>... interfaces) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), interfaces,
            (p, method, args) -> {
                String name = method.getName();
                if (name.equals("unwrap") && args != null && args.length == 1
                        && ((Class<?>) args[0]).isInstance(p)) {
                    return p;
                }
                if (method.getDeclaringClass() == Object.class) {
                    if (name.equals("equals")) {
                        return p == args[0];
                    }
                    return name.equals("hashCode") ? System.identityHashCode(p)
                        : "proxy of " + target;
                }
                try {
                    Object result = body.call(p, method, args);
                    return (result != DELEGATE) ? result : method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private static Connection wrapConnection(Connection c) {
        return (Connection) proxy(c, (p, method, args) -> {
            switch (method.getName()) {
                case "getCurrentSCN":
                    try (Statement s = c.createStatement();
                         ResultSet rs = s.executeQuery("SELECT txid_current()")) {
                        rs.next();
                        return rs.getLong(1);
                    }
                case "prepareStatement":
                case "prepareCall":
                    Object[] a = args.clone();
                    a[0] = rewrite((String) a[0]);
                    Statement st = (Statement) method.invoke(c, a);
                    return wrapStatement(st);
                default:
                    return DELEGATE;
            }
        }, OracleConnection.class);
    }

    private static Statement wrapStatement(Statement st) {
        Class<?> kind = (st instanceof CallableStatement) ? CallableStatement.class
            : PreparedStatement.class;
        return (Statement) proxy(st, (p, method, args) -> {
            switch (method.getName()) {
                case "setSnapshotSCN":
                    return null;
                case "executeQuery":
                    if (args != null) {
                        return DELEGATE;
                    }
                    return wrapResultSet((ResultSet) method.invoke(st));
                default:
                    return DELEGATE;
            }
        }, kind, OracleStatement.class);
    }

    private static ResultSet wrapResultSet(ResultSet rs) {
        return (ResultSet) proxy(rs, (p, method, args) -> {
            switch (method.getName()) {
                case "getMetaData":
                    return proxy(rs.getMetaData(), (q, m, a) -> DELEGATE,
                        OracleResultSetMetaData.class);
                case "getOracleObject":
                    return Datum.fromObject(value(rs, (Integer) args[0]), StandardCharsets.UTF_8);
                default:
                    return DELEGATE;
            }
        }, OracleResultSet.class);
    }

    /** @return a column's value as the type that Datum.fromObject encodes for its SQL type */
    private static Object value(ResultSet rs, int i) throws SQLException {
        // The type comes from PostgreSQL's type name, and any name not listed is read as a string;
        // the real driver picks the value's class from the column's Oracle type.
        switch (rs.getMetaData().getColumnTypeName(i)) {
            case "numeric":
            case "int2":
            case "int4":
            case "int8":
                return rs.getBigDecimal(i);
            case "float4":
                float f = rs.getFloat(i);
                return rs.wasNull() ? null : Float.valueOf(f);
            case "float8":
                double d = rs.getDouble(i);
                return rs.wasNull() ? null : Double.valueOf(d);
            case "timestamp":
            case "date":
                return rs.getObject(i, LocalDateTime.class);
            case "bytea":
                return rs.getBytes(i);
            default:
                return rs.getString(i);
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * Fixed version numbers, where the real driver reports those of its own release.
     */
    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    /**
     * Always false here, whereas the real driver reports itself as JDBC compliant.
     */
    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("No logger");
    }
}
