/*
 * Stand-in for the platform class kd.bos.list.ITreeListView, written from this project's callers.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

/** The tree part of a tree list. */
public interface ITreeListView {

    ITreeModel getTreeModel();
}
