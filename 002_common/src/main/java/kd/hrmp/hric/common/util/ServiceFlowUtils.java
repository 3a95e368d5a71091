/*
 * Opens the run-result page of a service-flow process instance as a main-window tab. It loads the
 * instance, reads the released flow definition for its diagram, and packs the flow's identity plus
 * any "acts" and "trans" runtime properties into custom parameters. showTabForm first searches the
 * main app view's sub-tab control for an open page of the same form whose parameters all match. If
 * it finds one, it activates that tab; otherwise it opens a new tab.
 */
package kd.hrmp.hric.common.util;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFlowUtils {

    private static Log LOG = LogFactory.getLog(ServiceFlowUtils.class);

    private static final String ACTS = "acts";
    private static final String TRANS = "trans";
    private static final String VALUE = "value";

    /**
     * A failure while loading the instance is logged and shown to the user, and no page is opened.
     * Only the flow and context_tag fields are requested from the instance.
     */
    public static void openExecResultPage(AbstractFormPlugin form, long procInstId, String caption) {

        DynamicObject proc = null;
        try {
            proc = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "flow,context_tag");
        } catch (Exception e) {
            LOG.error(e);
            form.getView().showErrorNotification(e.getMessage());
            return;
        }

        // The diagram comes from the definition of the flow record whose id is the instance's
        // flow_id.
        Map<String, Object> diagram = (Map<String, Object>) getDefineJson(ConvertUtils.toLong(proc.get("flow_id")))
            .get("diagram");

        Map<String, Object> params = new HashMap<>(7);
        params.put("diagram", diagram);
        params.put("released_id", proc.get("flow_id"));
        params.put("proc_inst_id", procInstId);
        // Null is stored on purpose. During tab matching, Objects.equals(null,
        // customParams.get("$tag")) also holds when the open page lacks that key entirely.
        params.put("$tag", null);
        DynamicObject flow = proc.getDynamicObject("flow");
        params.put("name", flow.getString("name"));
        params.put("number", flow.getString("number"));
        params.put("version", flow.getString("version"));
        // context_tag holds JSON whose "properties" entry is a collection of key/value maps. When
        // it is absent, no acts or trans parameters are added.
        Map<?, ?> runtime = JSON.parseObject((String) proc.get("context_tag"), Map.class);
        Collection<Map<?, ?>> properties = (Collection<Map<?, ?>>) runtime.get("properties");
        if (properties != null) {
            setParamMap(params, properties);
        }
        ServiceFlowUtils.showTabForm(form, "isc_service_flow_editor", caption, params);
    }

    /**
     * Only the keys "acts" and "trans" are copied; every other property is ignored. If a key
     * repeats, the later value overwrites the earlier one.
     */
    private static void setParamMap(Map<String, Object> params, Collection<Map<?, ?>> properties) {
        for (Map<?, ?> property : properties) {
            String key = (String) property.get("key");
            if (ACTS.equals(key)) {
                params.put(ACTS, property.get(VALUE));
            } else if (TRANS.equals(key)) {
                params.put(TRANS, property.get(VALUE));
            }
        }
    }

    public static Map<String, Object> getDefineJson(long id) {
        DynamicObject flowRecord = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow_r");
        String json = flowRecord.getString("define_json_tag");
        // The first and last characters of the stored text are dropped before parsing, so the
        // object must be wrapped in one extra character on each side. A string shorter than two
        // characters makes substring throw.
        return JSON.parseObject(json.substring(1, json.length() - 1), Map.class);
    }

    /**
     * 处理FormShowParameter的标签页
     *
     * @param form 来源页面
     * @param entity 需要打开的页面
     * @param caption 标签名称
     * @param params 参数
     */
    public static void showTabForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params) {
        // Reuse takes priority: a matching open tab is activated and no second copy of the form is
        // opened.
        if (openTabIfExist(form, entity, params)) {
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(entity);
        showParam.setCustomParams(params);
        showParam.setCaption(caption);

        // 设置页面在新的页签上打开
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(showParam);
    }

    /**
     * Every failure path returns false, including a thrown exception, so the caller falls back to
     * opening a new tab. The search is also skipped when there is no main view or when the current
     * view is the main view itself.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        try {
            // 获取主页面
            IFormView view = form.getView();
            IFormView mainView = view.getMainView();
            if (mainView == null) {
                return false;
            }
            if (mainView.getPageId().equals(view.getPageId())) {
                return false;
            }
            // The app view is looked up by the current form's app id concatenated with the main
            // page id.
            IFormView appView = SessionManager.getCurrent()
                .getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
            Control control = appView.getControl("_submaintab_");
            if (control instanceof Tab) {
                return existTabPage(entity, view, appView, (Tab) control, params);
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A page matches when its form id (or its bill form id, for list pages) equals entity and
     * every entry in params equals the page's custom parameter of the same key. Extra parameters
     * on the page are ignored, and a null or empty params matches any page of that form. For
     * example, {proc_inst_id=5} matches a page holding {proc_inst_id=5, name=A} but not one
     * holding proc_inst_id=6.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control,
        Map<String, Object> params) {
        for (Object item : control.getItems()) {
            // 标签页
            TabPage tabPage = (TabPage) item;
            // 标签页标识
            String tabPageKey = tabPage.getKey();
            // tabPageKey即为标签形式的同一页面，唯一标识
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            // Tab pages that have no view, or whose key is "appmiantab", are never candidates.
            if (lv != null && !"appmiantab".equals(tabPageKey)) {
                FormShowParameter formShowParameter = lv.getFormShowParameter();
                String formId;
                if (formShowParameter instanceof ListShowParameter) {
                    formId = ((ListShowParameter) formShowParameter).getBillFormId();
                } else {
                    formId = formShowParameter.getFormId();
                }
                if (entity.equals(formId)) {
                    // 判断是否是同一个参数
                    boolean flag = true;
                    if (params != null && !params.isEmpty()) {
                        Map<String, Object> customParams = formShowParameter.getCustomParams();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            String key = entry.getKey();
                            if (!Objects.equals(entry.getValue(), customParams.get(key))) {
                                flag = false;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        control.activeTab(tabPageKey);
                        // After the tab is activated, the app view's pending actions are sent so
                        // the client switches to that tab.
                        view.sendFormAction(appView);
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
