/*
 * Round-trips configuration data through SimpleXMLWriter and SimpleXMLReader. The first test
 * writes text that needs escaping, CDATA, a list, a map and an encrypted value, then checks each
 * value read back from the saved file and from the string form. The second test saves non-ASCII
 * text while the global XML encoding system property is ISO-8859-1. It restores that property and
 * the DOMWriter encoding afterwards.
 */
package com.velronia.jdbcgateway.config;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Writes every kind of node with SimpleXMLWriter, saves it as a file and as a string, and reads
 * both back with SimpleXMLReader.
 */
public class SimpleXMLTest {

	@Test
	public void testWriteAndReadBack() throws Exception {
		List<String> drivers = Arrays.asList("mysql.jar", "postgresql.jar");
		Map<String, String> properties = new HashMap<>();
		properties.put("host", "localhost");
		properties.put("port", "3306");

		SimpleXMLWriter writer = new SimpleXMLWriter("gateway");
		// The ampersand and angle brackets must be escaped on writing and come back unchanged.
		writer.addTextNode("name", "Gateway & <friends>");
		writer.addIntNode("port", 34500);
		writer.addBooleanNode("debug", true);
		// The less-than sign inside the CDATA section must read back as written.
		writer.addCDataNode("query", "select * from aaa where id < 3");
		writer.addStringListNode("drivers", "driver", drivers);
		writer.addHashtableNode("properties", "property", properties);
		writer.addEncryptedTextNode("password", "s3cret pässword");

		File file = File.createTempFile("gateway", ".xml");
		file.deleteOnExit();
		Assert.assertTrue(writer.saveDocument(file.getAbsolutePath()));

		for (SimpleXMLReader reader : new SimpleXMLReader[] { new SimpleXMLReader(file), new SimpleXMLReader(writer.getXmlString()) }) {
			Assert.assertTrue(reader.isValid());
			Assert.assertEquals("Gateway & <friends>", reader.getValue("name"));
			Assert.assertEquals("34500", reader.getValue("port"));
			Assert.assertEquals("true", reader.getValue("debug"));
			Assert.assertEquals("select * from aaa where id < 3", reader.getValue("query"));
			Assert.assertEquals(drivers, reader.getStringListNode("drivers", "driver"));
			Assert.assertEquals(properties, reader.getHashtableNode("properties", "property"));
			// The stored password text must differ from the plain text, while getEncryptedValue
			// must return the plain text.
			Assert.assertNotEquals("s3cret pässword", reader.getValue("password"));
			Assert.assertEquals("s3cret pässword", reader.getEncryptedValue("password"));
		}
	}

	@Test
	public void testFirstSaveWithXmlEncodingProperty() throws Exception {
		String encoding = DOMWriter.getWriterEncoding();
		String property = System.getProperty(ConfigurationAdapter.GLOBAL_XML_ENCODING);
		System.setProperty(ConfigurationAdapter.GLOBAL_XML_ENCODING, "ISO-8859-1");
		try {
			SimpleXMLWriter writer = new SimpleXMLWriter("gateway");
			writer.addTextNode("city", "Zürich");
			File file = File.createTempFile("gateway", ".xml");
			file.deleteOnExit();
			Assert.assertTrue(writer.saveDocument(file.getAbsolutePath()));
			Assert.assertEquals("Zürich", new SimpleXMLReader(file).getValue("city"));
		} finally {
			if (property == null)
				System.clearProperty(ConfigurationAdapter.GLOBAL_XML_ENCODING);
			else
				System.setProperty(ConfigurationAdapter.GLOBAL_XML_ENCODING, property);
			// DOMWriter keeps its encoding in a static field shared by every later writer, so the
			// test restores it along with the property.
			DOMWriter.setWriterEncoding(encoding);
		}
	}
}
