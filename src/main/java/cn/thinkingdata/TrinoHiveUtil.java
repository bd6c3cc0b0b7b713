/*
 * Builds the Trino Hive plugin objects needed to reach HDFS and a Hive metastore without a running
 * Trino server. createHdfsEnvironment turns Hadoop resource files into an HdfsEnvironment with no
 * authentication and checksum verification turned off. createThriftHiveMetastore needs that
 * environment, so it is built first, and points a Thrift metastore client at a fixed set of URIs
 * with a ten-minute timeout. getConfiguration then reads the Hadoop Configuration that the
 * environment resolves for a given context.
 */
package cn.thinkingdata;

import io.airlift.units.Duration;
import io.trino.plugin.hive.HdfsConfig;
import io.trino.plugin.hive.HdfsConfigurationInitializer;
import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.plugin.hive.HiveConfig;
import io.trino.plugin.hive.HiveHdfsConfiguration;
import io.trino.plugin.hive.authentication.NoHdfsAuthentication;
import io.trino.plugin.hive.metastore.MetastoreConfig;
import io.trino.plugin.hive.metastore.thrift.DefaultThriftMetastoreClientFactory;
import io.trino.plugin.hive.metastore.thrift.NoHiveMetastoreAuthentication;
import io.trino.plugin.hive.metastore.thrift.StaticMetastoreConfig;
import io.trino.plugin.hive.metastore.thrift.StaticMetastoreLocator;
import io.trino.plugin.hive.metastore.thrift.ThriftHiveMetastore;
import io.trino.plugin.hive.metastore.thrift.ThriftMetastoreAuthenticationConfig;
import io.trino.plugin.hive.metastore.thrift.ThriftMetastoreConfig;
import io.trino.testing.TestingNodeManager;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TrinoHiveUtil {
    /**
     * getConfiguration looks up configuration by path, and the filesystem root is used so the
     * result is not tied to any one file.
     */
    private static final Path ROOT = new Path("/");

    public static ThriftHiveMetastore createThriftHiveMetastore(HdfsEnvironment hdfsEnvironment, String metastoreUris) {
        // The same config object goes to both the client factory and the metastore, so the
        // ten-minute timeout applies to every Thrift call.
        ThriftMetastoreConfig thriftMetastoreConfig = new ThriftMetastoreConfig()
                .setMetastoreTimeout(new Duration(10, TimeUnit.MINUTES));
        // The locator only ever hands out the URIs given here; nothing is discovered at runtime.
        StaticMetastoreLocator metastoreLocator = new StaticMetastoreLocator(
                new StaticMetastoreConfig().setMetastoreUris(metastoreUris),
                new ThriftMetastoreAuthenticationConfig(),
                new DefaultThriftMetastoreClientFactory(thriftMetastoreConfig, new NoHiveMetastoreAuthentication(), new TestingNodeManager())
        );
        return new ThriftHiveMetastore(metastoreLocator, new HiveConfig(),
                new MetastoreConfig(), thriftMetastoreConfig,
                new ThriftMetastoreAuthenticationConfig(), hdfsEnvironment);
    }

    public static HdfsEnvironment createHdfsEnvironment(String resourceConfigFiles) {
        HdfsConfig hdfsConfig = new HdfsConfig();
        // Uses Trino's resource-files setting, a comma-separated list of Hadoop XML files that are
        // layered onto the base configuration.
        hdfsConfig.setResourceConfigFiles(resourceConfigFiles);
        hdfsConfig.setVerifyChecksum(false);
        // The empty set means no extra configuration providers adjust the configuration per path
        // or per context.
        return new HdfsEnvironment(new HiveHdfsConfiguration(new HdfsConfigurationInitializer(hdfsConfig), Set.of()),
                hdfsConfig,
                new NoHdfsAuthentication()
        );
    }

    public static Configuration getConfiguration(HdfsEnvironment hdfsEnvironment, HdfsEnvironment.HdfsContext hdfsContext) {
        return hdfsEnvironment.getConfiguration(hdfsContext, ROOT);
    }
}
