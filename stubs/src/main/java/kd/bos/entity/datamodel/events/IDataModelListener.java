/*
 * Stand-in for the platform class kd.bos.entity.datamodel.events.IDataModelListener, written from this project's callers.
 */
package kd.bos.entity.datamodel.events;

/** Listens to the data model's events (the platform's plug-ins may implement it; the host calls the plug-in's own events). */
public interface IDataModelListener {
}
