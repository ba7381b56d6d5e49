package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An input split consisting of a query.
 */
class DBParallelInputSplit extends QueryInputSplit {

  /**The query of the split.*/
  private String query;

  /**The bind values of the query.*/
  private String[] bindings;
  
  private long scn;


  /** Default Constructor */
  DBParallelInputSplit()
  {
  }
  
  DBParallelInputSplit(String query,String[] bindings,long scn)
  {
    this.query = query;
    this.bindings = bindings;
    this.scn = scn;
  }


  /** {@inheritDoc} */
  public String getQuery() 
  {
    return query;
  }
  
  /** {@inheritDoc} */
  public String[] getBindings(){
	  return this.bindings;
  }

  /** {@inheritDoc} */
  public long getLength()
    throws IOException, InterruptedException
    {
    // Always 0, so the framework cannot order these splits by size.
    return 0;
  }

  /**
   * {@inheritDoc}
   * Locations: Not used, so set to an empty array 
   */
  public String[] getLocations()
    throws IOException, InterruptedException
  {
    // An empty array gives the scheduler no location preference.
    return new String[0];
  }
  
  /** {@inheritDoc} */
  public long getSCN() {
    return this.scn;
  }

  /** {@inheritDoc} */
  public void write(DataOutput output)
    throws IOException
  {
    output.writeUTF(query);
    output.writeLong(scn);
	// The bindings must not be null here, and no binding may be null for writeUTF; readFields
	// reads back an empty array, never null.
	output.writeInt(this.bindings.length);
	for (int i = 0; i < bindings.length; i++) {
		output.writeUTF(this.bindings[i]);
    }
  }

  /** {@inheritDoc} */
  public void readFields(DataInput input)
    throws IOException
  {
	
    query = input.readUTF();
    scn = input.readLong();
	int len = input.readInt();
	this.bindings = new String[len];
	for (int i = 0; i < this.bindings.length; i++) {
		this.bindings[i] = input.readUTF();
    }
  }

  /** {@inheritDoc} */
  public String toString()
  {
    return query;
  }
}
