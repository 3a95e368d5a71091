/*
 * Describes an intermediate-table clear strategy with its sequence number, the names of its init
 * statuses, the names of the chosen business areas and sub-areas, and its keep-time text, all
 * formatted into one localized template.
 */
package kd.hrmp.hric.bussiness.domain.init.impl.clear.bo.msg;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.hrmp.hric.common.util.ControlUtils;

public class MidTableAbstractDataClearStrategyMsgBo extends AbstractDataClearStrategyMsgBo {
    private String msg = ResManager.loadKDString("策略%1$s：初始化状态为%2$s，业务领域范围为%3$s，业务子领域范围为%4$s的数据%5$s",
            "MidTableDataClearStrategyMsgBo_1",
            "hrmp-hric-business",
            new Object[0]
    );


    public MidTableAbstractDataClearStrategyMsgBo(DynamicObject clearStrategy) {
        super(clearStrategy);
    }

    @Override
    public String buildMsg() {
        // The five arguments fill placeholders %1$s to %5$s in this order.
        return String.format(Locale.ROOT, msg,
                getClearStrategy().getString(FSEQ),
                getStatus(getClearStrategy().getString("clearstatus")),
                getMulBaseDataName(getClearStrategy().getDynamicObjectCollection("dtclrstbizarea")),
                getMulBaseDataName(getClearStrategy().getDynamicObjectCollection("dtclrstbizsubarea")),
                getKeepTime()
        );
    }

    /**
     * Reads each row's fbasedataid reference and joins the referenced names with ", ". Null rows
     * and null references are skipped, and an empty collection gives an empty string.
     */
    private String getMulBaseDataName(DynamicObjectCollection baseDataCollection) {
        List<String> nameList = Lists.newArrayList();
        for (DynamicObject basedata : baseDataCollection) {
            Optional<String> nameOptional = Optional.ofNullable(basedata).map(it -> it.getDynamicObject("fbasedataid")).map(it -> it.getString("name"));
            if (nameOptional.isPresent()) {
                nameList.add(nameOptional.get());
            }
        }
        return Joiner.on(", ").join(nameList);
    }

    /**
     * Looks the names up in the initstatuscom field of hric_dtclr, so the clearstatus codes are
     * read as init states here rather than as clstatus values.
     */
    private String getStatus(String status) {
        List<ValueMapItem> statusItemList = ControlUtils.getAllValueMapItemPropList("hric_dtclr", "initstatuscom");
        return getStatusNameString(status, statusItemList);
    }
}
