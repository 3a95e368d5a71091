/*
 * Single-method contract for writing one source value onto a DynamicObject.
 */
package kd.hrmp.hric.common.setter;

import kd.bos.dataentity.entity.DynamicObject;

public interface Setter {

    void midTblDyc2BizEntityDyc(DynamicObject dyc, Object dycFieldVal);

}
