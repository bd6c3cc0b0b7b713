/*
 * Writes rows into Iceberg tables through a Hive-metastore-backed Trino catalog and checks the
 * results by reloading the tables. The test creates a namespace and two unpartitioned tables, one
 * ORC and one Parquet. It appends rows through IcebergTableWriter and checks the snapshot record
 * count and the format of each data file. It then writes a standalone ORC file with
 * TrinoOrcWriters and registers it into the ORC table with addOrcFilesInTable. The helpers read
 * the hdfsConfig, session and namespace fields, so the test sets those before any helper call.
 */
package io.trino.plugin.iceberg.catalog;

import cn.thinkingdata.TestHosts;
import cn.thinkingdata.TrinoHiveUtil;
import cn.thinkingdata.ta.hdfs.common.HdfsConfig;
import cn.thinkingdata.ta.hdfs.common.IcebergTableWriter;
import cn.thinkingdata.ta.hdfs.common.TaFileWriter;
import cn.thinkingdata.ta.hdfs.common.TrinoOrcWriters;
import cn.thinkingdata.ta.hdfs.common.TypeUtil;

import io.trino.metadata.TaTypeManager;
import io.trino.plugin.base.CatalogName;
import io.trino.plugin.hive.FileFormatDataSourceStats;
import io.trino.plugin.hive.NodeVersion;
import io.trino.plugin.hive.orc.OrcWriterConfig;
import io.trino.plugin.iceberg.IcebergFileWriterFactory;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.security.PrincipalType;
import io.trino.spi.security.TrinoPrincipal;
import io.trino.testing.TestingConnectorSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.hadoop.fs.Path;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.types.Types;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class TrinoIcebergUtilTest {
    /**
     * Both tables share this schema, and the maps passed to appendRow use its column names "id"
     * and "name" as keys.
     */
    private static final Schema SCHEMA = new Schema(
            Types.NestedField.optional(1, "id", Types.LongType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HdfsConfig hdfsConfig;
    private ConnectorSession session;
    private String namespace;

    @Test
    public void writesAndRegistersFilesInTables() throws IOException {
        // This must come first, because catalog(), createTable and reload all read hdfsConfig,
        // session or namespace.
        hdfsConfig = TestHosts.hdfsConfig(folder.getRoot());
        session = TestingConnectorSession.builder().setIdentity(hdfsConfig.getIdentity()).build();
        namespace = "ns_" + UUID.randomUUID().toString().replace('-', '_');
        catalog().createNamespace(session, namespace, Map.of(), new TrinoPrincipal(PrincipalType.USER, "root"));
        Table orcTable = createTable("orc_table", "ORC");
        Table parquetTable = createTable("parquet_table", "PARQUET");

        IcebergFileWriterFactory writerFactory = new IcebergFileWriterFactory(hdfsConfig.getHdfsEnvironment(),
                TaTypeManager.INSTANCE, new NodeVersion("test"), new FileFormatDataSourceStats(), new OrcWriterConfig());
        // The writer takes its file format from the table's "write.format.default" property, so
        // this table's rows go to ORC and the next writer's go to Parquet.
        IcebergTableWriter orcWriter = IcebergTableWriter.create(writerFactory, hdfsConfig, orcTable);
        orcWriter.appendRow(Map.of("id", 1L, "name", "one"));
        orcWriter.appendRow(Map.of("id", 2L, "name", "two"));
        orcWriter.commit();
        IcebergTableWriter parquetWriter = IcebergTableWriter.create(writerFactory, hdfsConfig, parquetTable);
        parquetWriter.appendRow(Map.of("id", 3L, "name", "three"));
        parquetWriter.commit();

        Table orcReloaded = reload("orc_table");
        // Both rows came from one writer and one commit, so they form a single data file: 2
        // records, with one ORC entry in the format list.
        assertEquals(2, recordCount(orcReloaded));
        assertEquals(List.of(FileFormat.ORC), formats(orcReloaded));
        Table parquetReloaded = reload("parquet_table");
        assertEquals(1, recordCount(parquetReloaded));
        assertEquals(List.of(FileFormat.PARQUET), formats(parquetReloaded));

        Map<String, io.trino.spi.type.Type> columns = new LinkedHashMap<>();
        columns.put("id", TypeUtil.fromSqlType("bigint"));
        columns.put("name", TypeUtil.fromSqlType("varchar"));
        // The file goes in a fresh HDFS directory outside the table location; registering it must
        // not depend on where it lives.
        Path file = new Path(TestHosts.newHdfsDir() + "/existing.orc");
        TaFileWriter fileWriter = TrinoOrcWriters.createWriter(hdfsConfig.getConfiguration(file), file, columns);
        // Writes ids 10, 11 and 12, so three rows.
        for (long id = 10; id < 13; id++) {
            fileWriter.appendRow(Map.of("id", id, "name", "n" + id));
        }
        fileWriter.commit();
        // Registers the existing file's status in the table without rewriting its rows, so the
        // reloaded table should hold 2 + 3 = 5 records across two ORC files.
        TrinoIcebergUtil.addOrcFilesInTable(hdfsConfig.getHdfsEnvironment(),
                List.of(hdfsConfig.getFileSystem(file).getFileStatus(file)), orcTable);

        orcReloaded = reload("orc_table");
        assertEquals(5, recordCount(orcReloaded));
        assertEquals(List.of(FileFormat.ORC, FileFormat.ORC), formats(orcReloaded));
    }

    /**
     * Each call builds a new catalog with its own metastore client, which is why reload sees
     * committed changes.
     */
    private TrinoCatalog catalog() {
        return TrinoIcebergUtil.createTrinoCatalog(new CatalogName("iceberg"),
                TrinoHiveUtil.createThriftHiveMetastore(hdfsConfig.getHdfsEnvironment(), TestHosts.metastoreUri()),
                hdfsConfig.getHdfsEnvironment(), hdfsConfig.getIdentity());
    }

    private Table createTable(String name, String format) {
        TrinoCatalog catalog = catalog();
        SchemaTableName tableName = new SchemaTableName(namespace, name);
        // Each table gets its own new directory, and the creation transaction is committed before
        // loadTable so the table exists in the metastore.
        catalog.newCreateTableTransaction(session, tableName, SCHEMA, PartitionSpec.unpartitioned(),
                TestHosts.newHdfsDir() + "/" + name, Map.of("write.format.default", format)).commitTransaction();
        return catalog.loadTable(session, tableName);
    }

    /**
     * Loads through a fresh catalog, since a catalog keeps the table metadata it has loaded.
     */
    private Table reload(String name) {
        return catalog().loadTable(session, new SchemaTableName(namespace, name));
    }

    private static long recordCount(Table table) {
        // Reads the cumulative "total-records" value from the current snapshot's summary, which
        // covers every data file added so far.
        return Long.parseLong(table.currentSnapshot().summary().get("total-records"));
    }

    /**
     * Plans a scan of the current snapshot and yields one format per data file in planning order,
     * so the assertions compare both the count and the kind of files.
     */
    private static List<FileFormat> formats(Table table) {
        return StreamSupport.stream(table.newScan().planFiles().spliterator(), false)
                .map(FileScanTask::file)
                .map(file -> file.format())
                .collect(Collectors.toList());
    }
}
