/*
 * Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty, written from this project's callers.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    String getAlias();
}
