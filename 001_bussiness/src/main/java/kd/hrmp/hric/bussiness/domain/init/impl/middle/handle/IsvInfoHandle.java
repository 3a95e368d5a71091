/*
 * Marks the new middle metadata context as developer-made and sets the formmeta Isv entry. It
 * returns the same context map, changed in place.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.handle;

import java.util.Map;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public class IsvInfoHandle {
    public Map<String, Object> handle(MetaInfoContext metaInfoContext) {
        Map<String, Object> metaContext = metaInfoContext.getMidNewMeta().getMetaContext();
        // formmeta must already exist in the context; if it is missing, the put below throws a
        // NullPointerException.
        Map<String, Object> formmetaMap = (Map<String, Object>) metaInfoContext.getMidNewMeta().getMetaContext().get("formmeta");
        formmetaMap.put("Isv", "kingdee");
        metaContext.put("isDeveloper", true);
        return metaContext;
    }
}
