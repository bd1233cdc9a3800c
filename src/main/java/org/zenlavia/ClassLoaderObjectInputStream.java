package org.zenlavia;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An extension of ObjectInputstream which allows objects to be deserialized with
 * a classloader
 */
public final class ClassLoaderObjectInputStream extends ObjectInputStream {

    private ClassLoader classLoader 
		= null;
    
	public ClassLoaderObjectInputStream(InputStream is, ClassLoader paClassLoader)throws IOException {
		// super reads the stream header at once, before classLoader is set. resolveClass only runs
		// later, when objects are read.
		super(is);
		this.classLoader = paClassLoader;
	}

    @Override
    protected final Class resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
		// Every class is resolved through the given loader (the boot loader when it is null).
		// Class.forName also takes array names such as "[Ljava.lang.String;"; loadClass does not.
		return Class.forName(desc.getName(), false, this.classLoader);
    }
}
