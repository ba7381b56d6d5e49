/*
 * Helpers shared by the split factories. They read the connection's current Oracle SCN, hold a
 * task's chunk ROWID ranges in ChunkData, and divide a count of items into near-equal groups with
 * GroupDivision.
 */
package oracle.hadoop.ctoh.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.jdbc.internal.OracleConnection;

final class DBSplitUtil
{
  private DBSplitUtil()
  {
  }


  /**
   * Unwraps the connection to OracleConnection, so a connection that is not Oracle-backed fails in
   * unwrap with SQLException.
   */
  static long getCurrentOracleSCN(Connection con)
    throws SQLException
  {
    OracleConnection ocon = con.unwrap(OracleConnection.class);

    return ocon.getCurrentSCN();
  }


  /**
   * Two parallel lists that add keeps the same length, so index i of each list is one chunk's
   * start and end ROWID. size() counts the starts.
   */
  static class ChunkData
  {
    private final long scn;
    private final ArrayList<String> startRowIDList;
    private final ArrayList<String> endRowIDList;


    ChunkData(long scn)
    {
      this.scn = scn;
      this.startRowIDList = new ArrayList<String>();
      this.endRowIDList = new ArrayList<String>();
    }

    void add(String startRowId, String endRowID)
    {
      this.startRowIDList.add(startRowId);
      this.endRowIDList.add(endRowID);
    }


    String getStartRowID(int index)
    {
      return this.startRowIDList.get(index);
    }

    String getEndRowID(int index)
    {
      return this.endRowIDList.get(index);
    }


    long getSCN()
    {
      return this.scn;
    }

    int size()
    {
      return this.startRowIDList.size();
    }
  }


  /**
   * Yields group sizes that sum to numElem. The first rem groups get one extra item: 10 items over
   * 4 groups give rem 2 and quo 2, so 3, 3, 2, 2.
   */
  static class GroupDivision implements Iterable<Integer>
  {
    private final int numGroup;
    private final int numElem;
    private final int rem;
    private final int quo;


    /**
     * Zero items is allowed and yields no groups; a group count of zero or less is rejected before
     * the % and / below.
     */
    GroupDivision(int numElem, int numGroup)
    {
      if (numElem < 0)
        throw new IllegalArgumentException("Number of elements: "
          + numElem + " must be >= 0");
      else if (numGroup <= 0)
        throw new IllegalArgumentException("Groups: "
          + numGroup + " must be > 0");

      this.numGroup = numGroup;
      this.numElem = numElem;
      this.rem = numElem % numGroup;
      this.quo = numElem / numGroup;
    }

    @Override
    public Iterator<Integer> iterator()
    {
      return new Iterator<Integer>()
      {
        private int endOffset = 0;
        private int groupIndex = 0;


        @Override
        public boolean hasNext()
        {
          // Iteration stops once all items are used, so 2 items over 4 groups yield only 1 and 1.
          return (endOffset < numElem);
        }

        @Override
        public Integer next()
        {
          if (!hasNext())
            throw new NoSuchElementException("No more groups");

          int curGrpSize = (groupIndex < rem) ? quo + 1 : quo;
          int startOffset = this.endOffset;
          this.endOffset += curGrpSize;

          if (this.endOffset > numElem)
          {
            this.endOffset = numElem;
            curGrpSize = this.endOffset - startOffset;
          }
          this.groupIndex++;

          return curGrpSize;
        }

        @Override
        public void remove()
        {
          throw new UnsupportedOperationException("Remove not Supported");
        }
      };
    }
  }
}
