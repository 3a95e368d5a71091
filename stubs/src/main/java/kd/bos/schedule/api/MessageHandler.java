/*
 * Stand-in for the platform class kd.bos.schedule.api.MessageHandler, written from this project's callers.
 */
package kd.bos.schedule.api;

/** Receives the messages a running task sends; the project's task has none (it returns null). */
public interface MessageHandler {
}
