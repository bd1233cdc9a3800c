/*
 * A plain serializable class that the importer uses both directly and as a service.
 */
package demo.exporter;

/** The exported class and service of the test plug-in. */
public class Greeter implements java.io.Serializable {
	/** Returns a greeting for the given name. */
	public String greet(String name) {
		// For example, greet("importer") gives "Hello, importer".
		return "Hello, " + name;
	}
}
