/*
 * An abstract Hadoop split that also supplies a query, its bind values and the SCN the query reads
 * at.
 */
package oracle.hadoop.ctoh.split;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

public abstract class QueryInputSplit extends InputSplit implements Writable
{

  public QueryInputSplit()
  {
    super();
  }

  public abstract String getQuery();
  public abstract String[] getBindings();
  public abstract long getSCN();
}
