/*
 * Stand-in for the platform class kd.bos.designer.dao.FormTemplateFactory, written from this project's callers.
 */
package kd.bos.designer.dao;

/**
 * Prepares the designer's template of a model type. The stand-in has no templates of its own: a new
 * design copies the design of its parent (MetadataDao), so there is nothing to prepare.
 */
public class FormTemplateFactory {

    public static void createTemplate(String modelType) {
        // nothing to prepare: see the class comment
    }
}
