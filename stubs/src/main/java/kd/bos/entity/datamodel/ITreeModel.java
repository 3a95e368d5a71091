/*
 * Stand-in for the platform class kd.bos.entity.datamodel.ITreeModel, written from this project's callers.
 */
package kd.bos.entity.datamodel;

/** The tree beside a list: the node the user chose. */
public interface ITreeModel {

    Object getCurrentNodeId();
}
