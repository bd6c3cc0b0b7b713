/*
 * Adapts a Trino FileWriter, which takes whole pages, to row-at-a-time input of
 * column-name-to-value maps. Rows are buffered in a PageBuilder and converted by BlockBuilderUtil
 * in the order of columnNames and types, which must line up index for index. commit must be called
 * once after the last appendRow, to flush the final partial page and then commit the writer.
 */
package cn.thinkingdata.ta.hdfs.common;

import io.trino.plugin.hive.FileWriter;
import io.trino.spi.PageBuilder;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.type.Type;

import java.util.List;
import java.util.Map;

public class FileWriterWrapper implements TaFileWriter {
    private final FileWriter fileWriter;
    private final List<String> columnNames;
    private final List<Type> types;

    private final PageBuilder pageBuilder;

    public FileWriterWrapper(FileWriter fileWriter, List<String> columnNames, List<Type> types) {
        this.fileWriter = fileWriter;
        this.columnNames = columnNames;
        this.types = types;
        // 65536 is the page size limit in bytes.
        this.pageBuilder = PageBuilder.withMaxPageSize(65536, types);
    }

    @Override
    public long getWrittenBytes() {
        // Counts only pages already handed to the writer; rows still buffered are not included
        // until a flush.
        return fileWriter.getWrittenBytes();
    }

    @Override
    public void appendRow(Map<String, Object> record) {
        // Fullness is checked before adding a row, so the row that crosses the limit stays in the
        // page, and the flush happens on the next append or on commit.
        if (pageBuilder.isFull()) {
            fileWriter.appendRows(pageBuilder.build());
            pageBuilder.reset();
        }
        // The position is declared before writing, and each column then gets exactly one entry,
        // which keeps all blocks at the same row count.
        pageBuilder.declarePosition();
        for (int column = 0; column < columnNames.size(); column++) {
            BlockBuilder output = pageBuilder.getBlockBuilder(column);
            String columnName = columnNames.get(column);
            Type type = types.get(column);
            // A missing key yields null, which becomes a null entry.
            Object originalValue = record.get(columnName);
            BlockBuilderUtil.writeValue(output, type, originalValue);
        }
    }

    @Override
    public void commit() {
        if (!pageBuilder.isEmpty()) {
            fileWriter.appendRows(pageBuilder.build());
            pageBuilder.reset();
        }
        fileWriter.commit();
    }
}
