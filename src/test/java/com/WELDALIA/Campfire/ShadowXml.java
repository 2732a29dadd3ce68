/*
 * Sends each Xml.parse overload to a JDK SAX parser under Robolectric: strings become readers,
 * readers and streams become InputSources, and saxParse builds a new namespace-aware XMLReader for
 * each call that passes events to the given handler.
 */
package com.WELDALIA.Campfire;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Robolectric lacks Android's native Expat parser: hand Xml.parse's input to the JDK's SAX parser. */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler handler) throws Exception {
		parse(new StringReader(xml), handler);
	}

	@Implementation
	public static void parse(Reader in, ContentHandler handler) throws Exception {
		saxParse(new InputSource(in), handler);
	}

	@Implementation
	public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
		InputSource source = new InputSource(in);
		// Xml.Encoding constants are named with underscores, so UTF_8 becomes the charset name
		// UTF-8 that the SAX parser expects.
		source.setEncoding(encoding.name().replace('_', '-'));
		saxParse(source, handler);
	}

	private static void saxParse(InputSource source, ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness the JDK parser passes an empty localName to startElement and
		// endElement, which would break handlers that match on it.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(source);
	}
}
