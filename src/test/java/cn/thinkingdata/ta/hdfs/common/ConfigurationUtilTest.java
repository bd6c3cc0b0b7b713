/*
 * Tests ConfigurationUtil without any server: the local configuration, merging keys from several
 * XML files, and the high-availability keys that createForNameNode derives from a host list.
 * writeXml puts one property in each file in a temporary folder.
 */
package cn.thinkingdata.ta.hdfs.common;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class ConfigurationUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void localConfUsesLocalFileSystem() {
        assertEquals("file:/", ConfigurationUtil.createLocalConf().get("fs.defaultFS"));
    }

    @Test
    public void readsKeysFromEveryFile() throws Exception {
        File core = writeXml("core-site.xml", "fs.defaultFS", "hdfs://nn:8020");
        File hdfs = writeXml("hdfs-site.xml", "dfs.replication", "2");
        // Each file has a key the other lacks, so both values showing up proves every file was
        // read.
        Configuration conf = ConfigurationUtil.readConfiguration(core.getPath(), hdfs.getPath());
        assertEquals("hdfs://nn:8020", conf.get("fs.defaultFS"));
        assertEquals("2", conf.get("dfs.replication"));
    }

    @Test
    public void twoHostsSetHighAvailabilityKeys() {
        // Two comma-separated hosts give the nameservice tans; each host gets the id "ta" plus its
        // name, with RPC port 8020 and service RPC port 9000, so nn1 becomes tann1 at nn1:8020 and
        // nn1:9000.
        Configuration conf = ConfigurationUtil.createForNameNode("nn1,nn2");
        assertEquals("hdfs://tans", conf.get("fs.defaultFS"));
        assertEquals("tans", conf.get("dfs.nameservices"));
        assertEquals("tann1,tann2", conf.get("dfs.ha.namenodes.tans"));
        assertEquals("nn1:8020", conf.get("dfs.namenode.rpc-address.tans.tann1"));
        assertEquals("nn1:9000", conf.get("dfs.namenode.servicerpc-address.tans.tann1"));
        assertEquals("nn2:8020", conf.get("dfs.namenode.rpc-address.tans.tann2"));
        assertEquals("nn2:9000", conf.get("dfs.namenode.servicerpc-address.tans.tann2"));
        assertEquals("org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider",
                conf.get("dfs.client.failover.proxy.provider.tans"));
        // Without a KMS URI neither key-provider key is set.
        assertNull(conf.get("hadoop.security.key.provider.path"));
        assertNull(conf.get("dfs.encryption.key.provider.uri"));
    }

    @Test
    public void kmsUriSetsBothKeyProviderKeys() {
        // The second argument sets both key-provider keys to the same value.
        Configuration conf = ConfigurationUtil.createForNameNode("nn1,nn2", "kms://http@kms:9600/kms");
        assertEquals("kms://http@kms:9600/kms", conf.get("hadoop.security.key.provider.path"));
        assertEquals("kms://http@kms:9600/kms", conf.get("dfs.encryption.key.provider.uri"));
    }

    @Test
    public void threeHostsFail() {
        // More than two hosts are rejected.
        assertThrows(IllegalArgumentException.class, () -> ConfigurationUtil.createForNameNode("nn1,nn2,nn3"));
    }

    private File writeXml(String name, String key, String value) throws Exception {
        File file = folder.newFile(name);
        // The key and value go into the XML unescaped, so they must not contain characters such as
        // < or &.
        Files.writeString(file.toPath(), "<configuration><property><name>" + key + "</name><value>" + value
                + "</value></property></configuration>");
        return file;
    }
}
