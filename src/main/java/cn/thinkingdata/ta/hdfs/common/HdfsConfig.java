/*
 * Pairs a Trino HdfsEnvironment with one HdfsContext, which carries the caller's identity, so
 * configurations and file systems can be obtained for that identity without passing both around.
 * Path-specific lookups go to the environment, and the path-less configuration comes from
 * TrinoHiveUtil.
 */
package cn.thinkingdata.ta.hdfs.common;

import cn.thinkingdata.TrinoHiveUtil;

import io.trino.plugin.hive.HdfsEnvironment;
import io.trino.spi.security.ConnectorIdentity;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsConfig
{
    private final HdfsEnvironment hdfsEnvironment;
    private final HdfsEnvironment.HdfsContext hdfsContext;

    public HdfsConfig(HdfsEnvironment hdfsEnvironment, HdfsEnvironment.HdfsContext hdfsContext) {
        this.hdfsEnvironment = hdfsEnvironment;
        this.hdfsContext = hdfsContext;
    }

    public HdfsEnvironment getHdfsEnvironment() {
        return hdfsEnvironment;
    }

    public HdfsEnvironment.HdfsContext getHdfsContext() {
        return hdfsContext;
    }

    public ConnectorIdentity getIdentity() {
        return hdfsContext.getIdentity();
    }

    public Configuration getConfiguration(Path path) {
        return hdfsEnvironment.getConfiguration(hdfsContext, path);
    }

    public Configuration getConfiguration() {
        return TrinoHiveUtil.getConfiguration(hdfsEnvironment, hdfsContext);
    }

    public FileSystem getFileSystem(Path path) throws IOException {
        // Obtained through the environment with the held context, so access uses that context's
        // identity.
        return hdfsEnvironment.getFileSystem(hdfsContext, path);
    }
}
