/*
 * Maps database type names to KSQL names by upper-casing them and renaming a few aliases.
 * getKsqlDataTypeWithLength converts the name first, then appends "(length)" or "(length,decimal)"
 * only when the converted name is in the constant sets from DataTypeConstants.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table.type;

import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.common.constants.DataTypeConstants;

/**
 * 处理常规数据库的类型转换
 *
 */
public class NormalDataTypeConverter implements DataTypeConverter {
    private static Log LOG = LogFactory.getLog(NormalDataTypeConverter.class);
    /**
     * 获取金蝶平台的映射类型
     *
     * @return
     */
    @Override
    public String getKsqlDataType(String dataType) {
        String castType = StringUtils.upperCase(dataType, Locale.ROOT);
        // For example, 'int8' upper-cases to 'INT8' and returns 'BIGINT'. 'varchar' comes back as
        // 'VARCHAR', changed only in case.
        switch (castType) {
            case "NUMERIC":
                return "DECIMAL";
            case "INT8":
                return "BIGINT";
            case "INT4":
                return "INT";
            case "BPCHAR":
                return "CHAR";
            default:
                return StringUtils.upperCase(dataType, Locale.ROOT);
        }
    }

    @Override
    public String getKsqlDataTypeWithLength(String datatype, int length, int decimal) {
        String ksqlDataType = getKsqlDataType(datatype);
        StringBuilder ksqlDataTypeBuilder = new StringBuilder(ksqlDataType);
        // The set lookups use the converted name, so a source type 'numeric' is checked as
        // 'DECIMAL'.
        if(checkTypeWithLength(ksqlDataType)) {
            appendLength(ksqlDataTypeBuilder, ksqlDataType, length, decimal);
        }
        return ksqlDataTypeBuilder.toString();
    }

    /**
     * 是否需要长度
     * @param ksqlDataType
     * @return
     */
    private boolean checkTypeWithLength(String ksqlDataType) {
        return DataTypeConstants.DATATYPE_WITH_LENGTH_SET.contains(ksqlDataType);
    }

    private void appendLength(StringBuilder ksqlDataTypeBuilder, String ksqlDataType, int length, int decimal) {
        ksqlDataTypeBuilder.append("(");
        // For example, a type in the decimal set with length 18 and decimal 2 gives
        // 'DECIMAL(18,2)'. A type only in the length set, with length 50, gives '(50)' after its
        // name.
        if(DataTypeConstants.DECIAML_TYPE_SET.contains(ksqlDataType)) {
            ksqlDataTypeBuilder.append(length).append(",").append(decimal);
        } else {
            ksqlDataTypeBuilder.append(length);
        }
        ksqlDataTypeBuilder.append(")");
    }
}
