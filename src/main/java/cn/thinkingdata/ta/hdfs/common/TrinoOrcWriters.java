/*
 * Creates ORC file writers that write to Hadoop file system paths, wrapping a Trino OrcFileWriter
 * together with the column names and types it was built from. The table overload collects the Hive
 * table's visible columns and their Trino types and picks a new random file name under the table's
 * storage location. It then passes down through the overloads to the last one, which opens the
 * output stream and builds the writer. That stream is handed to the writer and is not closed here.
 */
package cn.thinkingdata.ta.hdfs.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.trino.metadata.TaTypeManager;
import io.trino.orc.OrcWriteValidation;
import io.trino.orc.OrcWriterOptions;
import io.trino.orc.OrcWriterStats;
import io.trino.orc.OutputStreamOrcDataSink;
import io.trino.orc.metadata.CompressionKind;
import io.trino.orc.metadata.OrcType;
import io.trino.plugin.hive.HiveColumnHandle;
import io.trino.plugin.hive.HiveTimestampPrecision;
import io.trino.plugin.hive.WriterKind;
import io.trino.plugin.hive.acid.AcidTransaction;
import io.trino.plugin.hive.metastore.Table;
import io.trino.plugin.hive.orc.OrcFileWriter;
import io.trino.plugin.hive.util.HiveUtil;
import io.trino.spi.type.Type;
import io.trino.spi.type.TypeManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.IntStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TrinoOrcWriters {
  public static FileWriterWrapper createWriter(HdfsConfig hdfsConfig, Table table)
      throws IOException {
    TypeManager typeManager = TaTypeManager.INSTANCE;
    HiveTimestampPrecision timestampPrecision = HiveTimestampPrecision.DEFAULT_PRECISION;
    ImmutableMap.Builder<String, Type> mapBuilder = ImmutableMap.builder();
    // The builder keeps insertion order, so the file's column order follows the table's column
    // order, and a repeated name makes build() throw IllegalArgumentException.
    for (HiveColumnHandle handle : HiveUtil.hiveColumnHandles(table, typeManager, timestampPrecision)) {
      if (handle.isHidden()) continue;
      Type type = handle.getHiveType().getType(typeManager, timestampPrecision);
      mapBuilder.put(handle.getName(), type);
    }
    // A random UUID name keeps each call from writing over an earlier file in the same directory.
    String fileName = UUID.randomUUID() + ".orc";
    Path outputPath = new Path(table.getStorage().getLocation(), fileName);
    return createWriter(hdfsConfig.getConfiguration(outputPath), outputPath, mapBuilder.build());
  }

  public static FileWriterWrapper createWriter(
      Configuration configuration, Path outputPath, Map<String, Type> columnNameTypeMap)
      throws IOException {
    return createWriter(configuration, outputPath, columnNameTypeMap, new OrcWriterOptions());
  }

  public static FileWriterWrapper createWriter(
      Configuration configuration,
      Path outputPath,
      Map<String, Type> columnNameTypeMap,
      OrcWriterOptions orcWriterOptions)
      throws IOException {
    ImmutableList.Builder<String> columnNamesBuilder = ImmutableList.builder();
    ImmutableList.Builder<Type> typeBuilder = ImmutableList.builder();
    // The map's iteration order fixes the column order, and both lists are filled in one pass, so
    // index i in each names the same column.
    for (Map.Entry<String, Type> entry : columnNameTypeMap.entrySet()) {
      columnNamesBuilder.add(entry.getKey());
      typeBuilder.add(entry.getValue());
    }
    List<String> columnNames = columnNamesBuilder.build();
    List<Type> types = typeBuilder.build();
    FileSystem fileSystem = outputPath.getFileSystem(configuration);
    FSDataOutputStream outputStream = fileSystem.create(outputPath);
    // The writer is a plain insert with no ACID transaction or bucket, a rollback callable that
    // does nothing, ZLIB compression, no extra file metadata and an identity column mapping, so
    // three columns give the index array {0, 1, 2}.
    OrcFileWriter fileWriter =
        new OrcFileWriter(
            new OutputStreamOrcDataSink(outputStream),
            WriterKind.INSERT,
            AcidTransaction.NO_ACID_TRANSACTION,
            false,
            OptionalInt.empty(),
            () -> null,
            columnNames,
            types,
            OrcType.createRootOrcType(columnNames, types),
            CompressionKind.ZLIB,
            orcWriterOptions,
            IntStream.range(0, columnNames.size()).toArray(),
            ImmutableMap.of(),
            Optional.empty(),
            OrcWriteValidation.OrcWriteValidationMode.BOTH,
            new OrcWriterStats());

    return new FileWriterWrapper(fileWriter, columnNames, types);
  }
}
