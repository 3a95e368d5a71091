/*
 * Stand-in for the platform class kd.bos.entity.list.column.AbstractColumnDesc, written from this project's callers.
 */
package kd.bos.entity.list.column;

/** The description of a column of a list: the field it shows, by key. */
public class AbstractColumnDesc {

    private String key;

    public AbstractColumnDesc() {
    }

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
