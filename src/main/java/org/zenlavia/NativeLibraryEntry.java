package org.zenlavia;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Stores an on-the-fly native library entry.
 */
public final class NativeLibraryEntry {
	/** Library name. */
	public String name = null;

	/**
	 * Constructor for a native entry.
	 * 
	 * @param name
	 *            entry name.
	 * @param os
	 *            OS names.
	 * @param osVersion
	 *            OS versions.
	 * @param processor
	 *            processor names.
	 * @param language
	 *            languages.
	 */
	private NativeLibraryEntry(String name, String[] os, String[] osVersion,
			String[] processor, String[] language) {
		// Only the name is kept. The OS, version, processor and language arguments are accepted
		// and dropped.
		this.name = name;
	}

	/**
	 * Parses Bundle-Native-Code instruction.
	 * 
	 * @param nativeCode
	 *            native code instruction.
	 * @return fully loaded native entry, or {@code null} if no entry present.
	 */
	public static NativeLibraryEntry[] parse(String nativeCode) {
		// Returns null for a null or empty header, or when the header holds only key=value tokens.
		NativeLibraryEntry[] nle = null;
		try {
			if (nativeCode == null || nativeCode.length() == 0) {
				return null;
			}
			StringTokenizer st = new StringTokenizer(nativeCode, ";");
			// Sized by all tokens, including key=value ones, so the array can be longer than
			// count. Only the first count slots are used.
			String[] names = new String[st.countTokens()];
			List osName = new ArrayList();
			List osVersion = new ArrayList();
			List processor = new ArrayList();
			List language = new ArrayList();
			int count = 0;
			while (st.hasMoreTokens()) {
				// Cache local name.
				String _tok = st.nextToken().trim();
				// A blank clause, such as one after a trailing separator, names nothing.
				if (_tok.length() == 0) {
					continue;
				}
				// Simple name - no args.
				if (_tok.indexOf('=') < 0) {
					// A leading slash is stripped: "/lib/a.so" becomes "lib/a.so".
					if (_tok.charAt(0) == '/') {
						_tok = _tok.substring(1);
					}
					names[count++] = _tok;
					continue;
				}
				// Parse arguments.
				StringTokenizer _args = new StringTokenizer(_tok, "=");
				// "a=b=c" is rejected. StringTokenizer merges adjacent delimiters, so "a==b" still
				// yields two tokens and passes.
				if (_args.countTokens() != 2) {
					throw new IllegalArgumentException(
							"Bundle manifest native library entry malformed: "
									+ _tok);
				}
				// Keys match without regard to case; values keep their case. Unknown keys are
				// ignored.
				String _key = _args.nextToken().trim().toLowerCase();
				String _val = _args.nextToken().trim();
				// Cook value.
				if (_val.charAt(0) == '"') {
					if (_val.charAt(_val.length() - 1) == '"') {
						_val = _val.substring(1, _val.length() - 1);
					} else {
						_val = _val.substring(1);
					}
				}
				if (_key.equals("osname")) {
					osName.add(_val);
				} else if (_key.equals("osversion")) {
					osVersion.add(_val);
				} else if (_key.equals("processor")) {
					processor.add(_val);
				} else if (_key.equals("language")) {
					language.add(_val);
				}
			}
			// Should always have a path populated, else we've got an empty
			// header.
			if (count != 0) {
				nle = new NativeLibraryEntry[count];
				for (int i = 0; i < count; i++) {
					// Every entry gets all attributes from the whole header. "a.so; b.so;
					// osname=Linux" yields two entries, each carrying osname Linux.
					nle[i] = new NativeLibraryEntry(names[i],
							(String[]) osName.toArray(new String[] {}),
							(String[]) osVersion.toArray(new String[] {}),
							(String[]) processor.toArray(new String[] {}),
							(String[]) language.toArray(new String[] {}));
				}
			}

			return nle;
		} catch (RuntimeException ex) {
			// Printed for diagnosis, then rethrown unchanged.
			ex.printStackTrace();
			throw ex;
		}
	}

	/** Returns the library name. */
	@Override
	public final String toString() {
		return name;
	}
}
