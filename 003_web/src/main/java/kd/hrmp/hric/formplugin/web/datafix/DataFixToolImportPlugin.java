/*
 * Configures the entry import used by the data fix tool. F7_FORMAT_CFG maps each referenced field
 * to the property "number", used to match values in the import file. The same map is handed over
 * at context init, template creation and template validation. Before referenced data is queried, a
 * data-init filter chosen by entry and field is appended. Results are cleared when the lookup is
 * not part of an import. Non-admin users have operations cancelled.
 */
package kd.hrmp.hric.formplugin.web.datafix;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hric.common.DataFixEnum;
import kd.hrmp.hric.common.util.QFilterUtils;

public class DataFixToolImportPlugin extends HRDataBaseEdit implements HREntryImportPlugin {

    /**
     * The keys are entry field keys grouped by fix scene. Each value names the property of the
     * referenced record that identifies it in the file.
     */
    private static final Map<String, String> F7_FORMAT_CFG = ImmutableMap.<String, String>builder()
            // 基本信息
            .put("b_org", "number")
            // 主管信息
            .put("a_org", "number")
            .put("f_post", "number")
            // 汇报关系调整
            .put("c_user", "number")
            .put("c_post", "number")
            .put("c_department", "number")
            .put("c_org", "number")
            .put("c_stdpost", "number")
            .put("c_job", "number")
            .put("c_elmtype", "number")
            // 组织发展关系调整
            .put("d_user", "number")
            .put("d_org", "number")
            .put("d_post", "number")
            .put("d_stdpost", "number")
            .put("d_job", "number")
            .put("d_elmtype", "number")
            // 人员调整
            .put("e_user", "number")
            // 用人单位下的汇报关系调整
            .put("g_user", "number")
            // 员工关系阶段修复
            .put("emprelstage", "number")
            .build();
    // 非基础资料类型, 包括administrativeorg、position、stdposition、person
    private static final List<String> BILL_FORM_ID_LIST = ImmutableList.<String>builder()
            .add("haos_adminorghr")
            .add("hrpi_person")
            .add("hbpm_positionhr")
            .add("hbpm_stposition")
            .build();
    // 用户过滤生效的分录
    private static final List<String> ENTRY_KEY_LIST = ImmutableList.<String>builder()
            .add(DataFixEnum.MOD_OFFICE_DATE.getEntry())
            .add(DataFixEnum.MOD_LABRELA_END_DATE.getEntry())
            .add(DataFixEnum.MOD_OFFICE_START_DATE.getEntry())
            .add(DataFixEnum.MOD_OFFICE.getEntry())
            .build();
    // 用户过滤生效的字段
    private static final List<String> USER_LIST = ImmutableList.<String>builder()
            .add("c_user")
            .add("d_user")
            .add("e_user")
            .add("g_user")
            .build();

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Existing filters are kept and at most one is added. In an entry from ENTRY_KEY_LIST,
        // only the four user fields get a hrpi_person data-init filter. For example, c_user gets
        // the filter but c_post in that entry gets none. Every other entry gets a filter built
        // from the four form ids in BILL_FORM_ID_LIST.
        List<QFilter> qFilterList = Lists.newArrayList(args.getFilters());
        QFilter qFilter = null;
        // 用户过滤生效的分录只过滤用户字段, 其他分录按非基础资料类型过滤
        if (ENTRY_KEY_LIST.contains(args.getEntryKey())) {
            if (USER_LIST.contains(args.getFieldId())) {
                qFilter = QFilterUtils.getDataInitQFilter(Collections.singletonList("hrpi_person"));
            }
        } else {
            qFilter = QFilterUtils.getDataInitQFilter(BILL_FORM_ID_LIST);
        }
        if (qFilter != null) {
            qFilterList.add(qFilter);
        }
        args.setFilters(qFilterList.toArray(new QFilter[0]));
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        // Reference data is returned only when the lookup comes from an import run; any other
        // caller receives null.
        if (!args.isImportInvoke()) {
            args.setDatas(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any operation by a non-admin user is cancelled after an error notification.
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            // 校验当前用户是否是管理员
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。", "DataFixTooListPlugin_0", "hrmp-hric-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // The same map is passed in all three hooks, so import parsing, template generation and
        // template checks resolve the same fields by number.
        args.setF7formatCfg(F7_FORMAT_CFG);
    }

    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        args.setF7formatCfg(F7_FORMAT_CFG);
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
        args.setF7formatCfg(F7_FORMAT_CFG);
    }
}
