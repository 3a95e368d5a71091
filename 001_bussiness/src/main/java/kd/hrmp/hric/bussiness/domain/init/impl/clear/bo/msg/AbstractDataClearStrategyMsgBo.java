/*
 * Base class for the one-line description of a data-clear strategy row. Subclasses implement
 * buildMsg and use the shared helpers here. getKeepTime turns the keepstrategy code into localized
 * text. getStatusNameString maps a comma-separated string of status codes to the display names of
 * a field's enum items. The constants are key names for subclasses to use.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;

/**
 * hric_dtclr
 */
public abstract class AbstractDataClearStrategyMsgBo {
    private DynamicObject clearStrategy;
    protected static final String SEQ = "seq";
    public static final String FSEQ = "fseq";
    protected static final String STATUS = "status";
    protected static final String KEEP_TIME = "keepTime";
    protected static final String BIZ_AREA = "bizArea";
    protected static final String BIZ_SUB_AREA = "bizSubArea";

    public AbstractDataClearStrategyMsgBo(DynamicObject clearStrategy) {
        this.clearStrategy = clearStrategy;
    }

    public abstract String buildMsg();

    /**
     * Fixed retention options keyed by keepstrategy code. The texts are localized resources,
     * loaded once for each instance.
     */
    private Map<String, String> statusMap = ImmutableMap.of(
            "1", ResManager.loadKDString("保留一个月", "DataClearStrategyMsgBo_1", "hrmp-hric-business", new Object[0]),
            "3", ResManager.loadKDString("保留三个月", "DataClearStrategyMsgBo_2", "hrmp-hric-business", new Object[0]),
            "6", ResManager.loadKDString("保留六个月", "DataClearStrategyMsgBo_3", "hrmp-hric-business", new Object[0]),
            "12", ResManager.loadKDString("保留一年", "DataClearStrategyMsgBo_4", "hrmp-hric-business", new Object[0])
    );

    private String dayMsg = ResManager.loadKDString("保留%d天", "DataClearStrategyMsgBo_5", "hrmp-hric-business", new Object[0]);

    private String notClearMsg = ResManager.loadKDString("不清理", "DataClearStrategyMsgBo_6", "hrmp-hric-business", new Object[0]);

    /**
     * keepstrategy -1 means a custom number of days taken from keepday, and 0 means no clearing.
     * Any other code is looked up in statusMap. For example, -1 with keepday 30 gives the "keep 30
     * days" text, and a code missing from statusMap gives null.
     */
    public String getKeepTime() {
        String keepStrategy = clearStrategy.getString("keepstrategy");
        Integer keepDay = (Integer) clearStrategy.get("keepday");
        if ("-1".equals(keepStrategy)) {
            return String.format(Locale.ROOT, dayMsg, keepDay);
        } else if ("0".equals(keepStrategy)) {
            return notClearMsg;
        }
        return statusMap.get(keepStrategy);
    }

    public DynamicObject getClearStrategy() {
        return clearStrategy;
    }

    protected String getStatusNameString(String status, List<ValueMapItem> statusItemList) {
        // Maps each item value to its name; Collectors.toMap throws IllegalStateException if two
        // items share a value.
        Map<String, LocaleString> statusNameMap = statusItemList.stream().collect(Collectors.toMap(it -> it.getValue(), it -> it.getName()));
        // Codes are split on commas and trimmed, unknown codes are dropped, and the names are
        // joined back in the order of the input. For example, "A, C" with only A known gives A's
        // name alone.
        List<String> statusList = Splitter.on(",").trimResults().splitToList(status);
        return Joiner.on(",").join(statusList.stream().filter(it -> statusNameMap.containsKey(it)).map(it -> statusNameMap.get(it).getLocaleValue()).collect(Collectors.toList()));
    }

}
