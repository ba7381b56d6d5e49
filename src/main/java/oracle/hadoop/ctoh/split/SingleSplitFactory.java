/*
 * Builds exactly one split holding a single full-table SELECT, with the user filter added only
 * when non-blank. The query is paired with the current SCN; the other factories fall back to this
 * when they find no chunks or partitions.
 */
package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.utils.MiscUtils;

import org.apache.hadoop.mapreduce.InputSplit;

public class SingleSplitFactory
{
  public static List<InputSplit> getDBInputSplit(Connection con, String owner, String table,
      ArrayList<String> colList, String where, int reqSplit) throws SQLException
  {

    ArrayList<InputSplit> splitList = new ArrayList<>(1);
    String delimeter = "";

    StringBuilder query = new StringBuilder(1024);
    query.append("SELECT ");

    for (String col: colList)
    {
      query.append(delimeter).
            append(MiscUtils.enquoteDouble(col));
      delimeter = ", ";
    }
    query.append(" FROM ").append(MiscUtils.enquoteDouble(owner)).
      append(".").append(MiscUtils.enquoteDouble(table));

    // A null or blank filter leaves the query with no WHERE clause, so the split reads the whole
    // table.
    if (where != null && where.trim().length() != 0)
      query.append(" WHERE ").append(where);


    // The SCN is read after the query text is built; it is carried in the split as the point in
    // time to read at.
    long scn = DBSplitUtil.getCurrentOracleSCN(con);

    DBInputSplit dbSplit = new DBInputSplit(new SingleInputSplit(query.toString(),scn));
    splitList.add(dbSplit);

    return splitList;
  }

}
