/*
 * Captures the combo property's name once at construction; each call then writes the supplied
 * value unchanged into that field of the given DynamicObject.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;

public class ComboPropSetter implements Setter {

    private String propName;

    public ComboPropSetter(ComboProp comboProp) {
        this.propName = comboProp.getName();
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
