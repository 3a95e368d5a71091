/*
 * Fallback setter for any data entity property: it stores the property's name at construction and
 * writes each supplied value into that field without conversion.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class GeneralValuePropSetter implements Setter {

    private String propName;

    public GeneralValuePropSetter(IDataEntityProperty iDataEntityProperty) {
        this.propName = iDataEntityProperty.getName();
    }


    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
        dyc.set(propName, dycFieldVal);
    }


}
