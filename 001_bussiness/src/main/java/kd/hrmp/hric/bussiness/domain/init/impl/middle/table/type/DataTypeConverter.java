/*
 * Maps database column type names, optionally with length and scale, to KSQL types.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table.type;

/**
 * 数据类型转换器
 *
 */
public interface DataTypeConverter {

    String getKsqlDataType(String dataType);

    String getKsqlDataTypeWithLength(String dataType, int length, int decimal);
}
