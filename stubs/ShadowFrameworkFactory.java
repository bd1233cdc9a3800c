/*
 * Stand-in for the native library behind FrameworkFactory.FromJNI, which holds hidden names that
 * are not ours to decode. No library is loaded and every index answers null, so each lookup by a
 * hidden name fails as a lookup of an unknown name.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenlavia.app.FrameworkFactory;

@Implements(FrameworkFactory.class)
public class ShadowFrameworkFactory {
	/**
	 * Replaces the class's static initializer with an empty body, so none of its static setup
	 * runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static String FromJNI(int index) {
		return null;
	}
}
