/*
 * Stand-in for the platform class kd.bos.entity.datamodel.events.LoadDataEventArgs, written from this project's callers.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** The data of a form is being loaded. */
public class LoadDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
