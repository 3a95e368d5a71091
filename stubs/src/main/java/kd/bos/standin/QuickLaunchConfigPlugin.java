/*
 * Part of the stand-in platform (not a platform class): the plug-in of the host's link-configuration
 * page bos_quicklaunchconfig. Typing an app's number lists its menus; closing the page hands back the
 * chosen menus ({cache_sel_appId, cache_sel_menuId}) and, when a link is typed, the link
 * ({cache_linkTitle, cache_linkUrl}), as the platform's page does.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QuickLaunchConfigPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!"app".equals(e.getProperty().getName())) {
            return;
        }
        String app = (String) getModel().getValue("app");
        getModel().deleteEntryData("menus");
        JSONArray menus = app != null && MetadataFiles.exists("app/" + app)
            ? MetadataFiles.read("app/" + app).getJSONArray("menus") : null;
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            int row = getModel().createNewEntryRow("menus");
            getModel().setValue("appid", app, row);
            getModel().setValue("menuid", menu.getString("id"), row);
            getModel().setValue("menuname", menu.getString("name"), row);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        List<Map<String, String>> chosen = new ArrayList<>();
        DynamicObjectCollection rows = getModel().getEntryEntity("menus");
        EntryGrid grid = getControl("menus");
        for (int row : grid.getSelectRows()) {
            DynamicObject menu = rows.get(row);
            Map<String, String> item = new HashMap<>();
            item.put("cache_sel_appId", menu.getString("appid"));
            item.put("cache_sel_menuId", menu.getString("menuid"));
            chosen.add(item);
        }
        String url = (String) getModel().getValue("linkurl");
        if (url != null && !url.isEmpty()) {
            Map<String, String> link = new HashMap<>();
            link.put("cache_linkTitle", (String) getModel().getValue("linktitle"));
            link.put("cache_linkUrl", url);
            chosen.add(link);
        }
        getView().returnDataToParent(chosen.isEmpty() ? null : chosen);
    }
}
