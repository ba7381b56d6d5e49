/*
 * Static helpers that link JDBC result-set metadata with the loader's table model. getDBContext
 * stores the session time zone in the configuration before it creates a database context. getTable
 * walks the result-set columns in order, looks each one up in the table metadata, renames it
 * through an optional map and adds a matching column definition to a TableBuilder, failing with
 * SQLException on types it cannot map. The other helpers list a table's column names from JDBC
 * database metadata and read an approximate row count from SYS.ALL_TABLES, falling back to
 * Integer.MAX_VALUE when that count is missing or cannot be read.
 */
package oracle.hadoop.ctoh;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import oracle.hadoop.loader.Utils;
import oracle.hadoop.loader.database.DBContext;
import oracle.hadoop.loader.database.ITable;
import oracle.hadoop.loader.database.TableBuilder;
import oracle.hadoop.loader.metadata.Column;
import oracle.hadoop.loader.metadata.DBMetadata;
import oracle.hadoop.loader.metadata.Enums;
import oracle.hadoop.loader.metadata.Table;
import oracle.jdbc.OracleResultSetMetaData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Database-related utility methods.
 */
public final class DatabaseUtil {

    private static final Log LOG = LogFactory.getLog(DatabaseUtil.class);

    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private DatabaseUtil() {
    }

    /**
     * Given a column name, get its actual name specified by the
     * user mapping. Use the column name returned by ResultSet
     * if mapping does not have it.
     *
     * @param map_ Column mapping
     * @param resultsetColumn Column name returned by ResultSet object
     * @return Column name specified by user or resultset column if
     * user column is not mapped.
     */
    private static String getColumnName(Map<String, String> map_, String resultsetColumn) {
        // A null map means no renaming, so every column keeps the name the ResultSet reports.
        if (null == map_) {
            return resultsetColumn;
        }

        String columnName = map_.get(resultsetColumn);
        // Example: with the map {EMP_ID -> ID}, the column NAME is not found, so a warning is
        // logged and NAME itself is returned.
        if (null == columnName) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Column " + resultsetColumn
                    + " obtained from ResultSet is not mapped to a Column");
            }
            return resultsetColumn;
        }
        return columnName;
    }

    /**
     * Gets Database Context
     *
     * @param conf This contains Database Credentials which is used to connect to the Database
     * @param metadata The DBMetadata of the table.
     * @return DBContext This object can be used to get properties of Database to which it is
     * connected to.
     */
    static DBContext getDBContext(Configuration conf, DBMetadata metadata) throws SQLException {
        //Set the session time zone.
        conf.set("oracle.hadoop.loader.connection.sessionTimezone",
            ConfProperty.getSessionTimezone(conf));
        //Creates a Database Context Object
        return Utils.createDBContext(conf, metadata);
    }

    /**
     * Always throws after logging, so a switch case that calls it ends the loop and no table is
     * built.
     */
    private static void throwSQLException(String msg) throws SQLException {
        if (LOG.isErrorEnabled()) {
            LOG.error(msg);
        }
        throw new SQLException(msg);
    }

    /**
     * Builds the sink table with its columns in result-set order rather than table-metadata order,
     * typed from the table metadata and named through columnMap_.
     */
    static ITable getTable(
        DBContext context,
        DBMetadata metadata,
        OracleResultSetMetaData rsMetadata_,
        Map<String, String> columnMap_
    ) throws SQLException {
        Table table_ = metadata.getTable();
        String tableOwner = table_.getOwner();
        String tableName = table_.getName();
        // Owner and name come from the metadata table, not from the mapping, so only column names
        // are renamed.
        TableBuilder tableBuilder = new TableBuilder(context, tableOwner, tableName, true);

        //These variables would be re-purposed many times .
        String sourceColumnName, sinkColumnName;
        Enums.COL_TYPE colType;

        // JDBC result-set columns are numbered from 1, hence the loop runs from 1 to
        // getColumnCount inclusive.
        for (int i = 1, noOfColumns = rsMetadata_.getColumnCount(); i <= noOfColumns;
             i++) {

            sourceColumnName = rsMetadata_.getColumnName(i);
            Column column = table_.getColumn(sourceColumnName);
            colType = column.getColumnType();
            // The metadata lookup above uses the source name while the builder gets the sink name;
            // for example, with the map {SAL -> SALARY}, the type is taken from SAL and the new
            // column is named SALARY.
            sinkColumnName = getColumnName(columnMap_, sourceColumnName);

            switch (colType) {

                case VARCHAR2:
                    // The national-character flag picks the NVARCHAR2 variant; both byte length
                    // and character length are passed through unchanged.
                    if (column.isNChar()) {
                        tableBuilder.addNVarchar2(
                            sinkColumnName,
                            column.getLength(),
                            column.getCharLength()
                        );
                    } else {
                        tableBuilder.addVarchar2(
                            sinkColumnName,
                            column.getLength(),
                            column.getCharLength()
                        );
                    }
                    break;

                case NUMBER:
                    // Precision and scale are copied as stored in the column metadata.
                    tableBuilder.addNumber(
                        sinkColumnName,
                        column.getPrecision(),
                        column.getScale()
                    );
                    break;
                case DATE:
                    tableBuilder.addDate(sinkColumnName);
                    break;
                case RAW:
                    tableBuilder.addRaw(sinkColumnName, column.getLength());
                    break;
                case CHAR:
                    if (column.isNChar()) {
                        tableBuilder.addNChar(
                            sinkColumnName,
                            column.getLength(),
                            column.getCharLength()
                        );
                    } else {
                        tableBuilder.addChar(
                            sinkColumnName,
                            column.getLength(),
                            column.getCharLength()
                        );
                    }
                    break;

                case BINARY_FLOAT:
                    tableBuilder.addBinaryFloat(sinkColumnName);
                    break;

                case BINARY_DOUBLE:
                    tableBuilder.addBinaryDouble(sinkColumnName);
                    break;

                case TIMESTAMP:
                    // The column scale is the only size argument passed for TIMESTAMP.
                    tableBuilder.addTimestamp(sinkColumnName, column.getScale());
                    break;

                case TIMESTAMPTZ:
                    // Time-zone timestamps are rejected, so selecting a TIMESTAMPTZ or
                    // TIMESTAMPLTZ column fails the whole table build.
                    throwSQLException("Unsupported Type "
                        + colType.name() + " for column " + sourceColumnName);
                    break;

                case INTERVALYM:
                    // Year-month intervals pass only precision, while day-second intervals below
                    // also pass scale.
                    tableBuilder.addIntervalYM(
                        sinkColumnName,
                        column.getPrecision()
                    );
                    break;

                case INTERVALDS:
                    tableBuilder.addIntervalDS(
                        sinkColumnName,
                        column.getPrecision(), column.getScale()
                    );
                    break;

                case TIMESTAMPLTZ:
                    throwSQLException("Unsupported Type " + colType.name()
                        + " for column " + sourceColumnName);
                    break;

                case CLOB:
                    // The NClob flag selects the national-character LOB variant.
                    if (column.isNClob()) {
                        tableBuilder.addNClob(sinkColumnName);
                    } else {
                        tableBuilder.addClob(sinkColumnName);
                    }
                    break;

                case BLOB:
                    tableBuilder.addBlob(sinkColumnName);
                    break;

                case ROWID:
                    tableBuilder.addRowID(sinkColumnName);
                    break;

                case UROWID:
                    tableBuilder.addURowID(sinkColumnName);
                    break;

                case UNSUPPORTED:
                    // Columns whose type the metadata marks UNSUPPORTED also abort the build.
                    throwSQLException("Unsupported Type for column " + sourceColumnName);
                    break;

                default:
                    // Reached only for a type constant with no case above.
                    throwSQLException("Encountered a bug for column " + sourceColumnName);
                    break;

            }

        }
        // Called only after every result-set column has been added without error.
        return tableBuilder.createTable();
    }

    static ITable getTable(
        DBContext context,
        OracleResultSetMetaData rsMetadata_,
        String tabowner,
        String tabname,
        Map<String, String> columnMap_
    ) throws SQLException {
        throw new UnsupportedOperationException("This Method has not been implemented yet");
    }

    /**
     * Lists column names in the order DatabaseMetaData.getColumns returns them. Owner and name are
     * JDBC schema and table name patterns, so "_" and "%" act as wildcards; the null column
     * pattern selects all columns. The list is empty when no table matches.
     */
    static ArrayList<String> getTableColumns(
        Connection sqlConn, String tabOwner, String tabName
    ) throws SQLException {

        // Try-with-resources closes the metadata ResultSet on both return and exception.
        try (ResultSet rs = sqlConn
            .getMetaData()
            .getColumns(null, tabOwner, tabName,
                null)) {

            // Use an ArrayList to iteratively populate col names.
            final ArrayList<String> tgtCols = new ArrayList<>();
            while (rs.next()) {
                tgtCols.add(rs.getString("COLUMN_NAME"));
            }
            return tgtCols;
        }
    }

    /**
     * Get approximate table #rows from SYS.ALL_TABLES.
     *
     * @param connection JDBC connection
     * @param owner Owner of the table
     * @param tableName Name of the table
     * @return long # of rows in the specified table.
     */
    static long getApproxTableNumRows(
        Connection connection, String owner, String tableName
    ) {
        // The default is widened to long and kept when the query fails or finds no row.
        long result = Integer.MAX_VALUE;
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT NUM_ROWS FROM SYS.ALL_TABLES WHERE OWNER=? AND TABLE_NAME=?")) {
            ps.setString(1, owner);
            ps.setString(2, tableName);
            ResultSet rs = ps.executeQuery();
            // When the table is not visible in ALL_TABLES, no row comes back and the default
            // stays.
            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (SQLException e) {
            // The exception is logged and not rethrown, so callers always get a positive count.
            if (LOG.isWarnEnabled()) {
                LOG.warn("Failed to get row-count from ALL_TABLES for " + owner + "." + tableName,
                    e
                );
            }
        }

        // A NULL NUM_ROWS is read as 0; fall back to Integer.MAX_VALUE when not positive.
        if (result <= 0) {
            return Integer.MAX_VALUE;
        }
        return result;
    }

}
