/*
 * Picks the strategy-message object for a record by the number read through its dtclr reference,
 * and creates a new instance from the record itself on each call. It uses the same four numbers as
 * DataClearFactory, except that CL_00003_S and CL_00004_S share the async-task implementation.
 * Unknown numbers raise KDHricException.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg.AbstractDataClearStrategyMsgBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg.AsyncTaskAbstractDataClearStrategyMsgBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg.MetadataAbstractDataClearStrategyMsgBo;
import kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg.MidTableAbstractDataClearStrategyMsgBo;
import kd.hrmp.hric.common.exception.KDHricException;

public class DataClearStrategyMsgFactory {

    private static final Map<String, Function<DynamicObject, AbstractDataClearStrategyMsgBo>> DATA_CLEAR_MAP =
            ImmutableMap.of("CL_00001_S", it -> new MetadataAbstractDataClearStrategyMsgBo(it),
                    "CL_00002_S", it -> new MidTableAbstractDataClearStrategyMsgBo(it),
                    "CL_00003_S", it -> new AsyncTaskAbstractDataClearStrategyMsgBo(it),
                    "CL_00004_S", it -> new AsyncTaskAbstractDataClearStrategyMsgBo(it));

    public static AbstractDataClearStrategyMsgBo get(DynamicObject dynamicObject) {
        // Unlike DataClearFactory, the key comes from the referenced dtclr record's number, not
        // from a number field on the passed record.
        String number = dynamicObject.getString("dtclr.number");
        if (DATA_CLEAR_MAP.containsKey(number)) {
            return DATA_CLEAR_MAP.get(number).apply(dynamicObject);
        }
        throw new KDHricException(String.format(Locale.ROOT, "clear schema not support, number = %s", number));
    }
}
