/*
 * Accepts a locale property at construction but keeps nothing from it, and its write method leaves
 * the target object unchanged.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class DynamicLocalePropSetter implements Setter {

    public DynamicLocalePropSetter(DynamicLocaleProperty dynamicLocaleProperty) {


    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
    }

}
