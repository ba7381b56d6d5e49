/*
 * Stand-in for the database driver's internal statement interface, which cannot be had here: a
 * statement that can be asked to read as of a snapshot. Implemented by oracle.jdbc.OracleDriver,
 * which takes the snapshot number but does not act on it.
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {

    /**
     * @param scn the snapshot to read as of
     */
    void setSnapshotSCN(long scn) throws SQLException;
}
