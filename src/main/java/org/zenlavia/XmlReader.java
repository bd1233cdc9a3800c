package org.zenlavia;

import org.kxml2.io.KXmlParser;

/**
 * The pull parser that ManifestParser reads.
 */
public class XmlReader extends KXmlParser {
}
