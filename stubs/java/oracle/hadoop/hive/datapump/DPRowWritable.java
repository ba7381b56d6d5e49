/*
 * Stand-in for the datapump input format's DPRowWritable, which cannot be had here: holds the row
 * that DPInputFormat's reader last read.
 */
package oracle.hadoop.hive.datapump;

import oracle.hadoop.loader.database.TableRow;

public class DPRowWritable {
    private final TableRow tableRow;

    public DPRowWritable(TableRow tableRow) {
        this.tableRow = tableRow;
    }

    public TableRow getTableRow() {
        return tableRow;
    }
}
