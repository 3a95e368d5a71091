/*
 * Stand-in for the platform class kd.bos.entity.datamodel.RaiseEventType, written from this project's callers.
 */
package kd.bos.entity.datamodel;

/** When a model raises its change events. */
public enum RaiseEventType {
    Initialized, Immediate
}
