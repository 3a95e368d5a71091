/*
 * Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityType, written from this project's callers.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
