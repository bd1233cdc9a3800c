/*
 * Privileged action that delivers one framework event to the listener held by a
 * FrameworkListenerWrapper; it always returns null because the call has no result.
 */
package org.zenlavia;

import java.security.PrivilegedAction;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

final class PrivilegedListenerCall implements PrivilegedAction {

    private final FrameworkEvent event;
    private FrameworkListenerWrapper wrapper;

    PrivilegedListenerCall(FrameworkListenerWrapper frameworkListenerWrapper, FrameworkEvent event){
        wrapper =frameworkListenerWrapper;
        this.event = event;
    }

    @Override
    public final Object run() {
        ((FrameworkListener) wrapper.listener).frameworkEvent(event);
        return null;
    }
}
