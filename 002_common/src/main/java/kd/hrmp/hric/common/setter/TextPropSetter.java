/*
 * Caches a text property's name at construction and writes each supplied value into that field of
 * the target DynamicObject, unchanged.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;

public class TextPropSetter implements Setter {

    private String propName;

    public TextPropSetter(TextProp textProp) {
        this.propName = textProp.getName();
    }
    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
