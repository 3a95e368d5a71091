/*
 * Remembers a date-time property's name and writes each supplied value as is, with no conversion,
 * into that field of the target DynamicObject.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;

public class DateTimePropSetter implements Setter {

    private String propName;

    public DateTimePropSetter(DateTimeProp dateTimeProp) {
        this.propName = dateTimeProp.getName();
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }

}
