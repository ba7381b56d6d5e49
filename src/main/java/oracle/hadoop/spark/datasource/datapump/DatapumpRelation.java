/*
 * Provides a Spark SQL relation over Oracle Data Pump files found under the "path" parameter. The
 * constructor walks that path at once, skipping hidden and underscore-prefixed names. It checks
 * that every file has the same table metadata and keeps that metadata for the whole life of the
 * relation. schema() uses either a schema supplied by the user or one derived from that metadata
 * with SchemaConverter. buildScan reads the files through DPInputFormat and maps each partition
 * through a function that turns each record into a Row holding only the requested columns. The
 * filters are not applied.
 */
package oracle.hadoop.spark.datasource.datapump;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import oracle.hadoop.hive.datapump.DPInputFormat;
import oracle.hadoop.hive.datapump.DPRowWritable;
import oracle.hadoop.loader.database.TableRow;
import oracle.hadoop.loader.lib.DPMetadata;
import oracle.hadoop.loader.lib.DataPumpMetadataReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.io.NullWritable;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.sources.PrunedFilteredScan;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Serializable, so the relation and its metadata can travel with Spark closures; the SQL context
 * is transient and is not sent with it.
 */
public class DatapumpRelation extends BaseRelation implements PrunedFilteredScan, Serializable {

  private final Map<String, String> m_parameters;
  private final transient SQLContext m_sqlContext;
  /**
   * Taken once in the constructor from the files; both schema() and the scan path rely on it.
   */
  private final SerializableDPMetadata m_dpMetadata;
  private final StructType m_userSchema;
  private static final String S_PARAM_PATH = "path";
  /**
   * Used both for the first glob and at every level of the recursive directory walk.
   */
  private final PathFilter m_pathFilter;
  private static final Logger LOG = LoggerFactory.getLogger(DatapumpRelation.class);
  private static final long serialVersionUID = -8172016880795123877L;

  /**
   * A missing "path" parameter, an empty match or files with differing metadata all fail here with
   * a RuntimeException. They fail when the relation is created, not later at scan time.
   */
  public DatapumpRelation(SQLContext sqlContext, Map<String, String> parameters, StructType schema) {

    m_sqlContext = sqlContext;
    m_parameters = parameters;
    // The filter must be set before buildDatapumpMetadata runs, because the metadata scan uses it.
    m_pathFilter = new PathFilter() {
      @Override
      public boolean accept(Path path) {
        if (path == null)
          return false;
        else {
          String str = path.getName();
          // For example "data.dmp" is accepted, while ".crc" and "_SUCCESS" are rejected.
          return !str.startsWith(".") && !str.startsWith("_");
        }
      }
    };
    // Runs even when the caller supplied a schema, so the files are always validated.
    m_dpMetadata = buildDatapumpMetadata();
    m_userSchema = schema;
  }

  /**
   * Return schema. If user passed in a schema in the createRelation phase then
   * use that one. Otherwise, use the one discovered from the metadata.
   */
  public StructType schema() {
    if (m_userSchema != null)
      return m_userSchema;

    // If there is no schema provided by the user, infer it from the Datapump
    // metadata.

    List<DPMetadata.Column> columnList = m_dpMetadata.getMetadata().getColumns();
    // Every field is marked nullable, and its order follows the metadata column order.
    StructField[] fields = new StructField[columnList.size()];
    for (int i = 0; i < fields.length; i++) {
      DPMetadata.Column column = columnList.get(i);
      fields[i] = new StructField(column.getName(), SchemaConverter.toSQLType(column), true, Metadata.empty());
    }
    return new StructType(fields);
  }

  /**
   * Reads the raw "path" parameter, which is used both as a glob for validation and as the input
   * path for the scan.
   */
  private String getDatapumpFilesPath() {
    String path = m_parameters.get(S_PARAM_PATH);
    if (path == null)
      throw new RuntimeException("Parameter with name " + S_PARAM_PATH
          + " is required in order to get the location of datapump files.");
    return path;
  }

  // Reads the metadata of all datapump files under the path and checks that
  // it is the same in every file.
  private SerializableDPMetadata buildDatapumpMetadata() {

    Path path = new Path(getDatapumpFilesPath());
    Configuration config = m_sqlContext.sparkContext().hadoopConfiguration();

    try {
      FileSystem fs = path.getFileSystem(config);
      // The path may be a glob; globStatus returns null when nothing matches, and that case is
      // treated the same as an empty result.
      FileStatus[] files = fs.globStatus(path, m_pathFilter);
      if (files == null || files.length == 0)
        throw new RuntimeException("No datapump files found in path " + path);

      // validate the metadata of all the files
      LOG.debug("Validating metadata of all files");

      List<Path> pathList = new ArrayList<Path>();
      // Expands matched directories into a flat list of files.
      buildListFiles(fs, files, pathList);
      DataPumpMetadataReader reader = checkCommonMetadata(fs, pathList);

      // A glob that matches only directories with no accepted files reaches this point with a null
      // reader.
      if (reader == null)
        throw new RuntimeException("No datapump files found under path " + path);

      return new SerializableDPMetadata(reader.getTableMetadata());
    } catch (IOException e) {
      // IO failures are wrapped in an unchecked exception because the constructor declares no
      // checked exceptions.
      throw new RuntimeException("IOError", e);
    }
  }

  /**
   * Walks recursively with depth-first order: directories are listed through the filter, and plain
   * files are appended to pathList in the order they are found.
   */
  private void buildListFiles(FileSystem fs, FileStatus[] files, List<Path> pathList) throws IOException {
    for (FileStatus f : files) {
      if (f.isDirectory()) {
        FileStatus[] files2 = fs.listStatus(f.getPath(), m_pathFilter);
        buildListFiles(fs, files2, pathList);
      } else {
        pathList.add(f.getPath());
      }
    }
  }

  /**
   * The first file in the list becomes the reference, and each later file is compared with it. For
   * a,b,c the checks are a against b and a against c. Returns null for an empty list.
   */
  private DataPumpMetadataReader checkCommonMetadata(FileSystem fs, List<Path> pathList) throws IOException {
    // Because this is false, owner names are left out of the comparison, so files exported from
    // different schemas can still match.
    boolean compareOwnerName = false;

    Path path1 = null;
    DataPumpMetadataReader reader1 = null;

    for (Path path : pathList) {

      if (reader1 == null || path1 == null) {
        path1 = path;
        reader1 = new DataPumpMetadataReader(fs.open(path1));
        LOG.debug("using this file as validator: {}", path1);
        continue;
      }

      DataPumpMetadataReader reader2 = new DataPumpMetadataReader(fs.open(path));

      // go through all the files and validate that metadata is the same in all of them.

      LOG.debug("Validating metadata of {}", path);
      if (!reader1.equals(reader2, compareOwnerName))
        throw new RuntimeException("Invalid metadata found in files."
            + "The Metadata in " + path1.getName() + " is different than the metadata of " + path.getName()
            + " It must be the same in all files");
    }
    return reader1;
  }

  /**
   * Reads the datapump files and returns rows holding only the required
   * columns. The filters are not applied here.
   */
  public RDD<Row> buildScan(String[] requiredColumns, Filter[] filters) {

    // Wraps the existing SparkContext instead of creating a new one.
    JavaSparkContext jsc = new JavaSparkContext(m_sqlContext.sparkContext());
    JavaRDD<Row> rdd = jsc.
        hadoopFile(getDatapumpFilesPath(), DPInputFormat.class, NullWritable.class, DPRowWritable.class)
        .mapPartitions(new DatapumpMapperFx(m_dpMetadata, requiredColumns));

    return rdd.rdd();
  }

  /**
   * The DatapumpMapperFx is a FlatMapFunction. As such it will receive an
   * iterator that can iterate over all the elements in the partition. The
   * method returns a decorator iterator that converts each record read by the
   * input format every time its next() method is called.
   **/
  private static class DatapumpMapperFx implements FlatMapFunction<Iterator<Tuple2<NullWritable, DPRowWritable>>, Row> {

    private final SerializableDPMetadata m_metadata;
    private final String[] m_requiredColumns;

    DatapumpMapperFx(SerializableDPMetadata dpMetadata, String[] requiredColumns) {
      m_metadata = dpMetadata;
      m_requiredColumns = requiredColumns;
    }

    @Override
    public Iterator<Row> call(Iterator<Tuple2<NullWritable, DPRowWritable>> iterator) throws Exception {

      // Returns an iterator that is always empty, without building a DatapumpIterator for the
      // partition.
      if (!iterator.hasNext()) {
        // empty partition
        return new Iterator<Row>() {

          public boolean hasNext() {
            return false;
          }

          public Row next() {
            throw new NoSuchElementException();
          }
        };
      }
      return new DatapumpIterator(iterator, m_metadata, m_requiredColumns);
    }

  }

  /**
   * Converts records lazily, one per next() call, and passes hasNext straight through to the input
   * iterator.
   */
  private static class DatapumpIterator implements Iterator<Row> {
    private final SerializableDPMetadata m_metadata;
    private final String[] m_columns;
    private final Iterator<Tuple2<NullWritable, DPRowWritable>> m_baseIterator;

    DatapumpIterator(Iterator<Tuple2<NullWritable, DPRowWritable>> baseIterator, SerializableDPMetadata sdpMetadata,
        String[] requiredColumns) {
      this.m_baseIterator = baseIterator;
      this.m_metadata = sdpMetadata;
      this.m_columns = requiredColumns;
      if (LOG.isDebugEnabled())
        LOG.debug("Creating Datapump iterator to load data, using columns {}",
            Arrays.toString(requiredColumns));
    }

    public boolean hasNext() {
      return m_baseIterator.hasNext();
    }

    /**
     * Row values follow the order of m_columns. For required columns ["ID","NAME"], the row is
     * built from a two-slot array filled with the converted ID value and then the converted NAME
     * value.
     */
    public Row next() {

      Object[] columnValues = new Object[m_columns.length];
      DPRowWritable dpRowWritable = m_baseIterator.next()._2;
      TableRow tableRow = dpRowWritable.getTableRow();

      for (int i = 0; i < columnValues.length; i++) {
        String columnName = m_columns[i];
        // Columns are looked up by exact name in the metadata column map, and a name that is not
        // found throws.
        DPMetadata.Column column = m_metadata.getColumnMap().get(columnName);
        if (column == null)
          throw new RuntimeException("Invalid column name: " + columnName);

        columnValues[i] = SchemaConverter.getSQLColumnValue(tableRow, column);

      }
      if (LOG.isTraceEnabled())
        LOG.trace("New row with values {} ", Arrays.toString(columnValues));
      return RowFactory.create(columnValues);
    }
  }

  public SQLContext sqlContext() {
    return m_sqlContext;
  }

}
