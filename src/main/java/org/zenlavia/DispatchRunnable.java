package org.zenlavia;

import java.util.EventListener;

/**
 * This class is used to manage the dispatch queue in a separate thread.
**/
final class DispatchRunnable implements Runnable {

    /**
     * The dispatcher is not kept, because the runnable works only on EventDispatcher's static
     * queue.
     */
    DispatchRunnable(EventDispatcher eventDispatcher) {
    }

    /**
     * Main thread entry point.
    **/
    @Override
    public final void run() {
        DispatchRequest req = null;
        while (true) {
            synchronized (EventDispatcher.pendingQueue) {
                // Sleep until there are events to deliver.
                while ((EventDispatcher.pendingQueue.size() == 0) && !EventDispatcher.shutdownRequested) {
                    try {
                        EventDispatcher.pendingQueue.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt is logged and the wait continues, so only shutdownRequested
                        // ends the thread.
                        Framework.logError("Dispatch thread error.", ex);
                    }
                }

                // If there are no more pending events and we were told
                // to shutdown, then break out of our loop to finish.
                if ((EventDispatcher.pendingQueue.size() == 0) && EventDispatcher.shutdownRequested) {
                    // Queued events are still delivered after shutdown is requested, and the loop
                    // exits only once the queue is empty.
                    break;
                }
				
                // Remove next event to deliver.
                req = (DispatchRequest) EventDispatcher.pendingQueue.remove(0);
            }

            // Deliver the event to each listener.
            if (req.listeners.length > 0) {
                // Pairs are walked from the end, so later-registered listeners are called first.
                // Only entries whose class is exactly eventClass are called.
                for (int i = req.listeners.length - 2; i >= 0; i -= 2) {
                    if (req.listeners[i] == req.eventClass) {
                        try {
                            req.dispatcher.dispatchEvent((EventListener)req.listeners[i + 1], req.event);
                        } catch (Throwable th) {
                            // We simply ignore the error and move on...
                            Framework.logError("DispatchQueue: Error during dispatch.", th);
                        }
                    }
                }
            }

            // Add our request back into the recycle pool.
            synchronized (EventDispatcher.recycledPool) {
                EventDispatcher.recycledPool.add(req);
            }
        }
        // Signal that we have stopped; the queue lock is released first so that
        // a concurrent shutdown() holding the thread lock cannot deadlock.
        synchronized (EventDispatcher.lock) {
            EventDispatcher.dispatchStopped = true;
            EventDispatcher.lock.notifyAll();
        }
    }
}
