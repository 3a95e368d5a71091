/*
 * Stand-in for the platform class kd.bos.form.OpenStyle, written from this project's callers.
 */
package kd.bos.form;

import java.io.Serializable;

/** How a form opens: show type and target container. */
public class OpenStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private ShowType clientShowType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setClientShowType(ShowType clientShowType) {
        this.clientShowType = clientShowType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
