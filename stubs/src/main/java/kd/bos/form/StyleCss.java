/*
 * Stand-in for the platform class kd.bos.form.StyleCss, written from this project's callers.
 */
package kd.bos.form;

/** Size of an inline form. */
public class StyleCss implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
