/*
 * Read-only Dictionary view over a Map: lookups, size and enumerations pass through to the map,
 * while put and remove always throw UnsupportedOperationException.
 */
package org.zenlavia;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

public final class MapDictionary extends Dictionary {

    private Map map 
		= null;

    /**
     * The reference is stored as given, so later changes to the map show through this view.
     */
    public MapDictionary(Map map){
		this.map = map;
    }

    @Override
    public final Enumeration elements() {
		// With a null map, elements and keys return null rather than an empty enumeration, while
		// size gives 0 and isEmpty gives true.
		return
	    	(this.map == null)
	    	? null
	    	: new IteratorEnumeration(map.values().iterator());
    }

    @Override
    public final Object get(Object key) {
		return
	    	(this.map == null)
	    	? null
	    	: this.map.get(key);
    }

    @Override
    public final boolean isEmpty() {
		return 
	    	(this.map == null)
	    	? true
	    	: this.map.isEmpty();
    }

    @Override
    public final Enumeration keys() {
		return
	    	(this.map == null) 
			? null
	    	: new IteratorEnumeration(map.keySet().iterator());
    }

    @Override
    public final Object put(Object key, Object val) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
		return
	    	(this.map == null)
	    	? 0
	    	: this.map.size();
    }
}
