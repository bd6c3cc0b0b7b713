/*
 * Checks that TypeUtil.fromSqlType turns a SQL type string into the matching Trino type, including
 * a nested row inside an array, and that a name it cannot resolve throws TypeNotFoundException.
 */
package cn.thinkingdata.ta.hdfs.common;

import io.trino.spi.type.ArrayType;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.RowType;
import io.trino.spi.type.TypeNotFoundException;
import io.trino.spi.type.VarcharType;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TypeUtilTest {
    @Test
    public void resolvesNestedTypeNames() {
        // Row field names and their order are part of the expected type, so "a" must map to bigint
        // and "b" to varchar.
        assertEquals(new ArrayType(RowType.from(List.of(
                        RowType.field("a", BigintType.BIGINT),
                        RowType.field("b", VarcharType.VARCHAR)))),
                TypeUtil.fromSqlType("array(row(a bigint, b varchar))"));
    }

    @Test
    public void unknownTypeNameFails() {
        assertThrows(TypeNotFoundException.class, () -> TypeUtil.fromSqlType("no_such_type"));
    }
}
