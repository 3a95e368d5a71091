/*
 * Retypes AmountField nodes to DecimalField after the wrapped converter runs.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

public class MetaFieldTypeConvert extends MetaNodeConvertDecorator {
    public MetaFieldTypeConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        // Scale 2 is added only when the change happened under the _Type_ key. The Type key is
        // then retyped with no scale.
        if (tryChangeType("AmountField", "_Type_","DecimalField")) {
            getNodeMap().put("Scale", 2);
        }
        tryChangeType("AmountField", "Type","DecimalField");
        return getNodeMap();
    }
}
