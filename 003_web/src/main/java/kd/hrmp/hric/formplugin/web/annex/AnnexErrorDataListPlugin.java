/*
 * Limits the error-data list to one import batch when the form that opened it passes a batchnumber
 * custom parameter.
 */
package kd.hrmp.hric.formplugin.web.annex;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class AnnexErrorDataListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Without the parameter, only the inherited filters apply.
        if (getView().getFormShowParameter().getCustomParams().containsKey("batchnumber")) {
            e.getQFilters().add(new QFilter("batchnumber", "=", getView().getFormShowParameter().getCustomParam("batchnumber")));
        }
    }
}
