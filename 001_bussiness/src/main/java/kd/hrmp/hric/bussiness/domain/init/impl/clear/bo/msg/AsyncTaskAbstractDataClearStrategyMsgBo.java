/*
 * Describes an async-task clear strategy with its sequence number, the display names of its
 * clearstatus codes (taken from the clstatus field of hric_dtclr) and its keep-time text, all
 * filled into one localized template.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.hrmp.hric.common.util.ControlUtils;

public class AsyncTaskAbstractDataClearStrategyMsgBo extends AbstractDataClearStrategyMsgBo{
    private String msg = ResManager.loadKDString("策略%1$s: 状态为%2$s的数据%3$s", "AsyncTaskDataClearStrategyMsgBo_1", "hrmp-hric-business", new Object[0]);
    public AsyncTaskAbstractDataClearStrategyMsgBo(DynamicObject clearStrategy) {
        super(clearStrategy);
    }

    @Override
    public String buildMsg() {
        // Positional placeholders %1$s to %3$s let a translation reorder these three parts.
        return String.format(Locale.ROOT, msg, getClearStrategy().getString(FSEQ), getStatus(), getKeepTime());
    }

    private String getStatus() {
        String status = getClearStrategy().getString("clearstatus");
        List<ValueMapItem> statusItemList = ControlUtils.getAllValueMapItemPropList("hric_dtclr", "clstatus");
        return getStatusNameString(status, statusItemList);
    }
}
