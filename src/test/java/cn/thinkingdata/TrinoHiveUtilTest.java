/*
 * Runs against the test HDFS and Hive metastore to check that an HDFS environment built from a
 * generated core-site.xml reaches the test NameNode, and that a table stored in the metastore can
 * be filled by the ORC writer. Each test writes its XML through TestHosts.hdfsConfig into a JUnit
 * temporary folder and uses a fresh random HDFS folder, and a random database name, so runs do not
 * collide. The first test writes with a plain Hadoop configuration and reads through the
 * environment. The second chains metastore create and fetch, a writer built from the fetched
 * table, and an ORC read of its single output file.
 */
package cn.thinkingdata;

import cn.thinkingdata.ta.hdfs.common.ConfigurationUtil;
import cn.thinkingdata.ta.hdfs.common.HadoopFsHelper;
import cn.thinkingdata.ta.hdfs.common.HdfsConfig;
import cn.thinkingdata.ta.hdfs.common.TaFileWriter;
import cn.thinkingdata.ta.hdfs.common.TrinoOrcWriters;

import io.trino.orc.OrcReader;
import io.trino.plugin.hive.HiveStorageFormat;
import io.trino.plugin.hive.HiveType;
import io.trino.plugin.hive.authentication.HiveIdentity;
import io.trino.plugin.hive.metastore.Column;
import io.trino.plugin.hive.metastore.Database;
import io.trino.plugin.hive.metastore.StorageFormat;
import io.trino.plugin.hive.metastore.Table;
import io.trino.plugin.hive.metastore.thrift.ThriftHiveMetastore;
import io.trino.spi.security.PrincipalType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static io.trino.plugin.hive.metastore.PrincipalPrivileges.NO_PRIVILEGES;
import static io.trino.plugin.hive.metastore.thrift.ThriftMetastoreUtil.fromMetastoreApiTable;
import static io.trino.plugin.hive.metastore.thrift.ThriftMetastoreUtil.toMetastoreApiDatabase;
import static io.trino.plugin.hive.metastore.thrift.ThriftMetastoreUtil.toMetastoreApiTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrinoHiveUtilTest {
    /**
     * Gives each test its own local folder for core-site.xml, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hdfsEnvironmentReadsFilesOnTheNameNodeOfItsXml() throws IOException {
        HdfsConfig hdfsConfig = TestHosts.hdfsConfig(folder.getRoot());
        // The NameNode in the loaded configuration must be the one written into the XML, which
        // shows the environment read that file.
        assertEquals("hdfs://" + TestHosts.namenode(), hdfsConfig.getConfiguration().get("fs.defaultFS"));

        Path path = new Path(TestHosts.newHdfsDir() + "/hello.txt");
        // The file is written through ConfigurationUtil's configuration, not the environment, so
        // reading it back through hdfsConfig shows both reach the same file system.
        HadoopFsHelper helper = new HadoopFsHelper(ConfigurationUtil.createForNameNode(TestHosts.namenode()));
        try (FSDataOutputStream out = helper.getFileSystem(path).create(path)) {
            out.writeBytes("hello");
        }
        try (FSDataInputStream in = hdfsConfig.getFileSystem(path).open(path)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void metastoreKeepsTablesThatTheOrcWriterFills() throws IOException {
        HdfsConfig hdfsConfig = TestHosts.hdfsConfig(folder.getRoot());
        // The metastore client takes its address from HIVE_METASTORE_URI through TestHosts, which
        // throws if the variable is not set.
        ThriftHiveMetastore metastore = TrinoHiveUtil.createThriftHiveMetastore(hdfsConfig.getHdfsEnvironment(), TestHosts.metastoreUri());
        HiveIdentity identity = new HiveIdentity(hdfsConfig.getIdentity());
        // Hyphens in the UUID become underscores, so the name holds only letters, digits and
        // underscores.
        String database = "db_" + UUID.randomUUID().toString().replace('-', '_');
        metastore.createDatabase(identity, toMetastoreApiDatabase(Database.builder()
                .setDatabaseName(database)
                .setOwnerName(Optional.of("root"))
                .setOwnerType(Optional.of(PrincipalType.USER))
                .build()));
        String location = TestHosts.newHdfsDir() + "/events";
        // The table is external, stored as ORC, with columns id (long) and name (string), at a
        // location that does not exist yet.
        Table table = Table.builder()
                .setDatabaseName(database)
                .setTableName("events")
                .setOwner(Optional.of("root"))
                .setTableType("EXTERNAL_TABLE")
                .setParameter("EXTERNAL", "TRUE")
                .setDataColumns(List.of(
                        new Column("id", HiveType.HIVE_LONG, Optional.empty()),
                        new Column("name", HiveType.HIVE_STRING, Optional.empty())))
                .withStorage(storage -> storage
                        .setStorageFormat(StorageFormat.fromHiveStorageFormat(HiveStorageFormat.ORC))
                        .setLocation(location))
                .build();
        metastore.createTable(identity, toMetastoreApiTable(table, NO_PRIVILEGES));

        // The fetched table is converted back from its Thrift form so its location and columns can
        // be compared with the table that was built.
        Table stored = fromMetastoreApiTable(metastore.getTable(identity, database, "events").orElseThrow());
        assertEquals(location, stored.getStorage().getLocation());
        assertEquals(table.getDataColumns(), stored.getDataColumns());

        // The writer is built from the table the metastore returned, so its location and columns
        // come from the metastore.
        TaFileWriter writer = TrinoOrcWriters.createWriter(hdfsConfig, stored);
        writer.appendRow(Map.of("id", 1L, "name", "one"));
        // Nothing is listed before commit; the test expects the file to be in place once commit
        // returns.
        writer.commit();

        FileSystem fs = hdfsConfig.getFileSystem(new Path(location));
        FileStatus[] files = fs.listStatus(new Path(location));
        // One appended row and one commit must yield exactly one file under the location, named
        // with an .orc suffix.
        assertEquals(1, files.length);
        assertTrue(files[0].getPath().getName().endsWith(".orc"));
        OrcReader reader = TestHosts.openOrc(fs, files[0]);
        // The file's columns must follow the table's order, and its footer must count the one row
        // written.
        assertEquals(List.of("id", "name"), reader.getColumnNames());
        assertEquals(1, reader.getFooter().getNumberOfRows());
    }
}
