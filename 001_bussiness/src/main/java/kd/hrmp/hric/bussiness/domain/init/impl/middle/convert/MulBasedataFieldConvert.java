/*
 * After the wrapped converter runs, retypes text and multilingual text fields to the large text
 * type, but only when the context marks this node's number as multi-basedata.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;

public class MulBasedataFieldConvert extends MetaNodeConvertDecorator {
    private static final List<String> SRC_TEXT_FIELD_LIST = ImmutableList.of(
            MetaNodeConstants.TEXT_FIELD,
            MetaNodeConstants.MULI_LANG_TEXT_FIELD
    );

    public MulBasedataFieldConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        if (getMetaInfoContext().isMulBasedata(getNumber())) {
            // Each source type is tried under every type key in TYPE_LIST, so a match under any
            // key is retyped.
            SRC_TEXT_FIELD_LIST.forEach(src -> MetaNodeConstants.TYPE_LIST.forEach(type -> tryChangeType(src, type, MetaNodeConstants.LARGE_TEXT_FIELD)));
        }
        return getNodeMap();
    }
}
