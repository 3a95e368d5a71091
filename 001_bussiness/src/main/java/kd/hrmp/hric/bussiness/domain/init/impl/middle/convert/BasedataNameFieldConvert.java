/*
 * Runs the inherited conversion first and then, when the field found through the node's number
 * asks for a type change, turns a multilingual text type into a plain text field under both type
 * keys.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MetaNodeConstants;
import kd.hrmp.hric.bussiness.domain.init.impl.middle.MidField;

public class BasedataNameFieldConvert extends MetaNodeConvertDecorator {

    private static Log LOG = LogFactory.getLog(BasedataNameFieldConvert.class);

    public BasedataNameFieldConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        // The result of the inherited convert is ignored, and the node map itself is what gets
        // returned.
        super.convert();
        if (getMetaInfoContext().getMidFieldMap().get(getNumber()).needModifyFieldType()) {
            tryChangeType(MetaNodeConstants.MULI_LANG_TEXT_FIELD, "_Type_", MetaNodeConstants.TEXT_FIELD);
            tryChangeType(MetaNodeConstants.MULI_LANG_TEXT_FIELD, "Type", MetaNodeConstants.TEXT_FIELD);
        }
        return getNodeMap();
    }


}
