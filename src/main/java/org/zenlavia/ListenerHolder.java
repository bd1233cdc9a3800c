/*
 * Pairs a listener with its owning bundle and listener type; FrameworkListenerWrapper extends it
 * to read the bundle's state and call the listener.
 */
package org.zenlavia;

import java.util.EventListener;

import org.osgi.framework.Bundle;

/**
 * This class holds the bundle, class and instance of the listener.
 */
public class ListenerHolder {
    public Bundle bundle = null;
    Class listenerClass = null;
    EventListener listener = null;

    public ListenerHolder(Bundle bundle, Class listenerClass, EventListener listener) {
        this.bundle = bundle;
        this.listenerClass = listenerClass;
        this.listener = listener;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is the identity of the held listener only, so a holder equals another holder or
        // the bare listener it wraps, whatever the bundle or class.
        if (obj instanceof ListenerHolder) {
            return (((ListenerHolder) obj).listener == listener);
        } else if (obj instanceof EventListener) {
            return (obj == listener);
        }
        return false;
    }
}
