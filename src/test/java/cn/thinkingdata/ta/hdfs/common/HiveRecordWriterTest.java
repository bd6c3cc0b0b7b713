package cn.thinkingdata.ta.hdfs.common;

import cn.thinkingdata.TestHosts;

import io.trino.plugin.hive.HiveStorageFormat;
import io.trino.spi.type.Type;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HiveRecordWriterTest {
    private final Configuration conf = ConfigurationUtil.createForNameNode(TestHosts.namenode());
    private final HadoopFsHelper helper = new HadoopFsHelper(conf);
    private final String root = TestHosts.newHdfsDir();

    @Test
    public void writesTextFile() throws IOException {
        HiveRecordWriter writer = write(HiveStorageFormat.TEXTFILE, root + "/data.txt");
        assertNull(writer.getSchema());
        Path path = new Path(root + "/data.txt");
        try (FSDataInputStream in = helper.getFileSystem(path).open(path)) {
            assertEquals("1\u0001one\n2\u0001two\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void writesAvroWithSchemaOfTheColumns() throws IOException {
        HiveRecordWriter writer = write(HiveStorageFormat.AVRO, root + "/data.avro");
        assertEquals(List.of("id", "name"), writer.getSchema().getFields().stream().map(Schema.Field::name).collect(Collectors.toList()));
        assertTrue(helper.getFileSize(root + "/data.avro") > 0);
    }

    @Test
    public void writesSequenceFile() throws IOException {
        write(HiveStorageFormat.SEQUENCEFILE, root + "/data.seq");
        assertTrue(helper.isSeqFile(root + "/data.seq"));
    }

    private HiveRecordWriter write(HiveStorageFormat format, String path) throws IOException {
        Map<String, Type> columns = new LinkedHashMap<>();
        columns.put("id", TypeUtil.fromSqlType("bigint"));
        columns.put("name", TypeUtil.fromSqlType("varchar"));
        HiveRecordWriter writer = HiveRecordWriter.create(format, conf, new Path(path), columns);
        writer.appendRow(Map.of("id", 1L, "name", "one"));
        writer.appendRow(Map.of("id", "2", "name", "two"));
        writer.commit();
        return writer;
    }
}
