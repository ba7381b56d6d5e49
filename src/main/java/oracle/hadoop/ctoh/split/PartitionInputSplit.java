/*
 * A serializable split whose query is a UNION ALL over several table partitions, read at a fixed
 * SCN. The partition names are written into the query text, so there are no binds, and the
 * partition count serves as the split length.
 */
package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class PartitionInputSplit extends QueryInputSplit
{
  private String query;
  private long scn;
  private long numUnions;


  /**
   * Left empty so the split can be built bare and then filled by readFields.
   */
  PartitionInputSplit()
  {
  }

  PartitionInputSplit(String query, long scn, long numUnions)
  {
    this.query = query;
    this.scn = scn;
    this.numUnions = numUnions;
  }


  @Override
  public String getQuery()
  {
    return query;
  }


  @Override
  public String[] getBindings()
  {
    return new String[]{};
  }

  @Override
  public long getSCN()
  {
    return this.scn;
  }

  @Override
  public long getLength()
    throws IOException, InterruptedException
  {
    return numUnions;
  }


  @Override
  public String[] getLocations()
    throws IOException, InterruptedException
  {
    return new String[] {};
  }

  /**
   * Field order must match readFields exactly.
   */
  @Override
  public void write(DataOutput out)
    throws IOException
  {
    out.writeUTF(this.query);
    out.writeLong(this.scn);
    out.writeLong(this.numUnions);
  }

  @Override
  public void readFields(DataInput in)
    throws IOException
  {
    this.query = in.readUTF();
    this.scn = in.readLong();
    this.numUnions = in.readLong();
  }

  @Override
  public String toString()
  {
    // Puts each UNION ALL on its own line so logged queries stay readable.
    return this.query.replaceAll("UNION ALL","\nUNION ALL\n");
  }
}
