/*
 * Stand-in for the database driver's result set interface, which cannot be had here: a result set
 * that also gives a column's value as an oracle.sql.Datum. Implemented by oracle.jdbc.OracleDriver.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.Datum;

public interface OracleResultSet extends ResultSet {

    /**
     * @param column 1-based column index
     * @return the column's value in the encoding of oracle.sql.Datum, or null for SQL NULL
     */
    Datum getOracleObject(int column) throws SQLException;
}
