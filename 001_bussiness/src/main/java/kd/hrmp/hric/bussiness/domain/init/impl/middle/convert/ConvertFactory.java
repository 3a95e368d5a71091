/*
 * Builds the converter chain for one metadata node map. A default converter that copies the map is
 * wrapped in turn by five decorators.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.middle.convert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hrmp.hric.bussiness.domain.init.impl.middle.info.MetaInfoContext;

public class ConvertFactory {
    private ConvertFactory() {
    }

    /**
     * Each decorator runs its inner converter before its own step. The steps therefore apply from
     * the innermost out: copy, multi-basedata text, date fields, basedata name, amount, and bill
     * number last.
     */
    public static IMetaNodeConvert getConvert(Map<String, Object> map, MetaInfoContext metaInfoContext) {
        MulBasedataFieldConvert mulBasedataFieldConvert = new MulBasedataFieldConvert(getDefalutConvert(map, metaInfoContext));
        DateTypeBasedataConvert dateTypeBasedataConvert = new DateTypeBasedataConvert(mulBasedataFieldConvert);
        BasedataNameFieldConvert basedataNameFieldConvert = new BasedataNameFieldConvert(dateTypeBasedataConvert);
        MetaFieldTypeConvert metaFieldTypeConvert = new MetaFieldTypeConvert(basedataNameFieldConvert);
        return new BillNoFieldConvert(metaFieldTypeConvert);
    }

    public static AbstractMetaNodeConvert getDefalutConvert(Map<String, Object> map, MetaInfoContext metaInfoContext) {
        return new AbstractMetaNodeConvert(map, metaInfoContext) {
            @Override
            public Map<String, Object> convert() {
                // A shallow LinkedHashMap copy keeps key order. Decorators store this result as
                // their node map before editing, so top-level changes leave the input map
                // untouched.
                return new LinkedHashMap<>(map);
            }

        };
    }
}
