/*
 * Stand-in for the loader library's DBMetadata, which cannot be had here: reads a table's columns
 * from the database's ALL_TAB_COLUMNS and the database's parameters from NLS_DATABASE_PARAMETERS.
 */
package oracle.hadoop.loader.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.hadoop.loader.OraLoaderException;

public class DBMetadata {
    private static final String COLUMNS_SQL = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH,"
        + " CHAR_LENGTH, DATA_PRECISION, DATA_SCALE, CHARACTER_SET_NAME FROM ALL_TAB_COLUMNS"
        + " WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID";
    private static final String PARAMETERS_SQL =
        "SELECT PARAMETER, VALUE FROM NLS_DATABASE_PARAMETERS";
    /** the scale that marks a NUMBER declared without precision and scale */
    private static final int FLOATING_SCALE = -127;

    private final Table table;
    private final Map<String, String> dbProps = new LinkedHashMap<>();

    /**
     * @throws OraLoaderException if the table has no columns the connection can see
     */
    public DBMetadata(Connection conn, String schema, String tableName)
        throws SQLException, OraLoaderException {
        Map<String, Column> columns = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(COLUMNS_SQL)) {
            ps.setString(1, schema);
            ps.setString(2, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1), toColumn(rs));
                }
            }
        }
        if (columns.isEmpty()) {
            throw new OraLoaderException("No column found for table " + schema + "." + tableName);
        }
        table = new Table(schema, tableName, columns);

        try (PreparedStatement ps = conn.prepareStatement(PARAMETERS_SQL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                dbProps.put(rs.getString(1), rs.getString(2));
            }
        }
    }

    private static Column toColumn(ResultSet rs) throws SQLException {
        // Type names may carry a size, such as TIMESTAMP(6) WITH TIME ZONE
        final String typeName = rs.getString(2).replaceAll("\\(\\d+\\)", "");
        final boolean national = typeName.matches("N(VARCHAR2|CHAR|CLOB)")
            || "NCHAR_CS".equals(rs.getString(7));
        final int length = rs.getInt(3);
        final int charLength = rs.getInt(4);
        int precision = rs.getInt(5);
        int scale = rs.getInt(6);
        if (rs.wasNull() && "NUMBER".equals(typeName)) {
            scale = FLOATING_SCALE;
        }
        return new Column(toColumnType(typeName), national, length, charLength, precision, scale);
    }

    private static Enums.COL_TYPE toColumnType(String typeName) {
        switch (typeName) {
        case "VARCHAR2":
        case "NVARCHAR2":
            return Enums.COL_TYPE.VARCHAR2;
        case "CHAR":
        case "NCHAR":
            return Enums.COL_TYPE.CHAR;
        case "NUMBER":
        case "FLOAT":
            return Enums.COL_TYPE.NUMBER;
        case "TIMESTAMP WITH TIME ZONE":
            return Enums.COL_TYPE.TIMESTAMPTZ;
        case "TIMESTAMP WITH LOCAL TIME ZONE":
            return Enums.COL_TYPE.TIMESTAMPLTZ;
        case "INTERVAL YEAR TO MONTH":
            return Enums.COL_TYPE.INTERVALYM;
        case "INTERVAL DAY TO SECOND":
            return Enums.COL_TYPE.INTERVALDS;
        case "NCLOB":
            return Enums.COL_TYPE.CLOB;
        default:
            try {
                return Enums.COL_TYPE.valueOf(typeName);
            } catch (IllegalArgumentException e) {
                return Enums.COL_TYPE.UNSUPPORTED;
            }
        }
    }

    public Table getTable() {
        return table;
    }

    /** @return the database's parameters by name */
    public Map<String, String> getDBProps() {
        return dbProps;
    }
}
