/*
 * Base of the converter chain. It starts with the wrapped converter's map and context, and its
 * convert runs the wrapped step and adopts the map that step returns.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.Map;

public class MetaNodeConvertDecorator extends AbstractMetaNodeConvert {
    private AbstractMetaNodeConvert convert;

    MetaNodeConvertDecorator(AbstractMetaNodeConvert convert) {
        super(convert.getNodeMap(), convert.getMetaInfoContext());
        this.convert = convert;
    }

    @Override
    public Map<String, Object> convert() {
        setNodeMap(convert.convert());
        return getNodeMap();
    }

}
