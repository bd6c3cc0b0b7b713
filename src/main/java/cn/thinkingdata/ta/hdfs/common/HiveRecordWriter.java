/*
 * Builds a Hive record file writer for use outside a running query. create turns a
 * column-name-to-type map into Hive table properties, wraps the storage format in a
 * RecordFileWriter for dataPath, and for AVRO derives an Avro schema from the same JobConf and
 * properties. The writer and column lists go to the FileWriterWrapper parent, and the schema, null
 * for other formats, is kept for callers. Session settings come from default Hive, ORC and Parquet
 * configs inside a testing session.
 */
package cn.thinkingdata.ta.hdfs.common;

import com.google.common.collect.ImmutableList;

import io.trino.metadata.TaTypeManager;
import io.trino.plugin.hive.FileWriter;
import io.trino.plugin.hive.HiveConfig;
import io.trino.plugin.hive.HiveSessionProperties;
import io.trino.plugin.hive.HiveStorageFormat;
import io.trino.plugin.hive.HiveType;
import io.trino.plugin.hive.HiveTypeName;
import io.trino.plugin.hive.RecordFileWriter;
import io.trino.plugin.hive.metastore.StorageFormat;
import io.trino.plugin.hive.orc.OrcReaderConfig;
import io.trino.plugin.hive.orc.OrcWriterConfig;
import io.trino.plugin.hive.parquet.ParquetReaderConfig;
import io.trino.plugin.hive.parquet.ParquetWriterConfig;
import io.trino.spi.type.Type;
import io.trino.testing.TestingConnectorSession;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.avro.AvroSerdeException;
import org.apache.hadoop.hive.serde2.avro.AvroSerdeUtils;
import org.apache.hadoop.mapred.JobConf;
import org.joda.time.DateTimeZone;

public class HiveRecordWriter
        extends FileWriterWrapper
{
    private final Schema schema;

    public static HiveRecordWriter create(HiveStorageFormat hiveStorageFormat, Configuration conf, Path dataPath, Map<String, Type> columnNameTypeMap) throws IOException {
        ImmutableList.Builder<String> columnNamesBuilder = ImmutableList.builder();
        ImmutableList.Builder<Type> typeBuilder = ImmutableList.builder();
        // Names and types are filled in the same loop, so they stay aligned; the column order is
        // whatever order the caller's map iterates in.
        for(Map.Entry<String, Type> entry : columnNameTypeMap.entrySet()) {
            columnNamesBuilder.add(entry.getKey());
            typeBuilder.add(entry.getValue());
        }
        List<String> columnNames = columnNamesBuilder.build();
        List<Type> types = typeBuilder.build();
        // Built only for its property metadata, which gives the writer's session the default Hive,
        // ORC and Parquet settings.
        HiveSessionProperties hiveSessionProperties = new HiveSessionProperties(
                new HiveConfig(),
                new OrcReaderConfig(),
                new OrcWriterConfig(),
                new ParquetReaderConfig(),
                new ParquetWriterConfig()
        );
        Properties properties = getTableProperties(columnNames, types);
        // The same JobConf goes to the writer and to the Avro schema lookup, so both see one
        // configuration.
        JobConf jobConf = new JobConf(conf);
        RecordFileWriter fileWriter = new RecordFileWriter(
                dataPath,
                columnNames,
                StorageFormat.fromHiveStorageFormat(hiveStorageFormat),
                properties,
                hiveStorageFormat.getEstimatedWriterMemoryUsage(),
                jobConf,
                TaTypeManager.INSTANCE,
                DateTimeZone.getDefault(),
                TestingConnectorSession.builder()
                        .setPropertyMetadata(hiveSessionProperties.getSessionProperties()).build()
        );
        Schema schema;
        if(hiveStorageFormat == HiveStorageFormat.AVRO) {
            try {
                // The schema comes from jobConf and the table properties, which carry only column
                // names and types. Failures are rethrown as IOException to match the method's
                // signature.
                schema = AvroSerdeUtils.determineSchemaOrThrowException(jobConf, properties);
            }
            catch(AvroSerdeException e) {
                throw new IOException(e);
            }
        }
        else {
            schema = null;
        }
        return new HiveRecordWriter(fileWriter, columnNames, types, schema);
    }

    private HiveRecordWriter(FileWriter fileWriter, List<String> columnNames, List<Type> types, Schema schema) {
        super(fileWriter, columnNames, types);
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * Encodes the columns the way Hive reads them: names joined with commas and Hive type names
     * joined with colons, because type names such as decimal(10,2) can contain commas. For
     * example, BIGINT and DOUBLE columns id and score give columns=id,score and
     * columns.types=bigint:double.
     */
    private static Properties getTableProperties(List<String> columnNames, List<Type> types) {
        Properties properties = new Properties();
        properties.setProperty("columns", String.join(",", columnNames));
        properties.setProperty("columns.types", types.stream().map(HiveType::toHiveType).map(HiveType::getHiveTypeName).map(HiveTypeName::toString).collect(Collectors.joining(":")));
        return properties;
    }
}
