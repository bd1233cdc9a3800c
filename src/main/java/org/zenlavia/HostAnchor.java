/*
 * Holds no state; its constructor ignores the instrumentation passed in.
 */
package org.zenlavia;

final class HostAnchor {
	HostAnchor(PluginInstrumentation instrumentation) {
	}
}
