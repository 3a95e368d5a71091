package kd.hrmp.hric.common.constants;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 数据库字段类型常量(大写)
 */
public interface DataTypeConstants {

    /**
     * 字符类型(名称中不含 CHAR 的)
     */
    Set<String> DATATYPE_CHAR_SET = ImmutableSet.of("TEXT", "NTEXT", "CLOB", "NCLOB");

    /**
     * 数值类型(名称中不含 INT、FLOAT 的)
     */
    Set<String> DATATYPE_NUMBER_SET = ImmutableSet.of("DECIMAL", "NUMERIC", "NUMBER", "DOUBLE", "REAL", "MONEY");

    /**
     * 需要带长度的类型
     */
    Set<String> DATATYPE_WITH_LENGTH_SET = ImmutableSet.of("VARCHAR", "NVARCHAR", "CHAR", "NCHAR", "DECIMAL");

    /**
     * 需要带长度和精度的类型
     */
    Set<String> DECIAML_TYPE_SET = ImmutableSet.of("DECIMAL");
}
