/*
 * Setter whose write method leaves the given DynamicObject unchanged; it keeps no property name.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataPropSetter implements Setter {

    public BasedataPropSetter() {

    }

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {

    }

}
