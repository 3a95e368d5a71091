/*
 * Stand-in for the platform class kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin, written from this project's callers.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

/**
 * The hooks of the HR entry import (Excel rows into an entry of a form), implemented by a plug-in of
 * that form. The stand-in's import is kd.bos.standin.EntryImport.
 */
public interface HREntryImportPlugin {

    /** The import context is set up: the plug-in may say how reference (F7) fields are written. */
    default void afterInitContext(AfterInitContextArgs args) {
    }

    /** The template file is about to be made. */
    default void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
    }

    /** The uploaded file is about to be checked against the template. */
    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    /** The objects a reference field's values name are about to be looked up: the filters may change. */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    /** The objects a reference field's values name were looked up: the result may change. */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }
}
