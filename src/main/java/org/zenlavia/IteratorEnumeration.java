/*
 * Adapts an Iterator to Enumeration. A null iterator behaves as empty, and then nextElement
 * returns null instead of throwing.
 */
package org.zenlavia;

import java.util.Enumeration;
import java.util.Iterator;

public final class IteratorEnumeration implements Enumeration {

	private Iterator iterator = null;

    public IteratorEnumeration(Iterator iterator){
		this.iterator = iterator;
    }

    @Override
    public final boolean hasMoreElements() {
		return 
			(this.iterator == null)
			? false
			: this.iterator.hasNext();
			
	}

    @Override
    public final Object nextElement() {
		return
			(this.iterator == null)
			? null
			: this.iterator.next();
	}
}
