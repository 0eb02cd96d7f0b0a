/*
 * Serializes a DOM document to XML text through a JAXP Transformer, writing to the PrintWriter
 * given at construction. The output encoding is a static setting shared by every instance, so a
 * change through setWriterEncoding affects all later print calls.
 */
package com.velronia.jdbcgateway.config;

import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as XML text to a PrintWriter
 */
public class DOMWriter {

    private static String writerEncoding = "UTF-8";

    private PrintWriter out;

    public DOMWriter(PrintWriter out) {
        this.out = out;
    }

    public static String getWriterEncoding() {
        return writerEncoding;
    }

    public static void setWriterEncoding(String encoding) {
        writerEncoding = encoding;
    }

    /**
     * Throws IllegalStateException when the document cannot be written
     */
    public void print(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // This sets the encoding named in the XML declaration; the characters still go to the
            // PrintWriter as text, so the bytes written depend on that writer's own charset.
            transformer.setOutputProperty(OutputKeys.ENCODING, writerEncoding);
            transformer.transform(new DOMSource(document), new StreamResult(out));
            out.flush();
        } catch (TransformerException e) {
            throw new IllegalStateException("Unable to write the XML document. " + e.getMessage(), e);
        }
    }
}
