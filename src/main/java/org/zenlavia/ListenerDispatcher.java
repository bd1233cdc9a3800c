package org.zenlavia;

import java.util.EventListener;
import java.util.EventObject;

/**
 * This interface acts as a simple means of  delivering events
 * to a set of event listeners via a common method call. This interface
 * is used to deliver events to event listeners asynchronously using the
 * <tt>EventDispatcher</tt>.
 */
public interface ListenerDispatcher {
    /**
     * Called on the dispatch thread once per matching listener. Anything it throws is logged and
     * does not stop delivery.
     */
    public void dispatchEvent(EventListener l, EventObject event);
}
