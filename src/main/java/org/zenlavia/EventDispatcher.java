package org.zenlavia;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * This class manages a queue of asynchronous event dispatching using a
 * singular thread. It is used to deliver any events to client bundles
 * asynchronously.
**/
public class EventDispatcher {

    /**
     * Shared empty array, compared by identity to detect the empty state.
     */
    private static final Object[] EMPTY_LISTENERS = new Object[0];

    // Static member variables for dispatching asynchronous events
    // to listeners. This is a singleton dispatching queue shared by
    // all instances of EventDispatcher.
    private static Thread dispatchThread = null;
    /**
     * A string literal used as a monitor. Literals are interned, so any code that synchronizes on
     * the same literal shares this lock.
     */
    static String lock = "thread lock";
    /**
     * shutdownRequested asks the dispatch thread to drain the queue and exit. dispatchStopped is
     * set by that thread once it has exited.
     */
    static boolean shutdownRequested = false;
    static boolean dispatchStopped = false;
    /**
     * Each list is guarded by its own monitor. recycledPool reuses DispatchRequest objects across
     * events.
     */
    static final ArrayList pendingQueue = new ArrayList();
    static final ArrayList recycledPool = new ArrayList();

    // Array of listeners for new framework events.
	Object[] listeners = EMPTY_LISTENERS;
	
    /**
     * Only the first instance starts the shared thread, and it is never started again after
     * shutdown.
     */
    public EventDispatcher() {
        // Start the dispatch thread if necessary.
        synchronized (lock) {
            if (dispatchThread == null) {
                dispatchThread = new Thread(new DispatchRunnable(this), "OscarDispatchQueue");
                dispatchThread.start();
            }
        }
    }

    /**
     * <p>
     * This method enqueues the specified listeners, dispatcher, and
     * event object for asynchronous delivery. The dispatch thread
     * will then use these values to deliver the
     * specified on the specified listeners using the specified
     * dispatcher.
     * </p>
    **/
    protected static void enqueue(Object[] listeners, ListenerDispatcher dispatcher, Class eventClass, EventObject event) {
        // We'll only try to enqueue this event if we haven't been told
        // to shutdown dispatching.
        if (!dispatchStopped) {
            // Once dispatching has stopped, events are dropped. A pooled request is reused when
            // one is free.
            DispatchRequest req = null;
            synchronized (recycledPool) {
                if (recycledPool.size() > 0) {
                    req = (DispatchRequest) recycledPool.remove(0);
                } else {
                    req = new DispatchRequest();
                }
            }
            // The fields are filled outside both locks. The dispatch thread only sees the request
            // after it is added under pendingQueue.
            req.listeners = listeners;
            req.dispatcher = dispatcher;
            req.eventClass = eventClass;
            req.event = event;

            synchronized (pendingQueue) {
                pendingQueue.add(req);
                pendingQueue.notify();
            }
        }
    }

    /**
     * This method causes the shared dispatch queue to stop its thread.
    **/
    public static void shutdown() {
        // Blocks until the dispatch thread has delivered every queued event and exited, and does
        // nothing once stopped. It must not be called from a listener, because the dispatch thread
        // would then wait on itself.
        synchronized (lock) {
            if (!dispatchStopped) {
                shutdownRequested = true;
                synchronized (pendingQueue) {
                    pendingQueue.notify();
                }
                // Wait for thread to shutdown.
                while (!dispatchStopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
        Returns the specific listener out of the listeners list.
        @return a reference to the current listener.
    */
    public final EventListener getListener(Class listenerClass, EventListener listener) {

        if (listener == null) {
			throw new IllegalArgumentException("Listener is null");
        }
		
        if (!listenerClass.isInstance(listener)) {
            throw (new IllegalArgumentException("Listener not of type "+listenerClass.getName()));
		}

		synchronized (this) {
		    for (int i = 0; i < listeners.length; i+=2) {
			    // Listeners are stored as pairs [class, listener], so the array length is always
			    // even. The class is matched by identity, and equals on the stored entry lets a
			    // holder match the bare listener.
			    if ((listeners[i] == listenerClass) && listeners[i+1].equals(listener)) {
			        return (EventListener)listeners[i+1];
			    }
			}
	     }
		return null;
	}
	
    /**
        Enqueues the event for asynchronous delivery to the current listeners.
    **/
    public void dispatch(ListenerDispatcher dispatcher, Class eventClass, EventObject event) {
        enqueue(listeners, dispatcher, eventClass, event);
    }

    /**
     * Returns the current listener array.
     * @return the listener list.
    **/
    public final Object[] getListeners() {
		return listeners;
    }
	
    /**
     * Adds the specified listener to the current list of listeners.
    **/
	public final void addListener(Class listenerClass, EventListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
		
        if (!listenerClass.isInstance(listener)) {
            throw (new IllegalArgumentException("Listener not of type " + listenerClass.getName()));
        }
		
		// Copy-on-write: each change builds a new array, so requests already queued keep the
		// snapshot they were given.
		synchronized (this) {
			// If the list is empty, then populate it.
			if (listeners == EMPTY_LISTENERS) {
				listeners = new Object[] {listenerClass, listener};
			} 
			// Otherwise, append to the end.
			else {
				Object[] newListeners = new Object[listeners.length + 2];
				System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
				newListeners[listeners.length] = listenerClass;
				newListeners[listeners.length + 1] = listener;
				listeners = newListeners;
			}
		}
	}

	/**
	 * Removes the specified listener from the list of listeners.
	**/
	public final void removeListener(Class listenerClass, EventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
		
        if (!listenerClass.isInstance(listener)) {
            throw (new IllegalArgumentException("Listener not of type " + listenerClass.getName()));
        }
		
		synchronized (this) {
			// Try to find the listener to remove it.
			int idx = -1;
			for (int i = 0; i < listeners.length; i += 2) {
				if ((listeners[i] == listenerClass) && (listeners[i + 1].equals(listener))) {
					idx = i;
					break;
				}
			}
            // If we have the listener, then remove it.
            if (idx >= 0) {
                // If this is the last listener, then point to empty list.
                if ((listeners.length - 2) == 0) {
                    listeners = EMPTY_LISTENERS;
                } 
				// Otherwise, we need to do some array copying.
				else {
					// Example: with 6 entries and idx 2, entries [0,2) are copied, then 4..5 are
					// copied into 2..3, leaving 4.
					Object[] newListeners = new Object[listeners.length - 2];
					System.arraycopy(listeners, 0, newListeners, 0, idx);
                    // idx equals the new length when the removed pair was last, and then there is
                    // nothing to shift.
                    if (idx < newListeners.length) {
                        System.arraycopy(listeners, idx + 2, newListeners, idx, newListeners.length - idx);
                    }
					listeners = newListeners;
				}
            }
		}
	}
}
