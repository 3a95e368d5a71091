/*
 * Part of the stand-in platform (not a platform class): the plug-in of the host's list of business
 * objects (bos_entityobject). A lookup opened with the custom parameter "bizappids" (a JSON array of
 * app ids) offers only the objects of those apps, as the platform's business-object lookup does; no
 * apps named, no app filter.
 */
package kd.bos.standin;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class EntityObjectListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        String appIds = (String) getView().getFormShowParameter().getCustomParam("bizappids");
        List<String> apps = appIds == null ? null : JSON.parseArray(appIds, String.class);
        if (apps != null && !apps.isEmpty()) {
            e.getQFilters().add(new QFilter("bizappid", "in", apps));
        }
    }
}
