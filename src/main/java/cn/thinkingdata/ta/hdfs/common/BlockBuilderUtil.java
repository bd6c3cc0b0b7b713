/*
 * Converts loosely typed Java values, as found in record maps, into entries of a Trino
 * BlockBuilder for a given column type. writeValue picks a branch by type. Each branch accepts
 * certain Java classes, and often their string form, and turns anything it cannot convert into a
 * null entry rather than an error. Array and row types recurse element by element and field by
 * field. Dates and timestamps are read in the JVM default time zone, and timestamps are stored as
 * local wall-clock time in microseconds.
 */
package cn.thinkingdata.ta.hdfs.common;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.plugin.hive.util.HiveUtil;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.BooleanType;
import io.trino.spi.type.DateType;
import io.trino.spi.type.DecimalType;
import io.trino.spi.type.Decimals;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.RealType;
import io.trino.spi.type.RowType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarcharType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;

import static io.trino.spi.type.Timestamps.MICROSECONDS_PER_MILLISECOND;

class BlockBuilderUtil {
    /**
     * Captured once when the class loads, so a later change of the JVM default zone does not
     * affect timestamps, while the DATE branch reads the zone on every call.
     */
    private static final DateTimeZone DEFAULT_ZONE = DateTimeZone.getDefault();

    /**
     * Each call appends exactly one entry: either a value or a null, the latter either here or at
     * the end of the method. A null value returns before the type is checked, so null is accepted
     * even for types that would otherwise throw.
     */
    public static void writeValue(BlockBuilder output, Type type, Object val) {
        if (val == null) {
            output.appendNull();
            return;
        }

        if (type.equals(BooleanType.BOOLEAN)) {
            if (val instanceof Boolean) {
                type.writeBoolean(output, (Boolean) val);
                return;
            }
        } else if (type.equals(IntegerType.INTEGER)) {
            if (val instanceof Number) {
                // A fraction is truncated, so 3.9 is written as 3; a number outside the int range
                // becomes null.
                long n = ((Number) val).longValue();
                if (n == (int) n) {
                    type.writeLong(output, n);
                    return;
                }
            }
            // Only whole-number strings parse, so "42" gives 42 while "3.9" falls through to null,
            // unlike a Number 3.9, which is truncated to 3.
            if (val instanceof String) {
                try {
                    int n = Integer.parseInt((String) val);
                    type.writeLong(output, n);
                    return;
                } catch (Exception e) {
                }
            }
        } else if (type.equals(BigintType.BIGINT)) {
            // longValue truncates fractions and silently wraps values beyond the long range
            // instead of nulling them.
            if (val instanceof Number) {
                long n = ((Number) val).longValue();
                type.writeLong(output, n);
                return;
            }
            if (val instanceof String) {
                try {
                    long n = Long.parseLong((String) val);
                    type.writeLong(output, n);
                    return;
                } catch (Exception e) {
                }
            }
        } else if (type.equals(RealType.REAL)) {
            if (val instanceof Number) {
                float f = ((Number) val).floatValue();
                // REAL is stored as the float's bit pattern widened to a long; for example, 1.5f
                // is written as 0x3FC00000.
                type.writeLong(output, Float.floatToIntBits(f));
                return;
            }
            if (val instanceof String) {
                try {
                    float f = Float.parseFloat((String) val);
                    type.writeLong(output, Float.floatToIntBits(f));
                    return;
                } catch (Exception e) {
                }
            }
        } else if (type.equals(DoubleType.DOUBLE)) {
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                type.writeDouble(output, d);
                return;
            }
            if (val instanceof String) {
                try {
                    double d = Double.parseDouble((String) val);
                    type.writeDouble(output, d);
                    return;
                } catch (Exception e) {
                }
            }
        } else if (type instanceof DecimalType) {
            DecimalType decimalType = (DecimalType) type;
            // Parsing goes through toString, so a non-numeric value throws NumberFormatException
            // here rather than becoming null. Rounding is half-up, so 1.235 at scale 2 becomes
            // 1.24.
            BigDecimal decimal = new BigDecimal(val.toString())
                    .setScale(decimalType.getScale(), RoundingMode.HALF_UP);
            // A value with more digits than the column precision becomes null. Short decimals hold
            // the unscaled value directly, e.g. 1.24 at scale 2 is stored as 124.
            if (Decimals.overflows(decimal, decimalType.getPrecision())) {
                output.appendNull();
            } else if (decimalType.isShort()) {
                decimalType.writeLong(output, decimal.unscaledValue().longValue());
            } else {
                Decimals.writeBigDecimal(decimalType, output, decimal);
            }
            return;
        } else if (type instanceof VarcharType) {
            // Any object is accepted and written as its toString text encoded in UTF-8.
            Slice slice = Slices.utf8Slice(val.toString());
            type.writeSlice(output, slice);
            return;
        } else if (type.equals(DateType.DATE)) {
            if (val instanceof Date) {
                Date date = (Date) val;
                // Yields the calendar day of the Date in the JVM default zone, so the same instant
                // can land on different days on machines in different zones.
                long epochDay = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
                type.writeLong(output, epochDay);
                return;
            }
            if (val instanceof String) {
                try {
                    // Accepts the three string lengths DateUtil handles, and any time of day is
                    // dropped.
                    long epochDay = DateUtil.parserLocalDateTime(val.toString()).toLocalDate().toEpochDay();
                    type.writeLong(output, epochDay);
                    return;
                } catch (Exception e) {
                }
            }
        } else if (type.equals(TimestampType.TIMESTAMP_MILLIS)) {
            // The type is millisecond precision, but the stored long counts microseconds.
            if (val instanceof Date) {
                Date date = (Date) val;
                // The instant is shifted to local wall-clock time before being scaled. In a UTC+8
                // zone, epoch 0 becomes 28,800,000 ms, stored as 28,800,000,000 µs.
                type.writeLong(output, convertUTCToLocalThenToMicros(date.getTime()));
                return;
            }
            // Only a Long is taken as epoch microseconds; an Integer or another Number falls
            // through to null.
            if (val instanceof Long) {
                long epochMicros = (Long) val;
                type.writeLong(output, convertUTCToLocalAndTruncate(epochMicros));
                return;
            }
            if (val instanceof String) {
                try {
                    // The string is read as local time into a UTC instant and then shifted back to
                    // local time, so its wall-clock fields survive. In UTC+8, "1970-01-01
                    // 08:00:00" becomes instant 0 and is stored as 28,800,000,000 µs.
                    Date date = DateUtil.parserDate(val.toString());
                    type.writeLong(output, convertUTCToLocalThenToMicros(date.getTime()));
                    return;
                } catch (Exception e) {
                }
            }
        } else if (HiveUtil.isArrayType(type)) {
            if (val instanceof List) {
                ArrayType arrayType = (ArrayType) type;
                Type elementType = arrayType.getElementType();
                List<?> list = (List<?>) val;
                // Elements go into a separate builder sized to the list and are converted
                // recursively, so an element that cannot be converted becomes a null inside the
                // array.
                BlockBuilder builder = elementType.createBlockBuilder(null, list.size());
                for (Object o : list) {
                    writeValue(builder, elementType, o);
                }
                type.writeObject(output, builder.build());
                return;
            }
        } else if (HiveUtil.isRowType(type)) {
            if (val instanceof Map) {
                RowType rowType = (RowType) type;
                List<RowType.Field> fields = rowType.getFields();
                Map<String, Object> map = (Map<String, Object>) val;
                // beginBlockEntry and closeEntry must stay paired. Each field appends exactly one
                // entry in declared order, and a missing key or an unnamed field gives a null
                // field.
                BlockBuilder singleRowBlockWriter = output.beginBlockEntry();
                for (RowType.Field field : fields) {
                    Object fieldValue = field.getName().map(map::get).orElse(null);
                    writeValue(singleRowBlockWriter, field.getType(), fieldValue);
                }
                output.closeEntry();
                return;
            }
        } else {
            // Reached only for a type that no branch handles; convertible-looking values of other
            // types end at the appendNull below instead.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        output.appendNull();
    }

    private static long convertUTCToLocalAndTruncate(long epochMicros) {
        // floorDiv rounds toward negative infinity, so -1500 µs becomes -2 ms, and the
        // sub-millisecond part is lost once the value is scaled back.
        long epochMillis = Math.floorDiv(epochMicros, MICROSECONDS_PER_MILLISECOND);
        epochMillis = DEFAULT_ZONE.convertUTCToLocal(epochMillis);
        return epochMillis * MICROSECONDS_PER_MILLISECOND;
    }

    private static long convertUTCToLocalThenToMicros(long epochMillis) {
        epochMillis = DEFAULT_ZONE.convertUTCToLocal(epochMillis);
        return epochMillis * MICROSECONDS_PER_MILLISECOND;
    }
}
