/*
 * Parses a SQL type name into a Trino Type through the shared type manager.
 */
package cn.thinkingdata.ta.hdfs.common;

import io.trino.metadata.TaTypeManager;
import io.trino.spi.type.Type;

public class TypeUtil {

    public static Type fromSqlType(String type){
        return TaTypeManager.INSTANCE.fromSqlType(type);
    }


}
