/*
 * Walks an XML pull parser forward from its current event. It copies every attribute of each
 * Export-Package start tag into the inherited attribute store, and stops at an end tag named
 * Export or at end of document.
 */
package org.zenlavia;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ManifestParser extends ManifestEntry {

	public static String exportTag = "Export";

	private ManifestKeys keys = new ManifestKeys();

	/**
	 * A null reader is only logged. IO or parse errors stop the walk but keep attributes already
	 * copied.
	 */
	public final void parseManifest(XmlReader reader) {
		if (reader == null) {
			Logger.logError(getClass(), "KXmlParser为空数据解析失败");

		} else {
			try {
				finished = false;
				while (!finished) {
					switch (reader.getEventType()) {
					case XmlPullParser.START_TAG:
						if (reader.getName().equals(
								keys.getExportPackageHeader())) {
							// copy the header's attributes
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								addAttribute(reader.getAttributeName(i), reader
										.getAttributeValue(i));
							}
						}
						break;

					case XmlPullParser.END_TAG:
						if (reader.getName().equals(exportTag)) {
							finished = true;
						}
						break;
					// Falls through to default, which only breaks, so the loop ends here.
					case XmlPullParser.END_DOCUMENT:
						finished = true;
					default:
						break;
					}
					// Not advanced once finished, so the reader is left positioned on the closing
					// event.
					if (!finished)
						reader.next();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (XmlPullParserException ex) {
				Logger.logError(getClass(), "数据解析失败"+ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
