/*
 * Describes one column of a middle table or business table and, for a middle-table column linked
 * to a business column, builds the SQL that realigns its type with that business column.
 * generateAlterSqlByBizColumn first checks the column against the shared static predicate list. It
 * then converts the business type with NormalDataTypeConverter twice: once with length and scale
 * for the type argument, and once bare to choose nullability, a type code and a default. Type,
 * length and nullability are filled from database metadata by MidTableAlterHandle before the SQL
 * is generated.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.table;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.type.DataTypeConverter;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.table.type.NormalDataTypeConverter;
import kd.hrmp.hric.common.PredicateContainer;
import kd.hrmp.hric.common.constants.DataTypeConstants;

public class ColumnInfo {

    /**
     * Six placeholders: table, column, type with length, NULL or NOT NULL, type code and default;
     * the last one is unquoted, so each default constant supplies its own quoting.
     */
    private static final String ALTER_SQL = "EXEC p_AlterColumn '%s', '%s', '%s', '%s', '%s', %s;";

    private static final String NULLABLE = "NULL";

    private static final String NOT_NULLABLE = "NOT NULL";

    private static final String DEFAULT_STR = "''' '''";

    private static final String DEFAULT_INT = "'0'";

    private static final String INT_TYPE = "1111";

    private static final String CHAR_TYPE = "0100";

    private static final String DEFAULT_TYPE = "0000";

    private static final String GEO_POINT_FIELD = "GeoPointField";


    /**
     * Holds the checks a column must pass before any SQL is built; the null checks sit ahead of
     * the predicates that dereference the business column and its type.
     */
    private static List<Predicate<ColumnInfo>> predicateList;

    static {
        predicateList = Lists.newArrayList();
        predicateList.add(Objects::nonNull);
        predicateList.add(t -> Objects.nonNull(t.getBizColumnInfo()));
        predicateList.add(t -> Objects.nonNull(t.getBizColumnInfo().getType()));
        // 不处理地图
        predicateList.add(t -> !GEO_POINT_FIELD.equals(t.getControlType()));
        // 仅处理非主表且控件类型不为多语言文本的字段
        predicateList.add(t ->
                !t.getTableInfo().isMainTable()
                        && !MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(t.getControlType()));
        // Only columns whose type, length or scale differ from the business column yield SQL; for
        // example, VARCHAR length 50 against a business VARCHAR of length 100 passes this check.
        predicateList.add(t -> !t.checkTypeAndLengthEqual());
    }


    /**
     * Compares the type text, length and scale with the linked business column; with no business
     * column it returns false, which counts as a mismatch.
     */
    public boolean checkTypeAndLengthEqual() {
        if (Objects.isNull(this.bizColumnInfo)) {
            return false;
        }
        return HRStringUtils.equals(this.type, this.bizColumnInfo.type)
                && this.bizColumnInfo.length == this.length
                && this.bizColumnInfo.decimal == this.decimal;
    }


    /**
     * Returns empty when the filters are not all matched. For example, if the bare converted type
     * contains INT, the SQL gets NOT NULL, INT_TYPE and the default '0', whatever allowNull says.
     */
    public Optional<String> generateAlterSqlByBizColumn() {
        if (! getPredicateContainer().allMatch(this) ) {
            return Optional.empty();
        }
        String dataTypeWithLength = getBizKsqlDataType();
        DataTypeConverter dataTypeConverter = new NormalDataTypeConverter();
        String dataType = dataTypeConverter.getKsqlDataType(bizColumnInfo.getType());
        String sql = String.format(Locale.ROOT, ALTER_SQL
                ,upperCase(getTableInfo().getTableName())
                ,upperCase(getName())
                ,upperCase(dataTypeWithLength)
                ,upperCase(getNullable(dataType))
                ,upperCase(getFieldType(dataType))
                ,getSqlDefaultValue(dataType));
        return Optional.of(sql);
    }

    private static PredicateContainer<ColumnInfo> getPredicateContainer() {
        PredicateContainer<ColumnInfo> predicateContainer = PredicateContainer.getInstance();
        predicateContainer.setPredicateList(predicateList);
        return predicateContainer;
    }

    private static String upperCase(String str) {
        return StringUtils.upperCase(str, Locale.ROOT);
    }

    /*
     * 获取 ks 字段类型
     */
    private String getFieldType(String dataType) {
        // The numeric test runs before the character test, so a type that matches both gets
        // INT_TYPE; anything else gets DEFAULT_TYPE.
        if (isNumber(dataType)) {
               return INT_TYPE;
        }
        if (isChar(dataType)) {
               return CHAR_TYPE;
        }
        return DEFAULT_TYPE;
    }

    /*
     * 获取是否可以为空
     */
    private String getNullable(String dataType) {
        return checkIsNullable(dataType) ? NULLABLE : NOT_NULLABLE;
    }

    /*
     * 校验是否可以为空
     */
    private boolean checkIsNullable(String dataType) {
        // Numeric and character types are always NOT NULL; other types follow the business
        // column's allowNull, not this column's own flag.
        return bizColumnInfo.allowNull
                && ! isNumber(dataType)
                && ! isChar(dataType)
                ;
    }

    /*
     * 获取默认值
     */
    private String getSqlDefaultValue(String dataType) {
        // Follows the same order as getFieldType; for other types the bare word NULL is returned,
        // and it lands unquoted in the SQL.
        if (isNumber(dataType)) {
            return DEFAULT_INT;
        }
        if (isChar(dataType)) {
            return DEFAULT_STR;
        }
        return NULLABLE;
    }


    /**
     * A type counts as character when it is listed in DATATYPE_CHAR_SET or contains CHAR,
     * case-sensitively, so both VARCHAR and NCHAR match.
     */
    private boolean isChar(String dataType) {
        if (DataTypeConstants.DATATYPE_CHAR_SET.contains(dataType)) {
            return true;
        }
        if (dataType.contains("CHAR")) {
            return true;
        }
        return false;
    }

    /**
     * A type counts as numeric when it is listed in DATATYPE_NUMBER_SET or contains INT or FLOAT,
     * case-sensitively; BIGINT matches through the substring test.
     */
    private boolean isNumber(String dataType) {
        if (DataTypeConstants.DATATYPE_NUMBER_SET.contains(dataType)) {
            return true;
        }
        if (dataType.contains("INT")
            || dataType.contains("FLOAT")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the business column's type, length and scale, never this column's own values.
     */
    private String getBizKsqlDataType() {
        DataTypeConverter dataTypeConverter = new NormalDataTypeConverter();
        return dataTypeConverter.getKsqlDataTypeWithLength(bizColumnInfo.type, bizColumnInfo.length,
                bizColumnInfo.decimal);
    }


    /**
     * Physical column name; MidTableAlterHandle matches database metadata on it, case-sensitively.
     */
    private String name;

    private String type;

    /**
     * 控件类型
     */
    private String controlType;

    private int length;

    private int decimal;

    /**
     * Metadata key; TableInfo indexes its columns by this key, and getMutiLangColumnInfo looks it
     * up.
     */
    private String key;

    private String defaultValue;

    private boolean allowNull;

    private TableInfo tableInfo;

    /**
     * The business column this column mirrors; it is null when the node has none, and then the
     * business-column predicate fails.
     */
    private ColumnInfo bizColumnInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public ColumnInfo getBizColumnInfo() {
        return bizColumnInfo;
    }

    public void setBizColumnInfo(ColumnInfo bizColumnInfo) {
        this.bizColumnInfo = bizColumnInfo;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    /**
     * Finds the column with the same key in this table's multi-language table; returns null when
     * that table or that key is absent.
     */
    public ColumnInfo getMutiLangColumnInfo() {
        return Optional.of(this.getTableInfo())
                .map(TableInfo::getMutiLangTableInfo)
                .map(it -> it.getColumnInfo(this.getKey()))
                .orElseGet(() -> null);
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }
}
