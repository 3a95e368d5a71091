/*
 * Looks up an implementation of IAnnexOpHandle by its type name through TypesContainer and casts
 * it to that interface.
 */
package kd.hrmp.hric.bussiness.annex;

import kd.bos.dataentity.TypesContainer;

public class AnnexOpHandleFactory {

    /**
     * 通过实现接口名称得到实例对象
     * @param implementName
     * @return
     */
    public static IAnnexOpHandle  getService(String implementName){
        return (IAnnexOpHandle) TypesContainer.createInstance(implementName);
    }
}
