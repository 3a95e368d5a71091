/*
 * Stand-in for the platform class kd.bos.form.events.HyperLinkClickArgs, written from this project's callers.
 */
package kd.bos.form.events;

/** A hyperlink of a list was clicked; a plug-in may cancel the default (opening the object). */
public class HyperLinkClickArgs extends CancelEventObject {

    private static final long serialVersionUID = 1L;

    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }
}
