/*
 * Stand-in for the platform class kd.bos.list.IListView, written from this project's callers.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** A list form: its rows and the rows chosen. */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ITreeListView getTreeListView();
}
