/*
 * A row-based entry point to DBParallelSplitFactory that passes isRow true, so chunking runs as a
 * ROW_SPLITTER task with by-row chunk sizes.
 */
package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

public class RowSplitFactory extends DBParallelSplitFactory
{
  private static Log LOG = LogFactory.getLog(RowSplitFactory.class);

  public static List<InputSplit> getDBInputSplit(Connection con, String owner, String table,
      ArrayList<String> colList, String where, int reqChunk) throws SQLException
  {
    return getDBInputSplit(con,owner,table,colList,
             where, true, reqChunk);
  }
}
