/*
 * Stand-in for the platform class kd.bos.entity.rule.RuleContainer, written from this project's callers.
 */
package kd.bos.entity.rule;

/**
 * The rules of a form (on entries: "when a field is X, lock or hide Y"), run when an event is
 * raised. The stand-in's form metadata declares no rules, so raising runs none.
 */
public class RuleContainer<T> {

    /** Runs the rules that listen to the event of the source: none in the stand-in. */
    public void raise(RaiseEventSource source, T context) {
        // no rules are declared in the stand-in's metadata
    }
}
