/*
 * Stand-in for the platform class kd.bos.form.FormMetadataCache, written from this project's callers.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.MetadataFiles;

/**
 * The forms' run-time metadata. An entity's metadata file may name its selection list form
 * ("f7ListFormId"); otherwise it is the platform's standard F7 list "bos_listf7".
 */
public class FormMetadataCache {

    /** The standard list form for selecting objects of an entity. */
    static final String DEFAULT_F7_LIST = "bos_listf7";

    public static ListFormConfig getListFormConfig(String entityNumber) {
        String f7ListFormId = null;
        if (entityNumber != null && MetadataFiles.exists(entityNumber)) {
            JSONObject metadata = MetadataFiles.read(entityNumber);
            f7ListFormId = metadata.getString("f7ListFormId");
        }
        return new ListFormConfig(f7ListFormId == null ? DEFAULT_F7_LIST : f7ListFormId);
    }
}
