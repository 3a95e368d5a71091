/*
 * Chooses the data-clear implementation for a clear-plan record by its number field, and builds a
 * new instance from that record on every call. Four numbers are mapped, each to its own IDataClear
 * class. Any other number raises KDHricException naming it, so new plans need an entry here before
 * they can run.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.MessageDataClearBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.MetadataDataClearBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.MidGenLogDataClearBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.MidTableDataClearBo;
import kd.hrmp.hric.common.exception.KDHricException;

public class DataClearFactory {
    private static final Map<String, Function<DynamicObject, IDataClear>> DATA_CLEAR_MAP =
            ImmutableMap.of("CL_00001_S", it -> new MetadataDataClearBo(it),
                    "CL_00002_S", it -> new MidTableDataClearBo(it),
                    "CL_00003_S", it -> new MidGenLogDataClearBo(it),
                    "CL_00004_S", it -> new MessageDataClearBo(it));

    public static IDataClear get(DynamicObject dynamicObject) {
        String number = dynamicObject.getString("number");
        if (DATA_CLEAR_MAP.containsKey(number)) {
            return DATA_CLEAR_MAP.get(number).apply(dynamicObject);
        }
        // For example, a record numbered CL_00005_S ends here with the message "clear schema not
        // support, number = CL_00005_S".
        throw new KDHricException(String.format(Locale.ROOT, "clear schema not support, number = %s", number));
    }
}
