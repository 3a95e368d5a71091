/*
 * Takes an entry property but stores none of it; writing a value leaves the target object
 * unchanged.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;

public class EntryPropSetter implements Setter {

    public EntryPropSetter(EntryProp entryProp) {
    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {

    }

}
