/*
 * Stand-in for ART's dex loading, which Robolectric lacks: instead of defining a class from dex
 * code, a DexFile reads the plain JVM .class file of that name from its zip (the test APKs carry
 * .class files) and defines it in the requesting loader. So PluginClassLoader, a real
 * DexClassLoader, loads the test plug-ins' classes.
 */
package stubs;

import dalvik.system.DexFile;

import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {
	/** The class of that name from the zip at dexFile.getName(), or null when the zip has none. */
	@Implementation
	protected static Class defineClassNative(String name, ClassLoader loader, Object cookie, DexFile dexFile) {
		try (ZipFile zip = new ZipFile(dexFile.getName())) {
			ZipEntry entry = zip.getEntry(name.replace('.', '/') + ".class");
			if (entry == null)
				return null;
			byte[] bytes = zip.getInputStream(entry).readAllBytes();
			// needs --add-opens java.base/java.lang=ALL-UNNAMED
			Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
			define.setAccessible(true);
			// ART defines the class from dex bytecode; this stub instead defines it from JVM
			// class-file bytes, and the cookie is ignored.
			return (Class) define.invoke(loader, name, bytes, 0, bytes.length);
		} catch (Exception e) {
			// DexFile keeps this as a suppressed cause of the ClassNotFoundException
			throw new NoClassDefFoundError(name + ": " + e);
		}
	}
}
