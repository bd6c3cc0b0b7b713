/*
 * Builds Hadoop Configurations from three kinds of source: XML resource files, the local
 * filesystem, or HDFS namenodes. For HDFS, one address becomes a plain default filesystem and two
 * comma-separated hosts become an HA nameservice with fixed ports. Client write and trash
 * settings, and an optional KMS key provider, are applied to either HDFS form.
 */
package cn.thinkingdata.ta.hdfs.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.trino.plugin.hive.util.ConfigurationUtils;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public final class ConfigurationUtil {

    public static Configuration readConfiguration(String... resourcePaths) {
        // Each path becomes a File and the set is loaded by Trino's ConfigurationUtils.
        return ConfigurationUtils.readConfiguration(Arrays.stream(resourcePaths).map(File::new).collect(Collectors.toList()));
    }

    public static Configuration createLocalConf() {
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "file:/");
        return conf;
    }

    public static Configuration createForNameNode(String namenode) {
        // Passing null means no key provider properties are set.
        return createForNameNode(namenode, null);
    }

    public static Configuration createForNameNode(String namenode, String kmsUri) {
        Configuration conf = new Configuration();
        String[] namenodeArr = namenode.split(",");
        if (1 == namenodeArr.length) {
            conf.set("fs.defaultFS", "hdfs://" + namenode);
        } else {
            Preconditions.checkArgument(2 == namenodeArr.length, "Illegal namenode: " + namenode);
            conf.set("fs.defaultFS", "hdfs://tans");
            conf.set("dfs.nameservices", "tans");
            conf.set("dfs.ha.namenodes.tans", "tann1,tann2");
            conf.set("dfs.namenode.servicerpc-address.tans.tann1", namenodeArr[0] + ":9000");
            conf.set("dfs.namenode.rpc-address.tans.tann1", namenodeArr[0] + ":8020");
            conf.set("dfs.namenode.servicerpc-address.tans.tann2", namenodeArr[1] + ":9000");
            conf.set("dfs.namenode.rpc-address.tans.tann2", namenodeArr[1] + ":8020");
            // The client uses this provider to switch between tann1 and tann2 when the active
            // namenode changes.
            conf.set("dfs.client.failover.proxy.provider.tans", "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
        }
        conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        // The trash interval is in minutes, so 4320 keeps deleted files for three days.
        conf.set("fs.trash.interval", "4320");
        // Together with the next line, this keeps the feature enabled but never swaps in a new
        // datanode when one in the write pipeline fails, so writing continues on the nodes that
        // remain.
        conf.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
        conf.set("dfs.client.block.write.replace-datanode-on-failure.enable", "true");
        // Both null and the empty string leave encryption unset.
        if (!Strings.isNullOrEmpty(kmsUri)) {
            conf.set("hadoop.security.key.provider.path", kmsUri);
            conf.set("dfs.encryption.key.provider.uri", kmsUri);
        }
        return conf;
    }
}
