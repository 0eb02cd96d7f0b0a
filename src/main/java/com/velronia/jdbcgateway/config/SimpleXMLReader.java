package com.velronia.jdbcgateway.config;

import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple XML reader designed to read the configuration file for the 
 * service.
 */
public class SimpleXMLReader extends ConfigurationAdapter {

    /**
     * XML prolog
     */
    public final static String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Create the reader object that points to the snippet. The snippet is
     * wrapped in a dummy root node.
     * 
     * @param snippet The XML snippet. This does not contain the XML prolog
     * @return An instance of the XML reader object
     */
    public static SimpleXMLReader createSnippetReader(String snippet) {
        return new SimpleXMLReader(PROLOG + "\r\n<synDummyNode>" + snippet + "</synDummyNode>");
    }

    /**
     * This is a convenient constructor to call when XML data is to be 
     * loaded from a string instead of a file. 
     * <span color="red">
     * <strong>NOTE: </strong>Prefer 
     * {@link #SimpleXMLReader(String, String)} over this method</span> in case 
     * the XML data may include non-ASCII characters.
     * 
     * @param xmlData The XML data as a string
     */
    public SimpleXMLReader(String xmlData) {
        this(xmlData, false);
    }

    /**
     * This is a convenient constructor to call when XML data is to be 
     * loaded from a string instead of a file. 
     * <span color="red">
     * <strong>NOTE: </strong>Prefer 
     * {@link #SimpleXMLReader(String, String)} over this method</span> in case 
     * the XML data may include non-ASCII characters.
     * 
     * @param xmlData The XML data as a string
     * @param checkProlog Used to indicate if the XML data should start with
     * the prolog, <code>&lt;?xml&gt;</code>.
     */
    public SimpleXMLReader(String xmlData, boolean checkProlog) {
        if (xmlData == null || xmlData.trim().length() == 0) {
            return;
        }
        xmlData = xmlData.trim();
        if (checkProlog && !xmlData.startsWith("<?xml")) {
            LoggingFW.log(LoggingFW.ERROR, this, "XML prolog not found");
            return;
        }
        InputStream is = TGlob.strToInputStream(xmlData);
        if (!readConfig(is)) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to read the following XML data. \r\n\r\n" + xmlData);
        }
    }

    /**
     * This constructor allows the caller to load XML data from an input stream.
     * Although the reader was designed to read from a file, this may be useful
     * in cases where the file is stored inside a JAR. 
     * 
     * @param xmlStream Input stream pointing to a file that contains the XML 
     * data
     */
    public SimpleXMLReader(InputStream xmlStream) {
        readConfig(xmlStream);
    }

    /**
     * The constructor requires the configuration file. 
     * <br>
     * For example, 
     * <br>
     * <code>SimpleXMLReader myReader = new SimpleXMLReader(new File("configuration.xml"))</code>
     * 
     * @param xmlFileSpec The configuration file.
     */
    public SimpleXMLReader(File xmlFileSpec) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(xmlFileSpec);
            readConfig(is);
        }
        finally {
            if (is != null)
                is.close();
        }
    }
    
    /**
     * This is a preferred constructor over other constructors to load XML data
     * passed as a string. 
     * 
     * @param xmlData The XML data as a string  
     * @param charset The charset used for the data
     */
    public SimpleXMLReader(String xmlData, String charset) {
        if (xmlData == null)
            return;
        String trimmed = xmlData.trim();
        if (trimmed.isEmpty() || !xmlData.trim().startsWith("<?xml ")) {
            return;
        }
        InputStream is = TGlob.strToInputStream(xmlData, charset);
        if (!readConfig(is)) {
            LoggingFW.log(LoggingFW.ERROR, this, "Unable to read the following XML data. \r\n\r\n" + xmlData);
        }
    }

    /**
     * This is a convenient method to read the attribute of a node whose
     * name is known. 
     * 
     * @param nodeName The name of the node or attribute that contains the value
     * @param attrName Name of the attribute that contains the value
     * @return Text of the node/attribute, may be null
     */
    public String getAttributeValue(String nodeName, String attrName) {
        Node n = goDeepAndGetElementNode(nodeName, 10);
        StringBuffer rslt = new StringBuffer();
        boolean b = getAttributeValue(n, attrName, rslt);
        if (b) return rslt.toString();
        return null;
    }

    /**
     * This is a convenient method to read the password node.
     * 
     * @param currentNode The name of the node that contains the value
     * @return Text of the node/attribute, may be null
     */
    public String getEncryptedValue(String currentNode) {
        if (document == null)
            return null;

        return getEmbeddedPassword(document.getFirstChild(), currentNode);
    }

    /**
     * This is a convenient method to read a node whose name is known. 
     * 
     * @param nodeName The name of the node that contains the value
     * @return Text of the node/attribute, may be null
     */
    public String getValue(String nodeName) {
        if (document == null)
            return "";
        return getEmbeddedNodeValue(nodeName);
    }
    
    /**
     * Get the text associated with a node
     * @param aNode The node 
     * @return The node text
     */
    public String getValue(Node aNode){
        return getEmbeddedNodeValue(aNode);
    }

    /**
     * Reads the text of every child node of that name directly under the named parent node. 
     * 
     * @param parentNode The name of the parent node 
     * @param childNodeName The name of the child nodes
     * @return Texts stored by the child nodes
     */
    public List<String> getStringListNode(String parentNode, String childNodeName) {
        List<String> sList = new ArrayList<String>();
        Node papaNode = goDeepAndGetElementNode(parentNode, 100);
        if (papaNode == null)
            return sList;
        
        NodeList nl = papaNode.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++){
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equals(childNodeName))
                continue;
            String oneValue = n.getTextContent();
            sList.add(oneValue);
        }
        
        return sList;
    }
    
    /**
     * Get a hashtable associated within an XML node. 
     * <br>
     * For the node like the following, <br>
     * <code> &lt;SOME_ELEMENT&gt;<br>
     * &nbsp; &nbsp; &nbsp; &lt;PROPERTY <strong>id="1"</strong>&gt;Value 1&lt;/PROPERTY&gt;<br>
     * &nbsp; &nbsp; &nbsp;&lt;PROPERTY <strong>id="2"</strong>&gt;Value 2&lt;/PROPERTY&gt; <br>
     * &lt;/SOME_ELEMENT&gt;</code> 
     * <br>
     * <br>
     * this code emits a Hashtable that contains Value 1 and Value 2. 
     * 
     * @param parentNode The top node
     * @param childNodeName The name of the child nodes
     * @return The hashtable that contains the values
     */
    public Map<String, String> getHashtableNode(String parentNode, String childNodeName) {

        Map<String, String> ht = new Hashtable<String, String>();
        Node papaNode = goDeepAndGetElementNode(parentNode, 100);
        if (papaNode == null)
            return ht;

        NodeList nl = papaNode.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(childNodeName)) {
                Element e = (Element) n;
                String oneValue = n.getTextContent();
                String oneKey = e.getAttribute("id");
                ht.put(oneKey, oneValue);
            }
        }
        return ht;
    }

    /**
     * This method checks to see if the configuration file was successfully 
     * loaded.
     * 
     * @return Returns <b><i>true</i></b> if the reader was able to successfully
     * load the configuration file, <b><i>false</i></b> otherwise. 
     */
    public boolean isValid() {
        if (document != null)
            return true;
        return false;
    }

    /**
     * This method checks to see if a node by the specified name was in the 
     * configuration file.
     * 
     * @param currentNode The name of the node or attribute whose text is desired. 
     * @return Returns <b>true</b> if the node was found in the configuration
     * file, <b>false</b> otherwise. 
     */
    public boolean isValueFound(String currentNode) {
        if (isValid() == false)
            return false;
        return isNodeFound(currentNode);
    }
}// End of SimpleXMLReader class
