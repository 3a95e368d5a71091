/*
 * Stand-in for the platform class kd.bos.list.SeqColumnType, written from this project's callers.
 */
package kd.bos.list;

/** Whether a list column shows row numbers. */
public enum SeqColumnType {
    NotSeq,
    Seq
}
