/*
 * Stand-in for the loader library's TableRowBuilder, which cannot be had here: makes the row that
 * a reader fills for each record of a table.
 */
package oracle.hadoop.loader.database;

import oracle.hadoop.loader.OraLoaderException;

public class TableRowBuilder {
    private final DBContext context;
    private final ITable table;

    public TableRowBuilder(DBContext context, ITable table) {
        this.context = context;
        this.table = table;
    }

    /**
     * @return an empty row of the table, its text in the database character set
     * @throws OraLoaderException if the database character set is not supported
     */
    public TableRow createTableRow() throws OraLoaderException {
        return new TableRow(table, context.getCharset());
    }
}
