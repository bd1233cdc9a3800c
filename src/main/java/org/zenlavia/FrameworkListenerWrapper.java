/*
 * Wraps a bundle's framework listener so events reach it only while that bundle is STARTING or
 * ACTIVE. When a security manager is installed, the call is made inside a privileged action.
 */
package org.zenlavia;

import java.security.AccessController;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

public final class FrameworkListenerWrapper extends ListenerHolder implements FrameworkListener {

    public FrameworkListenerWrapper(Bundle bundle, FrameworkListener listener){
        super(bundle, FrameworkListener.class, listener);
    }

    @Override
    public final void frameworkEvent(FrameworkEvent evt) {
        if ((super.bundle.getState() == Bundle.STARTING) || (super.bundle.getState() == Bundle.ACTIVE)) {
            if (System.getSecurityManager() != null) {
                // The privileged action makes the same listener call, but permission checks stop
                // at this frame.
                AccessController.doPrivileged(new PrivilegedListenerCall(this, evt));
            } else {
                ((FrameworkListener) super.listener).frameworkEvent(evt);
            }
        }
    }
}
