package cn.thinkingdata;

import cn.thinkingdata.ta.hdfs.common.HdfsConfig;

import io.trino.orc.OrcDataSourceId;
import io.trino.orc.OrcReader;
import io.trino.orc.OrcReaderOptions;
import io.trino.plugin.hive.FileFormatDataSourceStats;
import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.plugin.hive.orc.HdfsOrcDataSource;
import io.trino.spi.security.ConnectorIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;

/**
 * Addresses of the test hosts that stubs/with-servers.sh starts, read from the environment it sets,
 * and the ways the tests reach them.
 */
public final class TestHosts {
    /**
     * Holds only static helpers; never instantiated.
     */
    private TestHosts() {}

    public static String namenode() {
        return require("HDFS_NAMENODE");
    }

    public static String metastoreUri() {
        return require("HIVE_METASTORE_URI");
    }

    /**
     * A folder on the test HDFS that no other test uses; it does not exist yet.
     */
    public static String newHdfsDir() {
        // A fresh random folder per call, so tests sharing one NameNode never see each other's
        // files. HDFS creates it on the first write below it.
        return "hdfs://" + namenode() + "/tests/" + UUID.randomUUID();
    }

    /**
     * An HDFS environment built the way users build it, from a core-site.xml naming the test
     * NameNode (written into the given folder), with one identity.
     */
    public static HdfsConfig hdfsConfig(File folder) throws IOException {
        File coreSite = new File(folder, "core-site.xml");
        Files.writeString(coreSite.toPath(), "<configuration><property><name>fs.defaultFS</name><value>hdfs://"
                + namenode() + "</value></property></configuration>");
        HdfsEnvironment environment = TrinoHiveUtil.createHdfsEnvironment(coreSite.getPath());
        // The tests create metastore objects owned by this same user.
        return new HdfsConfig(environment, new HdfsEnvironment.HdfsContext(ConnectorIdentity.ofUser("root")));
    }

    /**
     * Opens an ORC file on HDFS with trino-orc's reader.
     */
    public static OrcReader openOrc(FileSystem fs, FileStatus file) throws IOException {
        OrcReaderOptions options = new OrcReaderOptions();
        // The same options go to the data source and the reader. An empty result fails here with
        // NoSuchElementException instead of reaching the caller.
        return OrcReader.createOrcReader(new HdfsOrcDataSource(new OrcDataSourceId(file.getPath().toString()), file.getLen(),
                options, fs.open(file.getPath()), new FileFormatDataSourceStats()), options).orElseThrow();
    }

    private static String require(String name) {
        String value = System.getenv(name);
        // Only an unset variable fails; any set value is returned as it is.
        if (value == null) {
            throw new IllegalStateException(name + " is not set: run the tests through stubs/with-servers.sh");
        }
        return value;
    }
}
