/*
 * Stand-in for the database driver's internal connection interface, which cannot be had here: a
 * connection that tells the database's current snapshot number. Implemented by
 * oracle.jdbc.OracleDriver.
 */
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    /**
     * @return a number that grows with each new transaction of the database
     */
    long getCurrentSCN() throws SQLException;
}
