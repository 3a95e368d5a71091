/*
 * Stores a large-text property's name and copies each supplied value, unconverted, into the
 * same-named field of the target DynamicObject.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.LargeTextProp;

public class LargeTextPropSetter implements Setter{

    private String propName;

    public LargeTextPropSetter(LargeTextProp largeTextProp) {
        this.propName = largeTextProp.getName();
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
