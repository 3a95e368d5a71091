/*
 * Runs inside the save transaction of the batch modify page. It loads the chosen rows of the
 * middle table named by dataFormId and keeps those whose status check returns the string "true".
 * It then writes one value into one field on each kept row, saves them, and reports how many rows
 * were changed and how many were skipped.
 */
package kd.hrmp.hric.opplugin.web;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hric.bussiness.common.ServiceFactory;
import kd.hrmp.hric.bussiness.domain.init.IMidTableDomainService;
import kd.hrmp.hric.common.constants.msg.MidTableMsgEnum;

/**
 * 中间表批量修改的保存(hric_midbatchmodify 的 batch_save): 勾选的中间表数据(选项 primaryKeys, dataFormId)中,
 * 初始化状态允许修订的, 所选字段改为填写的值; 结果信息交回批量修改页面
 */
public class InitMidBatchSaveOpPlugin extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(InitMidBatchSaveOpPlugin.class);

    /**
     * 修改并保存中间表数据
     *
     * @param e 批量修改页面的数据: 字段 fieldnames, 值控件 showfield
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String dataFormId = this.getOption().getVariableValue("dataFormId");
        // The ids arrive as a JSON array string.
        List<Long> primaryKeys = JSON.parseArray(this.getOption().getVariableValue("primaryKeys"), Long.class);
        // Only the first data entity is read; it is the modify page's own record.
        DynamicObject modify = e.getDataEntities()[0];
        String fieldName = modify.getString("fieldnames");
        // showfield holds the key of the field that carries the entered value, so the value is
        // looked up indirectly.
        Object value = modify.get(modify.getString("showfield"));
        IMidTableDomainService midTableDomainService = ServiceFactory.getService(IMidTableDomainService.class);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataFormId);
        // Status is checked one row at a time with a one-key array, and only the exact string
        // "true" keeps a row.
        DynamicObject[] rows = Arrays.stream(serviceHelper.loadDynamicObjectArray(primaryKeys.toArray()))
                .filter(row -> "true".equals(midTableDomainService.getMidTableDataStatusCheckResult(dataFormId,
                        new Object[]{row.getPkValue()})))
                .toArray(DynamicObject[]::new);
        for (DynamicObject row : rows) {
            row.set(fieldName, value);
        }
        // Only the rows that passed the check are saved.
        serviceHelper.save(rows);
        LOG.info("[HRIC] batch modify of {}: field {}, {} of {} rows", dataFormId, fieldName, rows.length, primaryKeys.size());
        // The arguments are the total, the modify label, the modified count and the skipped count.
        // Example: 10 keys with 7 allowed give 10, 7 and 3; keys that loaded no row are counted as
        // skipped.
        this.getOperationResult().setMessage(String.format(Locale.ROOT, MidTableMsgEnum.MSG_RESULT.getMsg(),
                primaryKeys.size(), MidTableMsgEnum.MSG_MODIFY.getMsg(), rows.length, primaryKeys.size() - rows.length));
    }
}
