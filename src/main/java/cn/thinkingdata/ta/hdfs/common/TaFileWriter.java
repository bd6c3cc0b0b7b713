/*
 * Row writer contract: append name-to-value rows, report bytes, then commit.
 */
package cn.thinkingdata.ta.hdfs.common;

import java.util.Map;

public interface TaFileWriter
{
    long getWrittenBytes();

    void appendRow(Map<String, Object> row);

    void commit();
}
