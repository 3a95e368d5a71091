/*
 * Stand-in for the platform class kd.bos.entity.datamodel.IDataModel, written from this project's callers.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data behind a form: the main DynamicObject and its entry rows. */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void batchCreateNewEntryRow(String entryKey, TableValueSetter values, int count);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
