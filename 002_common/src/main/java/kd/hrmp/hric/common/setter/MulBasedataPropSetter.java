/*
 * Setter with no state whose write method leaves the target object unchanged.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;

public class MulBasedataPropSetter implements Setter {

    @Override
    public void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal) {
    }

}
