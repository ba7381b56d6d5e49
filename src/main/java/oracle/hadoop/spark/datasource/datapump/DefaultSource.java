/*
 * Registers the Data Pump reader as a Spark SQL data source. Both entry points build a
 * DatapumpRelation from the option map, with or without a schema supplied by the user.
 */
package oracle.hadoop.spark.datasource.datapump;

import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.SchemaRelationProvider;
import org.apache.spark.sql.types.StructType;

import scala.collection.JavaConverters;

public class DefaultSource implements RelationProvider, SchemaRelationProvider {

  @Override
  public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters) {
    // A null schema makes the relation derive its schema from the Data Pump metadata.
    return createRelation(sqlContext, parameters, null);
  }

  @Override
  public BaseRelation createRelation(SQLContext sqlContext, scala.collection.immutable.Map<String, String> parameters,
      StructType schema) {
    // The Scala options map is wrapped as a java.util.Map so the relation can look up "path".
    return new DatapumpRelation(sqlContext, JavaConverters.mapAsJavaMapConverter(parameters).asJava(), schema);
  }
}
