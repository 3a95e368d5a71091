package kd.hrmp.hric.common.constants;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 中间表批量修改(hric_midbatchmodify)常量; 值控件标识为字段类型类名的小写
 */
public interface InitMidTableModifyConstants {

    /**
     * 需要校验长度的文本值控件
     */
    List<String> TEXT_FIELD_LIST = ImmutableList.of("textfield", "largetextfield", "mulilangtextfield");

    /**
     * 全部值控件
     */
    List<String> MIDDLE_BATCH_MODIFY_FIELD_LIST = ImmutableList.of("bigintfield", "integerfield", "decimalfield",
            "largetextfield", "datefield", "mulilangtextfield", "timefield", "checkboxfield", "combofield",
            "textfield", "datetimefield", "telephonefield", "basedatafield");
}
