/*
 * Builds Hadoop input splits for one Oracle table from ROWID ranges that DBMS_PARALLEL_EXECUTE
 * computes. getDBInputSplit drives the flow. getChunk creates a uniquely named task and captures
 * the current SCN while the chunks are created. It then reads the chunk ROWID pairs into memory
 * and drops the chunks and the task. With zero chunks the work goes to SingleSplitFactory, and
 * with fewer chunks than requested the chunking is redone at chunk size 1.
 * getDBParallelInputSplits then groups consecutive chunks so that each split binds one ROWID range
 * into a shared query, read at the captured SCN.
 */
package oracle.hadoop.ctoh.split;

import java.sql.CallableStatement;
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

abstract class DBParallelSplitFactory
{
  private static Log LOG =
    LogFactory.getLog(DBParallelSplitFactory.class);


  /* SQL used for getting Chunks through DBMS ParalleL EXECUTE mechanism */
  private final static String CREATE_CHUNK_SQL =
    "{CALL SYS.DBMS_PARALLEL_EXECUTE.CREATE_CHUNKS_BY_ROWID(?,?,?," +
    "CASE WHEN ?=1 THEN TRUE ELSE FALSE END,?)}";

  private final static String  UNIQUE_TASK_NAME_SQL =
    "SELECT SYS.DBMS_PARALLEL_EXECUTE.GENERATE_TASK_NAME(?) FROM DUAL";

  private final static String CREATE_TASK_SQL =
    "{CALL SYS.DBMS_PARALLEL_EXECUTE.CREATE_TASK(?,?)}";

  private final static String  DROP_CHUNK_SQL =
    "{CALL SYS.DBMS_PARALLEL_EXECUTE.DROP_CHUNKS(?)}";

  private final static String  DROP_TASK_SQL =
    "{CALL SYS.DBMS_PARALLEL_EXECUTE.DROP_TASK(?)}";


  /**
   * Ordering by START_ROWID keeps neighbouring list entries as neighbouring ranges. A run of
   * chunks can then be covered by the first chunk's start and the last chunk's end.
   */
  private final static String CHUNK_QUERY =
    "SELECT START_ROWID, END_ROWID FROM " +
    "USER_PARALLEL_EXECUTE_CHUNKS WHERE TASK_NAME=? ORDER BY START_ROWID";


  /**
   * Asks the database for a unique task name based on "CTOH_" plus the key. An empty result raises
   * SQLException, so callers never get a null name.
   */
  protected static String generateTaskName(Connection con,
    String searchKey)
    throws SQLException
  {
    String rval;

    try (PreparedStatement pStmt =
      con.prepareStatement(UNIQUE_TASK_NAME_SQL))
    {
      pStmt.setString(1,"CTOH_"+searchKey);
      try (ResultSet rSet  = pStmt.executeQuery())
      {
        if (rSet.next())
          rval = rSet.getString(1);
        else
          throw new SQLException("Failed to get Unique Task Name");
      }
    }
    return rval;
  }



  /**
   * Registers the task under which chunks are created; it must run before callCreateChunk uses the
   * same name.
   */
  protected static void createTask(Connection con, String taskName,
    String comment)
    throws SQLException
  {
    try (CallableStatement cstmt =
      con.prepareCall(CREATE_TASK_SQL))
    {
      cstmt.setString(1,taskName);
      cstmt.setString(2,comment);
      cstmt.execute();
    }
  }


  /**
   * Removes the task's chunk rows. getChunk calls this before dropTask, after the chunks have been
   * copied into ChunkData.
   */
  protected static void dropChunk(Connection con, String taskName)
    throws SQLException
  {
    try (CallableStatement cstmt =
      con.prepareCall(DROP_CHUNK_SQL))
    {
      cstmt.setString(1,taskName);
      cstmt.execute();
    }

  }


  protected static void dropTask(Connection con, String taskName)
    throws SQLException
  {
    try (CallableStatement cstmt =
      con.prepareCall(DROP_TASK_SQL))
    {
      cstmt.setString(1,taskName);
      cstmt.execute();
    }
  }





  /**
   * Builds the SELECT list with the no_parallel hint, passing each column, the owner and the table
   * through MiscUtils.enquoteDouble. The WHERE part is added by the caller.
   */
  private static String getSelectStmt(String owner, String table,
    ArrayList<String> colList)
  {
    String delimiter = "";
    StringBuilder sQuery = new StringBuilder(1024);
    sQuery.append("SELECT /*+ no_parallel */ "); // Don't use Parallel Operation

    for (String col : colList)
    {
      sQuery.append(delimiter)
            .append(MiscUtils.enquoteDouble(col));
      delimiter = ", ";
    }
    sQuery.append(" FROM ").append(MiscUtils.enquoteDouble(owner))
          .append(".").append(MiscUtils.enquoteDouble(table));

    return sQuery.toString();
  }


  /**
   * The two ROWID placeholders always come first, so they are bind positions 1 and 2 for every
   * split. A user filter is wrapped in parentheses so an OR cannot widen the range: "x=1 OR y=2"
   * gives "(ROWID BETWEEN ? and ?) AND  ( x=1 OR y=2 ) ". Null or blank input keeps only the
   * range.
   */
  private static String getCompleteWhereClause(String where)
  {
    String rval = "(ROWID BETWEEN ? and ?)";
    boolean nonEmptyWhere = (where != null) &&
                            (where.trim().length() != 0);

    if (nonEmptyWhere) // Append the user where clause only if non-empty
    {
      int bufSize = rval.length() + where.length() + 15;
      StringBuilder sb = new StringBuilder(bufSize);
      sb.append(rval).append(" AND ")
        .append(" ( ").append(where).append(" ) ");
      rval = sb.toString();
    }


    return rval;
  }



  /**
   * Copies every chunk of the task into a ChunkData tagged with the given SCN. This must happen
   * before dropChunk clears those rows; if no chunk rows are returned, size() is 0.
   */
  protected static DBSplitUtil.ChunkData getTaskChunkInfo(Connection con, String taskName,
    long scn)
    throws SQLException
  {
    DBSplitUtil.ChunkData chunkInfo = new DBSplitUtil.ChunkData(scn);

    try (PreparedStatement pStmt = con.prepareStatement(CHUNK_QUERY))
    {
      pStmt.setString(1,taskName);
      try (ResultSet rSet  = pStmt.executeQuery())
      {
        while (rSet.next())
          chunkInfo.add(rSet.getString(1),rSet.getString(2));
      }
    }

    return chunkInfo;
  }





  /**
   * Reads the SCN before creating chunks, so the caller can pair the chunks with that SCN. A
   * negative SCN throws before any chunking call.
   */
  protected static long callCreateChunk(Connection con,
    String taskName, String owner, String table, boolean byRowId, int chunkSz)
    throws SQLException
  {
    long scn = DBSplitUtil.getCurrentOracleSCN(con);

    if (scn > -1)
    {
      try (CallableStatement cstmt = con.prepareCall(CREATE_CHUNK_SQL))
      {
        cstmt.setString(1,taskName);
        cstmt.setString(2,owner);
        cstmt.setString(3,table);

        // The boolean is sent as integer 1 or 0, and the CASE in CREATE_CHUNK_SQL turns it into
        // the PL/SQL BOOLEAN argument.
        if (byRowId)
          cstmt.setInt(4,1);
        else
          cstmt.setInt(4,0);

        cstmt.setInt(5,chunkSz);
        cstmt.executeUpdate();
      }
    }
    else
    {
      throw new SQLException("Invalid scn number");
    }

    return scn;
  }




  /**
   * Spreads the chunks over reqChunk groups with GroupDivision. For example, 10 chunks and 4
   * splits give groups of 3, 3, 2 and 2, so the first split runs from chunk 0's start to chunk 2's
   * end. With fewer chunks than reqChunk, fewer splits come out, for example 2 chunks give 2
   * splits.
   */
  protected static List<InputSplit> getDBParallelInputSplits(
    String owner, String table, ArrayList<String> colList,
    DBSplitUtil.ChunkData chunkInfo, String where, int reqChunk)
  {
    ArrayList<InputSplit> splitList = new ArrayList<>(reqChunk);
    String sQuery = getSelectStmt(owner, table, colList);
    String wQuery = getCompleteWhereClause(where);
    // The length is only a capacity hint for the builder; it does not limit the query.
    int queryLen = sQuery.length() +
            ((wQuery != null) ? wQuery.length() + 15 : 1);
    StringBuilder query = new StringBuilder(queryLen);
    query.append(sQuery);
    query.append(" WHERE ");
    query.append(wQuery);
    sQuery = query.toString();

    int reqInfocnt = chunkInfo.size();

    DBSplitUtil.GroupDivision gd =
      new DBSplitUtil.GroupDivision(reqInfocnt, reqChunk);
    int startPos = 0;

    for (int numRec : gd)
    {
      // A zero-size group would have no chunk to take ROWIDs from, so it yields no split.
      if (numRec == 0) // Ignore chunks with no recocount. Skip to next chunk
        continue;
      int endPos = startPos + numRec;
      String startRowId = chunkInfo.getStartRowID(startPos);
      // endPos - 1 is the last chunk in this group, and its END_ROWID closes the BETWEEN range.
      String endRowId = chunkInfo.getEndRowID(endPos - 1);

      String[] binds = new String[] {startRowId, endRowId};
      // All splits share the same query text and SCN; only the two bound ROWIDs differ.
      DBInputSplit dbSplit =
        new DBInputSplit(new DBParallelInputSplit(sQuery, binds,
          chunkInfo.getSCN()));

      splitList.add(dbSplit);
      startPos = endPos;

    }

    if (LOG.isDebugEnabled())
      printSplitList(splitList);

    return splitList;
  }


  /**
   * Chunks are read into memory before the chunks and the task are dropped. The drops also run
   * when a step throws, so no task stays behind.
   */
  private static DBSplitUtil.ChunkData getChunk(Connection con, String owner,
    String table, boolean isRow, int chunkSz)
    throws SQLException
  {
    // The type string serves as both the task-name key and the task comment.
    String taskType = (isRow) ? "ROW_SPLITTER" : "BLOCK_SPLITTER";

    String taskName = generateTaskName(con,taskType);
    createTask(con,taskName,"Task for creating " + taskType);


    try
    {
      long scn = callCreateChunk(con,taskName,owner,table, isRow, chunkSz);


      return getTaskChunkInfo(con, taskName, scn);
    }
    finally
    {
      dropChunk(con,taskName);
      dropTask(con,taskName);
    }
  }


  /**
   * The first pass uses chunk size Integer.MAX_VALUE to get the coarsest chunking. If that yields
   * fewer chunks than reqChunk, for example 3 against 8, chunking is redone at size 1 for more and
   * smaller chunks. The retried result goes straight to split building.
   */
  protected static List<InputSplit> getDBInputSplit (Connection con,
    String owner, String table, ArrayList<String> colList,
    String where, boolean isRow, int reqChunk)
    throws SQLException
  {

    DBSplitUtil.ChunkData chunkData = getChunk(con,owner,table,
                         isRow,Integer.MAX_VALUE);

    if ((chunkData.size() == 0)) // Single
    {
      if (LOG.isInfoEnabled())
        LOG.info("Using SingleSplit as number of row chunks is 0");
      return SingleSplitFactory.
        getDBInputSplit(con,owner,table,colList,where, reqChunk);
    }
    else if (chunkData.size() < reqChunk) // May be need to estimate higher chunk
    {
      if (LOG.isInfoEnabled())
        LOG.info("Minimum number of chunks " + chunkData.size()
          + " < " + reqChunk);

      chunkData = getChunk(con,owner,table,isRow,1);
    }

    if (LOG.isInfoEnabled())
      LOG.info("Number of Chunks: " + chunkData.size());

    return getDBParallelInputSplits(owner,table,colList,
      chunkData,where, reqChunk);
  }


  /**
   * Writes each split's toString at debug level; the caller already checks the debug level before
   * calling.
   */
  private static void printSplitList(ArrayList<InputSplit> splitList)
  {
    for ( InputSplit split : splitList)
      if (LOG.isDebugEnabled())
        LOG.debug("\n" + split);
  }

}
