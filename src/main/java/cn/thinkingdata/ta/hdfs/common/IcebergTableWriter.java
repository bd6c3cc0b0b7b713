/*
 * Writes one new data file into an existing Iceberg table and registers it when committed. create
 * takes the table's file format and names the file with a random UUID plus that format's
 * extension, at a location from the table's location provider. It maps the schema columns to Trino
 * types and opens an IcebergFileWriter through the factory using the HdfsConfig configuration,
 * identity and context. Rows pass through the FileWriterWrapper parent. commit first runs the
 * parent commit, then appends the file to the table in a transaction, together with its size and
 * metrics.
 */
package cn.thinkingdata.ta.hdfs.common;

import com.google.common.collect.ImmutableList;

import io.trino.metadata.TaTypeManager;
import io.trino.plugin.hive.HiveConfig;
import io.trino.plugin.hive.orc.OrcReaderConfig;
import io.trino.plugin.hive.orc.OrcWriterConfig;
import io.trino.plugin.hive.parquet.ParquetReaderConfig;
import io.trino.plugin.hive.parquet.ParquetWriterConfig;
import io.trino.plugin.hive.util.ConfigurationUtils;
import io.trino.plugin.iceberg.IcebergConfig;
import io.trino.plugin.iceberg.IcebergFileFormat;
import io.trino.plugin.iceberg.IcebergFileWriter;
import io.trino.plugin.iceberg.IcebergFileWriterFactory;
import io.trino.plugin.iceberg.IcebergSessionProperties;
import io.trino.plugin.iceberg.IcebergUtil;
import io.trino.plugin.iceberg.TypeConverter;
import io.trino.spi.type.Type;
import io.trino.testing.TestingConnectorSession;

import java.util.List;
import java.util.UUID;

import org.apache.hadoop.fs.Path;
import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.MetricsConfig;
import org.apache.iceberg.Table;
import org.apache.iceberg.Transaction;
import org.apache.iceberg.io.LocationProvider;
import org.apache.iceberg.types.Types;

public class IcebergTableWriter
        extends FileWriterWrapper
{
    private final IcebergFileWriter icebergFileWriter;
    private final Table table;
    private final Path outputPath;

    public static IcebergTableWriter create(IcebergFileWriterFactory icebergFileWriterFactory, HdfsConfig hdfsConfig, Table table) {
        IcebergFileFormat fileFormat = IcebergUtil.getFileFormat(table);
        LocationProvider locationProvider = table.locationProvider();
        // The random UUID keeps separate writers from choosing the same name. For Parquet the name
        // is the UUID followed by a .parquet extension.
        String fileName = fileFormat.toIceberg().addExtension(UUID.randomUUID().toString());
        Path outputPath = new Path(locationProvider.newDataLocation(fileName));
        List<Types.NestedField> columnFields = table.schema().columns();
        List<String> columnNames = columnFields.stream().map(Types.NestedField::name).collect(ImmutableList.toImmutableList());
        // Built from the same schema().columns() list, so each type sits at the same index as its
        // column name.
        List<Type> types = columnFields.stream()
                .map(Types.NestedField::type)
                .map(type -> TypeConverter.toTrinoType(type, TaTypeManager.INSTANCE))
                .collect(ImmutableList.toImmutableList());
        // Default configs supply only the session property metadata, so the writer runs with
        // default Iceberg, ORC, Parquet and Hive settings.
        IcebergSessionProperties icebergSessionProperties = new IcebergSessionProperties(
                new IcebergConfig(),
                new OrcReaderConfig(),
                new OrcWriterConfig(),
                new ParquetReaderConfig(),
                new ParquetWriterConfig(),
                new HiveConfig()
        );
        // The session carries the HdfsConfig identity, and column metrics follow the table's
        // metrics properties.
        IcebergFileWriter writer = icebergFileWriterFactory.createDataFileWriter(
                outputPath,
                table.schema(),
                ConfigurationUtils.toJobConf(hdfsConfig.getConfiguration()),
                TestingConnectorSession.builder()
                        .setIdentity(hdfsConfig.getIdentity())
                        .setPropertyMetadata(icebergSessionProperties.getSessionProperties())
                        .build(),
                hdfsConfig.getHdfsContext(),
                fileFormat,
                MetricsConfig.fromProperties(table.properties())
        );
        return new IcebergTableWriter(writer, columnNames, types, table, outputPath);
    }

    public IcebergTableWriter(IcebergFileWriter icebergFileWriter, List<String> columnNames, List<Type> types, Table table, Path outputPath) {
        super(icebergFileWriter, columnNames, types);
        this.icebergFileWriter = icebergFileWriter;
        this.table = table;
        this.outputPath = outputPath;
    }

    @Override
    public void commit() {
        // The parent commit runs first, so the size and metrics read below are taken after the
        // writer has been committed.
        super.commit();
        Transaction transaction = table.newTransaction();
        AppendFiles appendFiles = transaction.newFastAppend();
        // The format is recovered from the extension chosen in create, and the file is registered
        // under the table's current partition spec.
        DataFiles.Builder builder = DataFiles.builder(table.spec())
                .withPath(outputPath.toString())
                .withFileSizeInBytes(icebergFileWriter.getWrittenBytes())
                .withFormat(FileFormat.fromFileName(outputPath.getName()))
                .withMetrics(icebergFileWriter.getMetrics());
        appendFiles.appendFile(builder.build());
        // This commit only stages the append inside the transaction; the table does not show the
        // file until commitTransaction succeeds.
        appendFiles.commit();
        transaction.commitTransaction();
    }
}
