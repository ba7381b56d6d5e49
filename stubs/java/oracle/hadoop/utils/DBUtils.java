/*
 * Stand-in for the outside class of the same name, which cannot be had here. It parses and
 * normalizes SQL identifiers (table names, column lists) by the database's quoting rules, and
 * provides the connection-builder base classes the project subclasses to open JDBC connections.
 */
package oracle.hadoop.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SQL identifier helpers and database connection builders.
 *
 * An unquoted identifier is case-insensitive and stands for its upper-case form. A double-quoted
 * identifier keeps its case, and a doubled quote ({@code ""}) inside it stands for one quote.
 */
public final class DBUtils {
    private static final Log LOG = LogFactory.getLog(DBUtils.class);

    private static final char QUOTE = '"';

    /** Not to be instantiated. */
    private DBUtils() {
    }

    /**
     * Splits a table name of the form {@code table} or {@code schema.table}. Either part may be
     * double-quoted, and a quoted part may contain dots. The parts are returned trimmed, with any
     * quotes kept, so that each can be passed to {@link #normalizeSQLName(String)}.
     *
     * @param name the table name as given by the user
     * @return a two-element array: the schema (null if none was given) and the table
     * @throws ParseException if the name is null or blank, has more than two parts, has an empty
     *         part, or is malformed in its quoting
     */
    public static String[] splitTableName(String name) throws ParseException {
        if (name == null || name.trim().isEmpty()) {
            throw new ParseException("Table name is null or blank", 0);
        }
        final List<String> parts = splitIdentifiers(name, '.');
        if (parts.size() > 2) {
            throw new ParseException("Table name has more than two parts: " + name, 0);
        }
        if (parts.size() == 1) {
            return new String[] {null, parts.get(0)};
        }
        return new String[] {parts.get(0), parts.get(1)};
    }

    /**
     * Normalizes a SQL name: a fully double-quoted name gives its inside, with every doubled
     * quote turned into one; any other name is upper-cased.
     *
     * @param name the name (may be null)
     * @return the normalized name, or null if name is null
     */
    public static String normalizeSQLName(String name) {
        if (name == null) {
            return null;
        }
        final String trimmed = name.trim();
        if (isFullyQuoted(trimmed)) {
            return trimmed.substring(1, trimmed.length() - 1).replace("\"\"", "\"");
        }
        return trimmed.toUpperCase(Locale.ROOT);
    }

    /**
     * Splits a list of SQL identifiers separated by a delimiter. A delimiter inside a
     * double-quoted identifier does not split. Each element is returned trimmed, with its quotes
     * kept.
     *
     * @param str the list to split
     * @param delim the delimiter
     * @return the identifiers in the order given
     * @throws ParseException if a quote is not terminated, an element is empty, or an element is
     *         malformed in its quoting
     */
    public static List<String> parseSQLIdentifiers(String str, char delim) throws ParseException {
        if (str == null) {
            throw new ParseException("Identifier list is null", 0);
        }
        return splitIdentifiers(str, delim);
    }

    /**
     * Splits str at each delim outside double quotes, trims every element and checks that each
     * is either an unquoted name without quotes or a single, whole quoted name.
     */
    private static List<String> splitIdentifiers(String str, char delim) throws ParseException {
        final List<String> result = new ArrayList<String>();
        boolean inQuote = false;
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if (c == QUOTE) {
                // A doubled quote inside a quoted name closes and reopens it, so it needs no
                // special case here.
                inQuote = !inQuote;
            } else if (c == delim && !inQuote) {
                result.add(checkElement(str, start, i));
                start = i + 1;
            }
        }
        if (inQuote) {
            throw new ParseException("Unterminated quote in: " + str, str.lastIndexOf(QUOTE));
        }
        result.add(checkElement(str, start, str.length()));
        return result;
    }

    /**
     * Returns the trimmed element str[start, end) after checking it is well-formed.
     */
    private static String checkElement(String str, int start, int end) throws ParseException {
        final String element = str.substring(start, end).trim();
        if (element.isEmpty()) {
            throw new ParseException("Empty identifier in: " + str, start);
        }
        if (element.charAt(0) == QUOTE) {
            if (!isFullyQuoted(element)) {
                throw new ParseException("Text after closing quote in: " + element, start);
            }
        } else if (element.indexOf(QUOTE) >= 0) {
            throw new ParseException("Unexpected quote in unquoted identifier: " + element,
                start);
        }
        return element;
    }

    /**
     * Tells whether s is one double-quoted name: it starts with a quote and its first quote that
     * is not doubled is its last character.
     */
    private static boolean isFullyQuoted(String s) {
        if (s.length() < 2 || s.charAt(0) != QUOTE) {
            return false;
        }
        int i = 1;
        while (i < s.length()) {
            if (s.charAt(i) == QUOTE) {
                if (i + 1 < s.length() && s.charAt(i + 1) == QUOTE) {
                    i += 2;
                    continue;
                }
                return i == s.length() - 1;
            }
            i++;
        }
        return false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Gives database connections.
     */
    public static abstract class ConnectionBuilder {

        /**
         * Opens a connection.
         *
         * @return a new connection
         * @throws SQLException if the connection cannot be opened
         */
        public abstract Connection getConnection() throws SQLException;

        /**
         * Opens a connection with extra connection properties.
         *
         * @param extra extra connection properties
         * @return a new connection
         * @throws SQLException if the connection cannot be opened
         */
        public abstract Connection getConnection(Properties extra) throws SQLException;
    }

    /**
     * Connection builder whose settings come from the subclass (typically read from a Hadoop
     * configuration). It connects either as the client that submits a job or from the cluster,
     * which may use its own TNS admin directory and wallet.
     */
    public static abstract class HadoopConnectionBuilder extends ConnectionBuilder {
        private static final String URL_PREFIX = "jdbc:oracle:thin:@";
        private static final String PROP_USER = "user";
        private static final String PROP_PASSWORD = "password";
        private static final String PROP_TNS_ADMIN = "oracle.net.tns_admin";
        private static final String PROP_WALLET_LOCATION = "oracle.net.wallet_location";

        private final boolean clusterConnection;

        /**
         * @param clusterConnection true to use the cluster TNS admin and wallet settings, false
         *        to use the client ones
         */
        public HadoopConnectionBuilder(boolean clusterConnection) {
            this.clusterConnection = clusterConnection;
        }

        protected abstract String getUser();

        protected abstract String getPassword();

        protected abstract String getUrl();

        protected abstract String getTNSEntry();

        protected abstract String getClientTNSAdmin();

        protected abstract String getClientWalletLocation();

        protected abstract String getClusterTNSAdmin();

        protected abstract String getClusterWalletLocation();

        /**
         * Opens a connection using the TNS entry if set, else the URL, with the given extra
         * properties plus user, password, TNS admin and wallet location.
         *
         * @param extra extra connection properties (may be null); not changed
         * @return a new connection
         * @throws SQLException if neither a TNS entry nor a URL is set, or the connection fails
         */
        @Override
        public Connection getConnection(Properties extra) throws SQLException {
            final Properties props = new Properties();
            if (extra != null) {
                props.putAll(extra);
            }

            final String tnsEntry = getTNSEntry();
            final String plainUrl = getUrl();
            final String url;
            if (!isBlank(tnsEntry)) {
                url = URL_PREFIX + tnsEntry.trim();
            } else if (!isBlank(plainUrl)) {
                url = plainUrl.trim();
            } else {
                throw new SQLException("Neither a TNS entry nor a JDBC URL is set");
            }

            final String user = getUser();
            if (user != null) {
                props.setProperty(PROP_USER, user);
            }
            final String password = getPassword();
            if (password != null) {
                props.setProperty(PROP_PASSWORD, password);
            }

            final String tnsAdmin = clusterConnection ? getClusterTNSAdmin() : getClientTNSAdmin();
            if (!isBlank(tnsAdmin)) {
                props.setProperty(PROP_TNS_ADMIN, tnsAdmin);
            }
            final String wallet = clusterConnection
                ? getClusterWalletLocation() : getClientWalletLocation();
            if (!isBlank(wallet)) {
                props.setProperty(PROP_WALLET_LOCATION, wallet);
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Connecting to " + url + " as " + user
                    + (clusterConnection ? " (cluster)" : " (client)"));
            }
            return DriverManager.getConnection(url, props);
        }
    }
}
