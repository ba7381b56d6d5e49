package oracle.hadoop.ctoh.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An input split consisting of a query.
 * Non Typa Safe InputSplit
 */
public class DBInputSplit extends QueryInputSplit {
  
  // Holder of actual split - another InputSplit
  private QueryInputSplit querySplit ; 
  
  /**
   * Written ahead of the wrapped split so readFields can rebuild it with the right concrete type.
   */
  private String querySplitClassname;       

  /**
   * Needed by Hadoop to create the split reflectively before readFields fills it in.
   */
  public DBInputSplit() {}
  
  private DBInputSplit(QueryInputSplit split ,String classname) {  
    this.querySplit = split ;
    this.querySplitClassname = classname ;
  }
  
  public DBInputSplit(QueryInputSplit split) {
	  // Records the concrete class of the wrapped split so it can be re-created after
	  // serialization.
	  this(split,split.getClass().getName());
  }

  /**@return The query of the wrapped split*/
  public String getQuery() {
    return querySplit.getQuery();
  }
  
  public String[] getBindings(){
	  return querySplit.getBindings();
  }

  public long getSCN() {
    return querySplit.getSCN();
  }
  
  public long getLength() throws IOException, InterruptedException {
    return querySplit.getLength();
  }

  public String [] getLocations() throws IOException, InterruptedException {
    return querySplit.getLocations(); 
  }

  public void write(DataOutput output) throws IOException {
    //Write Classname
	output.writeUTF(querySplitClassname);
    querySplit.write(output);
  }

  public void readFields(DataInput input) throws IOException {
    //Read Classname
	querySplitClassname = input.readUTF();
	
	//Create an Instance using the classname
	try {
		// The named class needs a public no-argument constructor that can be reached from this
		// package, or this fails with an IOException.
		querySplit =  (QueryInputSplit) Class.forName(this.querySplitClassname).newInstance();
	} catch (InstantiationException | IllegalAccessException
			| IllegalArgumentException | SecurityException
			| ClassNotFoundException e) {
		throw new IOException("Failed to create Split from className",e);
	}
	//Load the information
    querySplit.readFields(input); 
  }
  
  public String toString() { //Use Children Tostring
    return "Query Class: " + querySplitClassname + " \n "+ querySplit.toString();  
  }
}
