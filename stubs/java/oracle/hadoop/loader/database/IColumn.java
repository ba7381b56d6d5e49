/*
 * Stand-in for the loader library's IColumn, which cannot be had here: a column of a table that
 * rows are built for.
 */
package oracle.hadoop.loader.database;

public interface IColumn {
    /** @return the column name */
    String getName();

    /** @return the database's type code, such as 1 for VARCHAR2 or 2 for NUMBER */
    int getDataType();
}
