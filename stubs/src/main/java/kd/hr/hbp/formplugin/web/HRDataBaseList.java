/*
 * Stand-in for the platform class kd.hr.hbp.formplugin.web.HRDataBaseList, written from this project's callers.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/** The HR base layer's list plug-in: the list's events and the rows the user chose. */
public class HRDataBaseList extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeExportFile(BeforeExportFileEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
