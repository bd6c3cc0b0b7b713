/*
 * Works with Iceberg tables kept in a Hive metastore from outside a Trino server. It builds a
 * metastore-backed Iceberg catalog and registers ORC files already in storage as data files of a
 * table. Registration reads each file's footer for its row count and stages every file in one
 * transaction, so all the files become visible together in a single commit.
 */
package io.trino.plugin.iceberg.catalog;

import io.trino.metadata.TaTypeManager;
import io.trino.orc.OrcDataSource;
import io.trino.orc.OrcDataSourceId;
import io.trino.orc.OrcReader;
import io.trino.orc.OrcReaderOptions;
import io.trino.plugin.base.CatalogName;
import io.trino.plugin.hive.FileFormatDataSourceStats;
import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.plugin.hive.authentication.HiveIdentity;
import io.trino.plugin.hive.metastore.cache.CachingHiveMetastore;
import io.trino.plugin.hive.metastore.thrift.BridgingHiveMetastore;
import io.trino.plugin.hive.metastore.thrift.ThriftMetastore;
import io.trino.plugin.hive.orc.HdfsOrcDataSource;
import io.trino.plugin.iceberg.HdfsFileIoProvider;
import io.trino.plugin.iceberg.catalog.hms.HiveMetastoreTableOperationsProvider;
import io.trino.plugin.iceberg.catalog.hms.TrinoHiveCatalog;
import io.trino.spi.security.ConnectorIdentity;
import io.trino.testing.TestingConnectorSession;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.Table;
import org.apache.iceberg.Transaction;

public class TrinoIcebergUtil {

  public static TrinoCatalog createTrinoCatalog(
      CatalogName catalogName,
      ThriftMetastore thriftMetastore,
      HdfsEnvironment hdfsEnvironment,
      ConnectorIdentity identity) {
    // The Thrift metastore is bridged to the Hive metastore interface for the given identity and
    // wrapped in a memoizing cache sized with 1000. The same Thrift metastore also backs the table
    // operations.
    return new TrinoHiveCatalog(
        catalogName,
        CachingHiveMetastore.memoizeMetastore(new BridgingHiveMetastore(thriftMetastore, new HiveIdentity(identity)), 1000L),
        hdfsEnvironment,
        TaTypeManager.INSTANCE,
        new HiveMetastoreTableOperationsProvider(new HdfsFileIoProvider(hdfsEnvironment), thriftMetastore),
        "ta-trino-common-370",
        false,
        false,
        false);
  }

  public static void addOrcFilesInTable(
      HdfsEnvironment hdfsEnvironment, List<FileStatus> fileStatuses, Table table)
      throws IOException {
    // A testing connector session supplies the HDFS context that resolves each file's file system.
    HdfsEnvironment.HdfsContext hdfsContext = new HdfsEnvironment.HdfsContext(TestingConnectorSession.SESSION);
    OrcReaderOptions orcReaderOptions = new OrcReaderOptions();
    Transaction transaction = table.newTransaction();
    AppendFiles appendFiles = transaction.newFastAppend();
    for (FileStatus status : fileStatuses) {
      Path path = status.getPath();
      long fileSize = status.getLen();
      FileSystem fileSystem = hdfsEnvironment.getFileSystem(hdfsContext, path);
      // The input stream opened here is closed with the ORC data source once the footer is read.
      FSDataInputStream inputStream = fileSystem.open(path);
      OrcDataSource orcDataSource =
          new HdfsOrcDataSource(
              new OrcDataSourceId(path.toString()),
              fileSize,
              orcReaderOptions,
              inputStream,
              new FileFormatDataSourceStats());
      // The row count for the data file entry is read from the ORC footer.
      OrcReader reader;
      // The footer is parsed into the reader while the source is open, so it can still be read
      // after the try block closes the source. An empty Optional throws NoSuchElementException and
      // aborts the loop before either commit.
      try (orcDataSource) {
        reader = OrcReader.createOrcReader(orcDataSource, orcReaderOptions).orElseThrow();
      }
      // The entry is built against the table's current partition spec, with no partition values
      // set.
      DataFiles.Builder builder =
          DataFiles.builder(table.spec())
              .withPath(path.toString())
              .withFileSizeInBytes(fileSize)
              .withFormat(FileFormat.ORC)
              .withRecordCount(reader.getFooter().getNumberOfRows());
      appendFiles.appendFile(builder.build());
    }
    // Committing the append only stages it in the transaction, and commitTransaction then
    // publishes it. An empty list still passes through both commits.
    appendFiles.commit();
    transaction.commitTransaction();
  }
}
