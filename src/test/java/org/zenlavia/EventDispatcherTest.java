/*
 * Checks EventDispatcher on its own. Listeners are registered per listener class and delivered on
 * a thread other than the caller's, latest added first. Wrappers skip bundles that are not ACTIVE,
 * and the listener list rejects bad entries and matches listeners through their wrappers.
 */
package org.zenlavia;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

public class EventDispatcherTest {

	/**
	 * Stub bundle with id 7 and the given state, against which the wrappers below are checked.
	 */
	static Bundle bundleIn(final int state) {
		return new Bundle() {
			public long getBundleId() {
				return 7;
			}

			public int getState() {
				return state;
			}

			public String getBundleActivity() {
				return null;
			}
		};
	}

	static class Recorder implements FrameworkListener {
		final List<Object> calls;

		Recorder(List<Object> calls) {
			this.calls = calls;
		}

		public void frameworkEvent(FrameworkEvent event) {
			calls.add(this);
		}
	}

	@Test
	public void deliversAsynchronouslyLaterListenersFirstAndWrappersDropInactiveBundles() throws Exception {
		// Synchronized because listeners append to it from the dispatch thread.
		final List<Object> calls = Collections.synchronizedList(new ArrayList<Object>());
		final List<Thread> threads = new ArrayList<Thread>();
		final CountDownLatch done = new CountDownLatch(1);
		EventDispatcher dispatcher = new EventDispatcher();
		Recorder first = new Recorder(calls), second = new Recorder(calls), inactive = new Recorder(calls);
		dispatcher.addListener(FrameworkListener.class, first);
		// Wrapped over a RESOLVED bundle, so its recorder must never appear in calls.
		dispatcher.addListener(FrameworkListener.class, new FrameworkListenerWrapper(bundleIn(Bundle.RESOLVED), inactive));
		dispatcher.addListener(FrameworkListener.class, new FrameworkListenerWrapper(bundleIn(Bundle.ACTIVE), second));
		// Registered under EventListener.class so the second dispatch below has a target; the test
		// treats its countDown as proof that the first dispatch has finished.
		dispatcher.addListener(EventListener.class, new EventListener() {
		});
		dispatcher.dispatch(new ListenerDispatcher() {
			public void dispatchEvent(EventListener l, EventObject event) {
				threads.add(Thread.currentThread());
				((FrameworkListener) l).frameworkEvent((FrameworkEvent) event);
			}
		}, FrameworkListener.class, new FrameworkEvent(FrameworkEvent.STARTED, bundleIn(Bundle.ACTIVE)));
		dispatcher.dispatch(new ListenerDispatcher() {
			public void dispatchEvent(EventListener l, EventObject event) {
				done.countDown();
			}
		}, EventListener.class, null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Added in the order first, inactive, second; delivered second then first, with the
		// inactive one dropped.
		assertEquals(List.of(second, first), calls);
		// The dispatcher ran the callback on its own thread.
		assertNotSame(Thread.currentThread(), threads.get(0));
	}

	@Test
	public void listenerListRejectsBadListenersAndMatchesThroughHolders() {
		EventDispatcher dispatcher = new EventDispatcher();
		// Both null and a listener that does not implement FrameworkListener are refused by add,
		// remove and get.
		for (EventListener bad : new EventListener[] { null, new EventListener() {
		} }) {
			try {
				dispatcher.addListener(FrameworkListener.class, bad);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			try {
				dispatcher.removeListener(FrameworkListener.class, bad);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			try {
				dispatcher.getListener(FrameworkListener.class, bad);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		Recorder a = new Recorder(null), b = new Recorder(null), c = new Recorder(null);
		FrameworkListenerWrapper wrapper = new FrameworkListenerWrapper(bundleIn(Bundle.ACTIVE), b);
		dispatcher.addListener(FrameworkListener.class, a);
		dispatcher.addListener(FrameworkListener.class, wrapper);
		dispatcher.addListener(FrameworkListener.class, c);
		// Asking for b finds the wrapper that holds it.
		assertSame(wrapper, dispatcher.getListener(FrameworkListener.class, b));
		dispatcher.removeListener(FrameworkListener.class, b);
		assertNull(dispatcher.getListener(FrameworkListener.class, b));
		// getListeners is flat, giving the class and then the listener for each entry, in the
		// order they were added.
		assertArrayEquals(new Object[] { FrameworkListener.class, a, FrameworkListener.class, c }, dispatcher.getListeners());
		dispatcher.removeListener(FrameworkListener.class, c);
		dispatcher.removeListener(FrameworkListener.class, a);
		// After the last removal the array is empty, not null.
		assertEquals(0, dispatcher.getListeners().length);
	}
}
