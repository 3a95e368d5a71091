/*
 * Stand-in for the platform class kd.bos.metadata.dao.MetaCategory, written from this project's callers.
 */
package kd.bos.metadata.dao;

/** The kind of a metadata document. */
public enum MetaCategory {
    Entity, Form
}
