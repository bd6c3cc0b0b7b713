package cn.thinkingdata;

import java.util.UUID;

/**
 * Addresses of the test hosts that stubs/with-servers.sh starts, read from the environment it sets.
 */
public final class TestHosts {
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
        return "hdfs://" + namenode() + "/tests/" + UUID.randomUUID();
    }

    private static String require(String name) {
        String value = System.getenv(name);
        if (value == null) {
            throw new IllegalStateException(name + " is not set: run the tests through stubs/with-servers.sh");
        }
        return value;
    }
}
