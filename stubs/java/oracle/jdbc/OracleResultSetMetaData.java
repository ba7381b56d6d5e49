/*
 * Stand-in for the database driver's result set metadata interface, which cannot be had here. It
 * adds nothing to java.sql.ResultSetMetaData. Implemented by oracle.jdbc.OracleDriver.
 */
package oracle.jdbc;

import java.sql.ResultSetMetaData;

public interface OracleResultSetMetaData extends ResultSetMetaData {
}
