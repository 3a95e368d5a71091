/*
 * After the wrapped converter runs, asks tryChangeType to retype CreateDateField and
 * ModifyDateField nodes to DateTimeField, once for each type key in MetaNodeConstants.TYPE_LIST.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;

public class DateTypeBasedataConvert extends MetaNodeConvertDecorator {
    private static final List<String> SRC_TEXT_FIELD_LIST = ImmutableList.of(
            "CreateDateField",
            "ModifyDateField"
    );

    private static final String TARGET_TYPE = "DateTimeField";

    public DateTypeBasedataConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        // Every pairing of source type and type key is passed to tryChangeType, so each key in
        // TYPE_LIST is checked for both date types.
        SRC_TEXT_FIELD_LIST.forEach(src -> MetaNodeConstants.TYPE_LIST.forEach(type -> tryChangeType(src, type, TARGET_TYPE)));
        return getNodeMap();
    }

}
