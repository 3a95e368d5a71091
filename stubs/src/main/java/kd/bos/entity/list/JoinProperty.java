/*
 * Stand-in for the platform class kd.bos.entity.list.JoinProperty, written from this project's callers.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A property of a query entity that comes from a joined entity (not from its main entity). */
public class JoinProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;
}
