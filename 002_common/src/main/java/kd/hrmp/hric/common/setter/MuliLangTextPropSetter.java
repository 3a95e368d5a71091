/*
 * Keeps the multi-language text property's name from construction and writes each supplied value
 * into that field of the target DynamicObject as given.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextPropSetter implements Setter {

    private String propName;

    public MuliLangTextPropSetter(MuliLangTextProp mulLangTextProp) {
        this.propName = mulLangTextProp.getName();
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
