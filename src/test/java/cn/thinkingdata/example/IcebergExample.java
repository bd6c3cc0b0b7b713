package cn.thinkingdata.example;

import cn.thinkingdata.TrinoHiveUtil;
import cn.thinkingdata.ta.hdfs.common.ConfigurationUtil;
import cn.thinkingdata.ta.hdfs.common.FileWriterWrapper;
import cn.thinkingdata.ta.hdfs.common.HdfsConfig;
import cn.thinkingdata.ta.hdfs.common.IcebergTableWriter;
import cn.thinkingdata.ta.hdfs.common.TrinoOrcWriters;
import cn.thinkingdata.ta.hdfs.common.TypeUtil;

import io.trino.metadata.TaTypeManager;
import io.trino.plugin.base.CatalogName;
import io.trino.plugin.hive.FileFormatDataSourceStats;
import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.plugin.hive.NodeVersion;
import io.trino.plugin.hive.orc.OrcWriterConfig;
import io.trino.plugin.iceberg.IcebergFileWriterFactory;
import io.trino.plugin.iceberg.catalog.TrinoCatalog;
import io.trino.plugin.iceberg.catalog.TrinoIcebergUtil;
import io.trino.spi.connector.ConnectorSession;
import io.trino.spi.connector.SchemaTableName;
import io.trino.spi.security.ConnectorIdentity;
import io.trino.spi.security.PrincipalType;
import io.trino.spi.security.TrinoPrincipal;
import io.trino.spi.type.Type;
import io.trino.testing.TestingConnectorSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.types.Types;

/**
 * Example, not part of the library: writes rows to an ORC file on HDFS, appends rows to a new ORC
 * Iceberg table, registers the ORC file in that table and prints the table's record count. It
 * reads the NameNode (HDFS_NAMENODE, host:port) and metastore (HIVE_METASTORE_URI) addresses
 * from the environment; the README shows how to run it.
 */
public class IcebergExample {
    public static void main(String[] args) throws Exception {
        String namenode = System.getenv("HDFS_NAMENODE");
        String metastoreUri = System.getenv("HIVE_METASTORE_URI");
        // Used both as the HDFS folder name and as the namespace name, so each run gets new ones.
        // Two runs started in the same millisecond would collide.
        String run = "run_" + System.currentTimeMillis();
        String base = "hdfs://" + namenode + "/example/" + run;

        // A configuration for the NameNode, saved as the XML file that the HDFS environment loads
        Configuration conf = ConfigurationUtil.createForNameNode(namenode);
        File confFile = File.createTempFile("hdfs-site", ".xml");
        confFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(confFile)) {
            conf.writeXml(out);
        }
        HdfsEnvironment hdfsEnvironment = TrinoHiveUtil.createHdfsEnvironment(confFile.getPath());
        // The local OS user acts on HDFS and also owns the namespace created below.
        ConnectorIdentity identity = ConnectorIdentity.ofUser(System.getProperty("user.name"));
        HdfsConfig hdfsConfig = new HdfsConfig(hdfsEnvironment, new HdfsEnvironment.HdfsContext(identity));

        // Three rows in a plain ORC file
        Map<String, Type> columns = new LinkedHashMap<>();
        // LinkedHashMap keeps id before name. That order matches Iceberg field ids 1 and 2 in the
        // schema below.
        columns.put("id", TypeUtil.fromSqlType("bigint"));
        columns.put("name", TypeUtil.fromSqlType("varchar"));
        Path orcFile = new Path(base + "/staging/users.orc");
        FileWriterWrapper fileWriter = TrinoOrcWriters.createWriter(conf, orcFile, columns);
        fileWriter.appendRow(Map.of("id", 1L, "name", "ann"));
        // A string and an int for a bigint column. The writer converts them, as
        // TrinoOrcWritersTest checks.
        fileWriter.appendRow(Map.of("id", "2", "name", "bob"));
        fileWriter.appendRow(Map.of("id", 3, "name", "cid"));
        fileWriter.commit();

        // An ORC Iceberg table on HDFS, registered in the Hive metastore
        ConnectorSession session = TestingConnectorSession.builder().setIdentity(identity).build();
        TrinoCatalog catalog = createCatalog(hdfsEnvironment, metastoreUri, identity);
        catalog.createNamespace(session, run, Map.of(), new TrinoPrincipal(PrincipalType.USER, identity.getUser()));
        SchemaTableName tableName = new SchemaTableName(run, "users");
        Schema schema = new Schema(
                Types.NestedField.optional(1, "id", Types.LongType.get()),
                Types.NestedField.optional(2, "name", Types.StringType.get()));
        catalog.newCreateTableTransaction(session, tableName, schema, PartitionSpec.unpartitioned(), base + "/users",
                Map.of("write.format.default", "ORC")).commitTransaction();
        Table table = catalog.loadTable(session, tableName);

        // Two rows appended through Trino's Iceberg writer, then the ORC file registered as is
        IcebergFileWriterFactory writerFactory = new IcebergFileWriterFactory(hdfsEnvironment, TaTypeManager.INSTANCE,
                new NodeVersion("example"), new FileFormatDataSourceStats(), new OrcWriterConfig());
        IcebergTableWriter tableWriter = IcebergTableWriter.create(writerFactory, hdfsConfig, table);
        tableWriter.appendRow(Map.of("id", 4L, "name", "dan"));
        tableWriter.appendRow(Map.of("id", 5L, "name", "eve"));
        tableWriter.commit();
        // Registers the existing file without rewriting it. Its three rows join the two appended
        // above.
        TrinoIcebergUtil.addOrcFilesInTable(hdfsEnvironment, List.of(hdfsConfig.getFileSystem(orcFile).getFileStatus(orcFile)), table);

        // A fresh catalog, since a catalog keeps the table metadata it has loaded
        Table reloaded = createCatalog(hdfsEnvironment, metastoreUri, identity).loadTable(session, tableName);
        // total-records counts every data file in the current snapshot: 2 appended + 3 registered.
        System.out.println("Iceberg table " + tableName + " has " + reloaded.currentSnapshot().summary().get("total-records") + " records");
    }

    /**
     * Each call opens a new metastore client and catalog with no loaded metadata.
     */
    private static TrinoCatalog createCatalog(HdfsEnvironment hdfsEnvironment, String metastoreUri, ConnectorIdentity identity) {
        return TrinoIcebergUtil.createTrinoCatalog(new CatalogName("iceberg"),
                TrinoHiveUtil.createThriftHiveMetastore(hdfsEnvironment, metastoreUri), hdfsEnvironment, identity);
    }
}
