/*
 * A serializable split that carries one whole query, with no binds, plus the SCN to read it at.
 * Its length is fixed at 1 and it lists no locations, so it holds no size or placement data.
 */
package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class SingleInputSplit extends QueryInputSplit
{
  private String query;
  private long scn;


  /**
   * Left empty so the split can be built bare and then filled by readFields.
   */
  SingleInputSplit()
  {
  }

  SingleInputSplit(String query, long scn)
  {
    this.query = query;
    this.scn = scn;
  }

  @Override
  public void write(DataOutput out)
    throws IOException
  {
    // This write order must match the read order in readFields.
    out.writeUTF(this.query);
    out.writeLong(this.scn);
  }

  @Override
  public void readFields(DataInput in)
    throws IOException
  {
    this.query = in.readUTF();
    this.scn = in.readLong();
  }

  @Override
  public String getQuery()
  {
    return this.query;
  }

  @Override
  public String[] getBindings()
  {
    return new String[] {};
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
    return 1;
  }


  @Override
  public String[] getLocations()
    throws IOException, InterruptedException
  {
    return new String[] {};
  }
}
