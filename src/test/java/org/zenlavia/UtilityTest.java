/*
 * Robolectric-run tests of small helpers: the manifest parser reading through XmlReader,
 * NativeLibraryEntry clause parsing, the serialization round trip of ActivityRecords through
 * ClassLoaderObjectInputStream, the read-only MapDictionary, and the ordered lookup of
 * ClassProviderChain. The Robolectric runner supplies the real Activity that the serialization
 * test needs.
 */
package org.zenlavia;

import static org.junit.Assert.*;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * The reader needs its input set before parseManifest runs; the attributes of every matching
	 * element are merged into the one map returned.
	 */
	private static Map<String, String> parse(String xml) throws Exception {
		XmlReader reader = new XmlReader();
		reader.setInput(new StringReader(xml));
		ManifestParser parser = new ManifestParser();
		parser.parseManifest(reader);
		return parser.getAttributes();
	}

	@Test
	public void manifestParserCollectsExportPackageAttributesUntilExportCloses() throws Exception {
		Map<String, String> a = parse("<m><Export><Export-Package name=\"demo\" version=\"1.2.3\"/>"
				+ "<Other x=\"1\"/><Export-Package uses=\"b\"/></Export><Export-Package late=\"x\"/></m>");
		// Only Export-Package elements inside Export count: Other is skipped and "late", after the
		// closing Export, is never read; the expected string also fixes the order as document
		// order.
		assertEquals("{name=demo, version=1.2.3, uses=b}", a.toString());
		// no closing Export: stops at the end of the document
		assertEquals("{name=a}", parse("<m><Export-Package name=\"a\"/></m>").toString());
		// malformed: what was read is kept
		assertEquals("{name=a}", parse("<m><Export-Package name=\"a\"/><b></m>").toString());
		ManifestParser parser = new ManifestParser();
		// A null reader gives an empty map rather than an exception.
		parser.parseManifest(null);
		assertTrue(parser.getAttributes().isEmpty());
	}

	@Test
	public void nativeLibraryEntryParsesNamesAndRejectsMalformedPairs() {
		// The leading slash of "/lib/a.so" is dropped, and the key=value clauses (quoted or not)
		// are attributes, not names, so two entries remain.
		NativeLibraryEntry[] e = NativeLibraryEntry.parse("/lib/a.so; b.so; osname=\"Linux\"; processor=arm");
		assertEquals(2, e.length);
		assertEquals("lib/a.so", e[0].toString());
		assertEquals("b.so", e[1].name);
		// blank clauses name nothing
		e = NativeLibraryEntry.parse("a.so; ; b.so; ");
		assertEquals(2, e.length);
		assertEquals("b.so", e[1].name);
		assertNull(NativeLibraryEntry.parse(null));
		assertNull(NativeLibraryEntry.parse(""));
		// Input that has only attributes and no names gives null, the same as null or empty input.
		assertNull(NativeLibraryEntry.parse("osname=Linux"));
		try {
			// A clause with two equals signs cannot be split into one key and one value, so it
			// throws.
			NativeLibraryEntry.parse("a.so; a=b=c");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void activityRecordsSurviveSerialization() throws Exception {
		// get() returns the activity without running its lifecycle.
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ActivityRecords records = new ActivityRecords();
		records.getRecords().add(new ActivityRecord("main", activity));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(records);
		// The test's own class loader resolves the serialized classes on the way back in.
		ActivityRecords read = (ActivityRecords) new ClassLoaderObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray()), getClass().getClassLoader()).readObject();
		ActivityRecord r = read.getRecords().get(0);
		assertEquals("main", r.getName());
		// The record keeps the activity's class name and toString text, so these survive even
		// though the Activity itself is not serialized here.
		assertEquals("android.app.Activity", r.getClassName());
		assertEquals(activity.toString(), r.toString());
		assertFalse(r.isDestroyed());
		// a graph with an array in it
		bytes.reset();
		// An array type has no plain class name to look up, so this checks that the stream
		// resolves array classes too.
		new ObjectOutputStream(bytes).writeObject(new String[] { "main" });
		assertArrayEquals(new String[] { "main" }, (String[]) new ClassLoaderObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray()), getClass().getClassLoader()).readObject());
	}

	@Test
	public void mapDictionaryIsAReadOnlyViewAndNullIsEmpty() {
		MapDictionary d = new MapDictionary(Collections.singletonMap("k", "v"));
		assertEquals("v", d.get("k"));
		assertEquals(1, d.size());
		assertEquals("k", d.keys().nextElement());
		assertEquals("v", d.elements().nextElement());
		try {
			d.put("a", "b");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		try {
			d.remove("k");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
		MapDictionary empty = new MapDictionary(null);
		assertTrue(empty.isEmpty());
		assertEquals(0, empty.size());
		assertNull(empty.get("k"));
		// A null map gives null from keys() instead of an empty enumeration.
		assertNull(empty.keys());
		IteratorEnumeration none = new IteratorEnumeration(null);
		assertFalse(none.hasMoreElements());
		// An exhausted enumeration answers null instead of throwing NoSuchElementException.
		assertNull(none.nextElement());
	}

	/**
	 * The provider ignores its arguments and always returns the fixed values given here.
	 */
	private static ClassProvider provider(final Class c, final boolean handles, final Object resource) {
		return new ClassProvider() {
			public Class loadClass(Module module, Class intentClass) {
				return c;
			}

			public Object getResource(Module module, String name) {
				return resource;
			}

			public boolean canHandle(String name) {
				return handles;
			}
		};
	}

	@Test
	public void classProviderChainAsksInOrder() {
		ClassProviderChain chain = new ClassProviderChain();
		assertNull(chain.loadClass(null, String.class));
		// This provider claims no name, so its class and its "skipped" resource are never used.
		chain.providers.add(provider(null, false, "skipped"));
		chain.providers.add(provider(Integer.class, true, null));
		chain.providers.add(provider(Long.class, true, "late"));
		// The second provider is the first to claim the name and answers Integer, so the third
		// (Long) is never asked.
		assertEquals(Integer.class, chain.loadClass(null, String.class));
		// the first provider that claims the name answers, even with null
		assertNull(chain.getResource(null, "r"));
		// True because at least one provider in the chain claims the name.
		assertTrue(chain.canHandle("any"));
	}
}
