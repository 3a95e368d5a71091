/*
 * Runs the wrapped converter first, then calls tryChangeTypeToTextField with the BillNoField type,
 * and returns the shared node map.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

public class BillNoFieldConvert extends MetaNodeConvertDecorator {
    private static String BILL_NO_FIELD = "BillNoField";

    public BillNoFieldConvert(AbstractMetaNodeConvert metaNodeConvert) {
        super(metaNodeConvert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        tryChangeTypeToTextField(BILL_NO_FIELD);
        return getNodeMap();
    }

}
