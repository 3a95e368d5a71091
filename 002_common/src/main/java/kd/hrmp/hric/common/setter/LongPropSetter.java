/*
 * Holds a long property's name and sets each given value straight into that field; no numeric
 * conversion happens here.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.LongProp;

public class LongPropSetter implements Setter {

    private String propName;

    public LongPropSetter(LongProp longProp) {
        this.propName = longProp.getName();
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
