/*
 * Holds one queued delivery (listener array, dispatcher, event class and event); EventDispatcher
 * pools and reuses these records.
 */
package org.zenlavia;

import java.util.EventObject;

final class DispatchRequest {
    public Object[] listeners = null;
    public ListenerDispatcher dispatcher = null;
    public Class eventClass = null;
    public EventObject event = null;
    DispatchRequest() {}
}
