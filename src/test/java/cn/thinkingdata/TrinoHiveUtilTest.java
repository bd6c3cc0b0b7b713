package cn.thinkingdata;

import cn.thinkingdata.ta.hdfs.common.ConfigurationUtil;
import cn.thinkingdata.ta.hdfs.common.HadoopFsHelper;
import cn.thinkingdata.ta.hdfs.common.HdfsConfig;

import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.spi.security.ConnectorIdentity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class TrinoHiveUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hdfsEnvironmentReadsFilesOnTheNameNodeOfItsXml() throws IOException {
        HdfsConfig hdfsConfig = hdfsConfig();
        assertEquals("hdfs://" + TestHosts.namenode(), hdfsConfig.getConfiguration().get("fs.defaultFS"));

        Path path = new Path(TestHosts.newHdfsDir() + "/hello.txt");
        HadoopFsHelper helper = new HadoopFsHelper(ConfigurationUtil.createForNameNode(TestHosts.namenode()));
        try (FSDataOutputStream out = helper.getFileSystem(path).create(path)) {
            out.writeBytes("hello");
        }
        try (FSDataInputStream in = hdfsConfig.getFileSystem(path).open(path)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private HdfsConfig hdfsConfig() throws IOException {
        File coreSite = folder.newFile("core-site.xml");
        Files.writeString(coreSite.toPath(), "<configuration><property><name>fs.defaultFS</name><value>hdfs://"
                + TestHosts.namenode() + "</value></property></configuration>");
        HdfsEnvironment environment = TrinoHiveUtil.createHdfsEnvironment(coreSite.getPath());
        return new HdfsConfig(environment, new HdfsEnvironment.HdfsContext(ConnectorIdentity.ofUser("root")));
    }
}
