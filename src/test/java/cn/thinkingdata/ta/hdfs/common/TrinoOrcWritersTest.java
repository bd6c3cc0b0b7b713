/*
 * Checks the ORC writer from TrinoOrcWriters on the test HDFS: values of many Java types go into
 * columns of twelve SQL types, are written, then read back with trino-orc and compared as strings.
 * It also checks isOrcFile, a failing decimal, and the date layouts that DateUtil accepts. COLUMNS
 * holds "name type" pairs, row maps positional values onto those names, and readBack decodes each
 * page into one list of strings per row.
 */
package cn.thinkingdata.ta.hdfs.common;

import cn.thinkingdata.TestHosts;

import io.trino.orc.OrcPredicate;
import io.trino.orc.OrcReader;
import io.trino.orc.OrcRecordReader;
import io.trino.spi.Page;
import io.trino.spi.type.Type;
import io.trino.testing.TestingConnectorSession;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import static io.trino.memory.context.AggregatedMemoryContext.newSimpleAggregatedMemoryContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TrinoOrcWritersTest {
    /**
     * Each entry splits at its first space into a column name and an SQL type; this order is the
     * column order of the file and of readBack.
     */
    private static final String[] COLUMNS = {
            "i integer", "l bigint", "r real", "d double", "dec decimal(10,2)", "big decimal(30,5)", "s varchar",
            "day date", "ts timestamp(3)", "arr array(bigint)", "rw row(a bigint, b varchar)", "flag boolean"};

    private final Configuration conf = ConfigurationUtil.createForNameNode(TestHosts.namenode());
    /**
     * JUnit makes a new instance for each test method, so each test writes to its own new folder.
     */
    private final Path file = new Path(TestHosts.newHdfsDir() + "/data.orc");

    @Test
    public void writesConvertedValuesThatReadBack() throws IOException {
        Map<String, Type> columns = new LinkedHashMap<>();
        for (String column : COLUMNS) {
            String[] nameAndType = column.split(" ", 2);
            columns.put(nameAndType[0], TypeUtil.fromSqlType(nameAndType[1]));
        }
        TaFileWriter writer = TrinoOrcWriters.createWriter(conf, file, columns);
        // Strings, numbers and lists are converted to the column types: "1.235" rounds to 1.24 at
        // scale 2, the sixth value rounds to scale 5, the list element "x" becomes null, the map
        // fills row fields a and b, and the int 42 becomes the varchar "42".
        writer.appendRow(row("12", "1234567890123", "1.5", "2.25", "1.235", "12345678901234567890.123456", 42,
                "2024-01-02", "2024-01-02 03:04:05.678", Arrays.asList(1L, "2", "x"), Map.of("a", "7", "b", "v"), true));
        java.util.Date date = DateUtil.parserDate("2024-03-04 05:06:07.089");
        // Row 2 converts numbers between kinds (the int 3 reads back as the double 3.0, "1" as
        // 1.00000), a Date fills both the date and timestamp columns, a map without key a leaves
        // field a null, and "not a boolean" becomes null.
        writer.appendRow(row(7L, 8, 0.5, 3, 2.5, "1", "s", date, date, List.of(), Map.of("b", "only b"), "not a boolean"));
        // Strings that do not parse become null rather than failing, as does "2024/03/04" for the
        // date; the long 1_500 for the timestamp reads back as the local time of epoch millisecond
        // 1.
        writer.appendRow(row("abc", "1.5", "x", "y", null, null, null, "2024/03/04", 1_500L, "not a list", "not a map", null));
        // Only six values are given, so the other six columns are absent; 4_294_967_297 (2^32+1)
        // overflows integer, 123456789.5 needs nine integer digits where decimal(10,2) allows
        // eight, and 1 with 25 zeros needs 26 where decimal(30,5) allows 25, so the whole row
        // reads back null.
        writer.appendRow(row(4_294_967_297L, null, null, null, "123456789.5", "1" + "0".repeat(25)));
        writer.commit();

        // The expected timestamp is computed in the system time zone, so the check holds wherever
        // the test runs.
        String shiftedMilli = LocalDateTime.ofInstant(Instant.ofEpochMilli(1), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        // Values are compared through String.valueOf, so decimals keep their scale and arrays and
        // rows print as lists.
        assertEquals(List.of(
                List.of("12", "1234567890123", "1.5", "2.25", "1.24", "12345678901234567890.12346", "42",
                        "2024-01-02", "2024-01-02 03:04:05.678", "[1, 2, null]", "[7, v]", "true"),
                List.of("7", "8", "0.5", "3.0", "2.50", "1.00000", "s",
                        "2024-03-04", "2024-03-04 05:06:07.089", "[]", "[null, only b]", "null"),
                List.of("null", "null", "null", "null", "null", "null", "null",
                        "null", shiftedMilli, "null", "null", "null"),
                Collections.nCopies(COLUMNS.length, "null")),
                readBack(columns));

        HadoopFsHelper helper = new HadoopFsHelper(conf);
        // The written file must be detected as ORC and a plain text file in the same folder must
        // not.
        assertTrue(helper.isOrcFile(file.toString()));
        Path text = new Path(file.getParent(), "data.txt");
        try (FSDataOutputStream out = file.getFileSystem(conf).create(text)) {
            out.writeBytes("plain text, not ORC\n");
        }
        assertFalse(helper.isOrcFile(text.toString()));
    }

    @Test
    public void unparseableDecimalFailsTheRow() throws IOException {
        TaFileWriter writer = TrinoOrcWriters.createWriter(conf, file, Map.of("dec", TypeUtil.fromSqlType("decimal(10,2)")));
        // An unparseable decimal string throws from appendRow rather than becoming null, unlike
        // the other columns in row 3.
        assertThrows(NumberFormatException.class, () -> writer.appendRow(Map.of("dec", "x")));
    }

    @Test
    public void dateStringsNeedOneOfThreeLayouts() {
        // A bare date parses to midnight; a date with seconds parses exactly.
        assertEquals(LocalDateTime.of(2024, 1, 2, 0, 0), DateUtil.parserLocalDateTime("2024-01-02"));
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5), DateUtil.parserLocalDateTime("2024-01-02 03:04:05"));
        // A "T" separator fails with a RuntimeException, and a time without seconds fails with an
        // IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> DateUtil.parserLocalDateTime("2024-01-02T03:04:05"));
        assertThrows(IllegalArgumentException.class, () -> DateUtil.parserLocalDateTime("2024-01-02 03:04"));
    }

    private static Map<String, Object> row(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            // Values match COLUMNS by position; fewer values leave the later columns out of the
            // map, and more would run past the array.
            row.put(COLUMNS[i].split(" ")[0], values[i]);
        }
        return row;
    }

    private List<List<String>> readBack(Map<String, Type> columns) throws IOException {
        FileSystem fs = file.getFileSystem(conf);
        OrcReader reader = TestHosts.openOrc(fs, fs.getFileStatus(file));
        // The footer must count exactly the four rows appended above.
        assertEquals(4, reader.getFooter().getNumberOfRows());
        List<Type> types = new ArrayList<>(columns.values());
        List<List<String>> rows = new ArrayList<>();
        // Reads every top-level column with the types from the test's column map, with no
        // filtering predicate, in UTC, in batches of at most 1024 rows.
        try (OrcRecordReader records = reader.createRecordReader(reader.getRootColumn().getNestedColumns(), types,
                OrcPredicate.TRUE, DateTimeZone.UTC, newSimpleAggregatedMemoryContext(), 1024, RuntimeException::new)) {
            for (Page page = records.nextPage(); page != null; page = records.nextPage()) {
                for (int position = 0; position < page.getPositionCount(); position++) {
                    List<String> row = new ArrayList<>();
                    for (int column = 0; column < types.size(); column++) {
                        // getLoadedBlock makes sure the block's data is loaded before a position
                        // is read from it.
                        row.add(String.valueOf(types.get(column).getObjectValue(TestingConnectorSession.SESSION,
                                page.getBlock(column).getLoadedBlock(), position)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
