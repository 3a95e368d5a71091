/*
 * Stand-in for the platform class kd.bos.metadata.entity.Entity, written from this project's callers.
 */
package kd.bos.metadata.entity;

/** An entity of a design (the root entity or an entry); its key is the entity's number. */
public class Entity extends EntityItem<Object> {

    private static final long serialVersionUID = 1L;

    private boolean template;
    private String dbRoute;

    /** Whether the entity is a template that other designs inherit from. */
    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    /** The route key of the database that holds the entity's table. */
    public String getDbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }
}
