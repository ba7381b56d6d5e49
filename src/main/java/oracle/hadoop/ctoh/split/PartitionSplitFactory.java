/*
 * Builds partition-based input splits. It reads the SCN and lists the table's partitions from
 * ALL_TAB_PARTITIONS, then uses GroupDivision to spread the partitions over numSplits groups. Each
 * group becomes one PartitionInputSplit whose query joins one SELECT per partition with UNION ALL,
 * and every split shares the one SCN. If the table has no partitions, the work goes to
 * SingleSplitFactory instead.
 */
package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.hadoop.utils.MiscUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.InputSplit;

public class PartitionSplitFactory
{
  private static final Log LOG =
    LogFactory.getLog(PartitionSplitFactory.class);

  /**
   * The query has no ORDER BY, so partitions are grouped in whatever order the database returns
   * them.
   */
  private static final String PARTITION_SQL =
      "SELECT /*+ no_parallel */"
      + " PARTITION_NAME FROM ALL_TAB_PARTITIONS "
      + "WHERE TABLE_OWNER = ? AND TABLE_NAME = ? ";

  public static List<InputSplit> getDBInputSplit(
      Connection con, String owner, String table, ArrayList<String> colList,
      String where, int numSplits)
      throws SQLException
  {
    // The SCN is read before the partitions are listed, and all splits use it so they read the
    // same point in time.
    long scn = DBSplitUtil.getCurrentOracleSCN(con);
    ArrayList<String> partiNameList = new ArrayList<>(numSplits);

    try (PreparedStatement stmt = con.prepareStatement(PARTITION_SQL))
    {
      stmt.setString(1, owner);
      stmt.setString(2, table);
      try (ResultSet rs = stmt.executeQuery())
      {
        while (rs.next())
          partiNameList.add(rs.getString(1));
      }
    }
    if (LOG.isInfoEnabled())
      LOG.info("Number of Partitions: " + partiNameList.size());

    if (partiNameList.size() == 0)
    {
      if (LOG.isInfoEnabled())
        LOG.info("Single SingleSplit as number of partitions is 0");
      return SingleSplitFactory.getDBInputSplit(con, owner, table, colList,
               where, numSplits);
    }

    return getPartitionSplit(owner, table, colList, where,
             numSplits, scn, partiNameList);
  }

  /**
   * Ends with the keyword PARTITION, so the caller appends "(name)" to aim each branch at one
   * partition.
   */
  private static String getSelectStmtPiece(String owner, String table,
      ArrayList<String> colList)
  {
    String delimiter = "";
    StringBuilder sQuery = new StringBuilder(1024);
    sQuery.append("SELECT /*+ no_parallel */ ");

    for (String col : colList)
    {
      sQuery.append(delimiter).append(MiscUtils.enquoteDouble(col));
      delimiter = ", ";
    }
    sQuery.append(" FROM ").append(MiscUtils.enquoteDouble(owner))
          .append(".").append(MiscUtils.enquoteDouble(table))
          .append(" PARTITION");

    return sQuery.toString();
  }

  /**
   * Five partitions over 2 splits give groups of 3 and 2. The first query is then "...
   * PARTITION(P1) WHERE w UNION ALL ... PARTITION(P2) WHERE w UNION ALL ... PARTITION(P3) WHERE
   * w". The filter is repeated in every branch because each UNION ALL branch is a separate SELECT.
   */
  private static List<InputSplit> getPartitionSplit(String owner, String table,
      ArrayList<String> colList, String where, int numSplits,
      long scn, ArrayList<String> partiNameList)
  {
    ArrayList<InputSplit> splitList = new ArrayList<>(numSplits);
    String sQuery = getSelectStmtPiece(owner, table, colList);

    boolean wherePresent = (where != null && where.trim().length() != 0);

    final String unionAll = " UNION ALL ";

    DBSplitUtil.GroupDivision gd = new DBSplitUtil.GroupDivision(
                                     partiNameList.size(), numSplits);
    int startPos = 0;

    for (int numRec : gd)
    {
      int endPos = startPos + numRec;
      // The builder length is only a capacity estimate; the extra 30 characters per partition
      // leave room for the name and the separators.
      int queryLen = (sQuery.length() + 30) * (endPos - startPos) + 1;

      StringBuilder query = new StringBuilder(queryLen);
      for (int i = startPos; i < endPos; i++)
      {
        if (i != startPos)
          query.append(unionAll);
        query.append(sQuery)
             .append("(")
             .append(partiNameList.get(i))
             .append(")");
        if(wherePresent)
          query.append(" WHERE ").append(where);
      }

      DBInputSplit dbSplit = new DBInputSplit(
                                  new PartitionInputSplit(query.toString(),
                                                          scn,
                                                          (endPos-startPos) ));
      splitList.add(dbSplit);

      startPos = endPos;

    }
    return splitList;
  }

}
