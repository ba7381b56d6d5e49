/*
 * Stand-in for the loader library's ITable, which cannot be had here: the table that datapump
 * rows are written for.
 */
package oracle.hadoop.loader.database;

import java.util.List;

public interface ITable {
    /** @return the columns, in row order */
    List<IColumn> getColumns();

    /** @return the table metadata text that the datapump files carry */
    String getDPMetadata();
}
