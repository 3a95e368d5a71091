/*
 * Holds shared string keys for designer metadata nodes and properties, middle-table template
 * columns and dev-portal business app and unit relations. As interface fields, all are implicitly
 * public static final. Several type names come from `getSimpleName()` of platform field classes,
 * so they hold the bare class name with no package, such as "TextField".
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 元数据节点常量信息
 */
public interface MetaNodeConstants {
    /**
     * 类型
     */
    String TYPE = "_Type_";
    /**
     * Alternative type key. TYPE_LIST holds both this and TYPE, so a lookup can accept either
     * spelling.
     */
    String TREE_TYPE = "Type";
    /**
     * 业务模型 大节点
     */
    String BUSINESS_AP = "businessap";
    /**
     * parentId
     */
    String PARENT_ID = "ParentId";
    /**
     * Lowercase variant of PARENT_ID. The two keys differ only in the case of the first letter.
     */
    String PARENT_ID_SYM = "parentId";
    /**
     * 名字
     */
    String NAME = "Name";
    /**
     * 字符类型
     */
    String TEXT_FIELD = TextField.class.getSimpleName();
    /**
     * 多语言字符类型
     */
    String MULI_LANG_TEXT_FIELD = MuliLangTextField.class.getSimpleName();
    /**
     * 大文本
     */
    String LARGE_TEXT_FIELD = LargeTextField.class.getSimpleName();
    /**
     * 子表类型
     */
    String ENTRY_ENTITY = EntryEntity.class.getSimpleName();
    /**
     * Inherit
     */
    String INHERIT = "Inherit";
    /**
     * 业务单元ID
     */
    String BIZ_UNIT_ID = "23X1H9WQ7S6U";

    /**
     * 临时中间表ID
     */
    String MID_TEMP_ID = "20RI2G3NWYT3";
    /**
     * index
     */
    String INDEX = "Index";

    /**
     * 业务应用 ID
     */
    String BIZ_APP_ID = "bizappid";
    /**
     * Key for a form entry, next to BIZ_APP_ID.
     */
    String FORM = "form";

    /**
     * 业务应用、业务单元关联
     */
    String BIZ_UNIT = "bizunit";
    /**
     * Form number of the dev-portal unit relation form, used with BIZ_UNIT and BIZ_UNIT_ID_SYM.
     */
    String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    /**
     * 业务单元 ID
     */
    String BIZ_UNIT_ID_SYM = "bizunitid";
    /**
     * 业务应用
     */
    String BIZ_APP = "bizapp";
    /**
     * Model type key, distinct from the TYPE and TREE_TYPE keys.
     */
    String MODEL_TYPE = "modelType";

    /**
     * 母版-实体名称唯一编码
     */
    String ENTITY_NUMBER = "entitynumber";

    /**
     * 母版-实体模型名
     */
    String NUMBER_ALIAS = "numberalias";

    /**
     * 母版-中间表名称
     */
    String INTER_MEDIATE_TABLE = "intermediatetable";

    /**
     * 中间表
     */
    String HRIC_INITMIDTPL = "hric_initmidtpl";

    /**
     * 子节点
     */
    String NODE_ITEMS = "Items";

    /**
     * 节点-ui
     */
    String NODE_UI = "ui";
    /**
     * 节点-formmeta
     */
    String NODE_FORMMETA = "formmeta";

    /**
     * 节点-ListMeta
     */
    String NODE_LISTMETA = "ListMeta";

    /**
     * 节点-entitytree
     */
    String NODE_ENTITYTREE = "entitytree";

    /**
     * 节点- EntityMeta
     */
    String NODE_ENTITYMETA = "entitymeta";
    /**
     * Database route node key.
     */
    String NODE_DBROUTE = "dbRoute";
    /**
     * 节点- 业务
     */
    String NODE_BUSINESSAP = BUSINESS_AP;

    /**
     * ID
     */
    String ID = "Id";
    /**
     * Alias of ID, so both resolve to "Id".
     */
    String NODE_ID = ID;
    /**
     * Node key property.
     */
    String NODE_KEY = "Key";
    String NODE_TABLENAME = "TableName";
    /**
     * BaseEntity
     */
    String NODE_BASEENTITY = "BaseEntity";
    /**
     * ISV node flag.
     */
    String NODE_ISV = "Isv";
    /**
     * Lowercase first letter, unlike the other NODE_ property keys.
     */
    String NODE_ISDEVELOPER = "isDeveloper";
    /**
     * Field name property.
     */
    String NODE_FIELDNAME = "FieldName";

    /**
     * Immutable set of property keys; it contains NODE_START_DATE_FIELD_KEY and
     * NODE_END_DATE_FIELD_KEY as literals.
     */
    Set<String> RANGE_KEY_SET = ImmutableSet.of("StartDateFieldKey", "EndDateFieldKey",
            "LongitudeFieldName", "LatitudeFieldName", "AddressFieldName");
    /**
     * Immutable set of field type names for date range, time range and address fields.
     */
    Set<String> RANGE_TYPE_SET = ImmutableSet.of("DateRangeField", "TimeRangeField", "AddressField");

    /**
     * Fixed order: "_Type_" first, then "Type", the same values as TYPE and TREE_TYPE.
     */
    List<String> TYPE_LIST = ImmutableList.of("_Type_", "Type");
    /**
     * The ...FieldName keys are distinct strings from the ...FieldKey keys below.
     */
    String NODE_STARTDATE_FIELDNAME = "StartDateFieldName";

    String NODE_ENDDATE_FIELDNAME = "EndDateFieldName";

    String NODE_START_DATE_FIELD_KEY = "StartDateFieldKey";

    String NODE_END_DATE_FIELD_KEY = "EndDateFieldKey";

    /**
     * 字段属性
     */
    interface FieldType {
        /**
         * 小数
         */
        String DECIMAL = "DecimalField";
        /**
         * Reached as MetaNodeConstants.FieldType.SCALE, because it sits in the nested interface.
         */
        String SCALE = "Scale";
        /**
         * Amount field type name, grouped with DECIMAL.
         */
        String AMOUNT = "AmountField";
    }

    /**
     * 类型
     */
    String DEV_TYPE = "devType";
    /**
     * Locale tag in underscore form.
     */
    String DEFAULT_LOCALE = "zh_CN";

}
