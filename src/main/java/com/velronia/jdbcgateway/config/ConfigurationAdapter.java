/*
 * Holds one DOM document for an XML configuration file and gives subclasses the means to read
 * values out of it, append elements to it and write it back to disk. Parsing through readConfig or
 * readConfigFile, or an assignment by a subclass, must set document before the add methods and the
 * root-based lookups are used, because those call it without a null check. Lookups by name run
 * through goDeepAndGetElementNode, a depth-limited depth-first search, and passwords pass through
 * TGlob encryption on write and decryption on read, matched by an encrypted="true" attribute.
 * Saving goes either through DOMWriter or through the Transformer API, with file backups renamed
 * aside and restored on failure. Parse failures are kept in lastError and lastException.
 */
package com.velronia.jdbcgateway.config;

import com.velronia.jdbcgateway.logging.LoggingFW;
import com.velronia.jdbcgateway.util.TGlob;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Registers itself as the ErrorListener of each Transformer made by savePretty, so transformer
 * problems reach LoggingFW.
 */
public class ConfigurationAdapter implements ErrorListener
{
	public static void main(String[] arg) {
	}
	
	/**
	 * Works by reflection over the public methods of candidate. First, each method whose name
	 * begins with setAge is invoked with the single String argument "40". Then each method
	 * beginning with get is invoked with no arguments, and its result is printed to standard
	 * output as the name without its three-letter prefix, then " = ", then the value; getName
	 * prints "Name = ...", and the inherited getClass prints "Class = class ...". Each failing
	 * call, such as one needing arguments or of the wrong parameter type, is caught on its own and
	 * printed as "Error: " plus the message, and the loop goes on.
	 */
	protected static void objectToXml(Document parent, Object candidate) {
		Method[] methods = candidate.getClass().getMethods();
		for (int i = 0; i < methods.length; i ++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith("setAge")){
				try {
					Object[] params = {"40"};
					String name = methodName.substring(3);
					methods[i].invoke(candidate, params);
					System.out.println("New value set for " + name);
				} catch (Exception e) {
					System.out.println("Error: " + e.getMessage());
				}
			}
		}
			
		for (int i = 0; i < methods.length; i ++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith("get")){
				try {
					Object[] params = null;
					String name = methodName.substring(3);
					String value = methods[i].invoke(candidate, params).toString();
					System.out.println(name + " = " + value);
				} catch (Exception e) {
					System.out.println("Error: " + e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Element names shared by addParameters and getParameters: a parameters element holding
	 * parameter children, each carrying its key in the name attribute.
	 */
	private static final String PARAMETERS_NODE  = "parameters";
	/**
	 * System property key; when it is set, saveDocument hands its value to DOMWriter as the output
	 * encoding before the file is opened.
	 */
	public static final String GLOBAL_XML_ENCODING = "velronia.xml.encoding";
	private static final String PARAMETER_NODE   = "parameter";

	private static final String PARAM_NAME_ATTR  = "name";

	
	/**
	 * While false, readConfig turns on the parser feature that rejects any DOCTYPE, unless the
	 * prevent.external.dtd system property reads something other than true.
	 */
	protected boolean allowExternalDtd = false;
	/**
	 * Shared tree that every builder, lookup and save method works on; it is replaced only by a
	 * successful parse or by a subclass.
	 */
	protected Document document;
	/**
	 * Instances come from subclasses or this package and start with document still null.
	 */
	protected ConfigurationAdapter() {
	}

	/**
	 * Add a CDATA section like this
	 * <elementName><CDATA>value</CDATA></elementName>
	 */
	public Element addCDATAElementWithValue(Element parent, String elementName, String value) {
		// Null becomes an empty string so that createCDATASection always receives text; tabs 0
		// means no padding node is added.
		if (value == null) value = "";
		return addCDATAElementWithValue(parent, elementName, value, 0);
	}

	/**
	 * When tabs is positive, a text node of a line separator followed by that many tab characters
	 * goes into parent just before the child; with tabs 2 the padding is the separator plus two
	 * tabs, so the child starts on its own indented line.
	 */
	protected Element addCDATAElementWithValue(Element parent, String elementName, String value, int tabs) {
		Element child = document.createElement(elementName);
		child.appendChild(document.createCDATASection(value));
		if (tabs > 0) parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
		return child;
	}



	/**
	 * Add a text node like this
	 * <elementName>value</elementName>
	 */
	public Element addElementWithValue(Element parent, String elementName, String value) {
		// Null is stored as an empty text node, not left out.
		if (value == null) value = "";
		return addElementWithValue(parent, elementName, value, 0);
	}

	protected Element addElementWithValue(Element parent, String elementName, String value, int tabs) {
		Element child = document.createElement(elementName);
		child.appendChild(document.createTextNode(value));
		if (tabs > 0) parent.appendChild(extraPadding(tabs));
		parent.appendChild(child);
		return child;
	}

	/**
	 * Adds one parameter child per list entry, in list order, and attaches the filled parameters
	 * element to parent only at the end. Encrypted entries go through addPasswordElement. Other
	 * values with a newline after their first character become CDATA: "a\nb" has indexOf 1 and is
	 * stored as CDATA, while "\nb" has indexOf 0 and is stored as plain text.
	 */
	protected Element addParameters(Element parent, List<ConfigParameter> params) {
		Element aNode = document.createElement(PARAMETERS_NODE);
		for (ConfigParameter oneParam: params) {
			
			Element child;

			if (oneParam.isEncrypted())
				child = addPasswordElement(aNode, PARAMETER_NODE, oneParam.getValue());
			else if (oneParam.getValue().indexOf('\n') > 0)
				child = addCDATAElementWithValue(aNode, PARAMETER_NODE, oneParam.getValue());
			else
				child = addElementWithValue(aNode, PARAMETER_NODE, oneParam.getValue());

			// Each add call has already appended child to aNode, so appending it again only moves
			// the same node to the end, where it already is; it still appears once.
			child.setAttribute(PARAM_NAME_ATTR, oneParam.getName());
			aNode.appendChild(child);
		}
		parent.appendChild(aNode);
		return aNode;
	}

	/**
	 * Encrypt the password and then add a node like this
	 * <serverPassword>encrypted_pwd_here</serverPassword>
	 */
	public Element addPasswordElement(Element parent, String elementName, String value) {
		if (value == null) value = "";
		// Uses the same 16 that getEmbeddedPassword passes to decryptPassword; the two must stay
		// equal for stored values to read back.
		value = TGlob.encryptPassword(value, 16);
		Element answer;
		// Encrypted text holding a newline after its first character is wrapped in CDATA.
		if (value.indexOf('\n') > 0)
			answer = addCDATAElementWithValue(parent, elementName, value);
		else
			answer = addElementWithValue(parent, elementName, value);
		// This marker is what getEmbeddedPassword and getParameters check before they decrypt.
		answer.setAttribute("encrypted", "true");
		return answer;
	}

	/**
	 * Moves the file to the same absolute path with _TempBackup appended, deleting any older
	 * backup first, so that restoreLastBackup can bring it back after a failed write. It returns
	 * the backup File even when no original existed and nothing was renamed.
	 */
	protected File backupOriginal(String originalFileName) {
		File tempFile        = new File(originalFileName);
		File backupFile      = new File(tempFile.getAbsolutePath() + "_TempBackup");
		if (backupFile.exists()) {
			backupFile.delete();
		}
		if (!tempFile.renameTo(backupFile)) {
			// A failed rename is an error only if the original is still there; a missing original
			// means there is simply nothing to back up.
			if (new File(originalFileName).exists()) {
				LoggingFW.log(LoggingFW.ERROR, this,
						"Could not backup the original UserConfig file " + tempFile.getAbsolutePath() + ".");
				return null;
			}
		}
		return backupFile;
	}

	/**
	 * Builds an empty Document without storing it in document, so the caller must assign it;
	 * returns null if the factory cannot create a builder.
	 */
	protected Document createNewDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		} catch (ParserConfigurationException pce) {
		}
		return null;
	}

	/**
	 * Each listener callback logs the message with its location and returns normally instead of
	 * rethrowing.
	 */
	public void error(TransformerException exception) throws TransformerException {
		LoggingFW.log(LoggingFW.ERROR, this, "ERROR - " + exception.getMessageAndLocation());
	}

	/**
	 * Returns null when there is no document; the add methods call it only with tabs above 0. The
	 * 512 is just the buffer's starting capacity.
	 */
	protected Node extraPadding(int tabCount){
		if (document==null) return null;
		StringBuffer textNode =  new StringBuffer(512);
		textNode.append(TGlob.LINE_SEP);
		for (int i=0; i<tabCount; i++) textNode.append("\t");
		return document.createTextNode(textNode.toString());
	}

	public void fatalError(TransformerException exception) throws TransformerException {
		LoggingFW.log(LoggingFW.ERROR, this, "FATAL ERROR - " + exception.getMessageAndLocation());
	}

	/**
	 * Appends the attribute to the caller's buffer rather than replacing its content. The return
	 * value tells a missing attribute apart from one set to an empty string. candidateNode must be
	 * an Element, since it is cast without a check.
	 */
	public boolean getAttributeValue(Node candidateNode, String attrName, StringBuffer value){
		if (candidateNode == null) return false;
		Element oneParameter = (Element) candidateNode;
		if (oneParameter.hasAttribute(attrName)) {
			value.append(oneParameter.getAttribute(attrName));
			return true;
		}
		return false;
	}
	
	/**
	 * Null when the attribute is absent, otherwise its value, which may be empty.
	 */
	public String getAttributeValue(Node candidate, String attrName){
		StringBuffer buffer = new StringBuffer();
		if (getAttributeValue(candidate, attrName, buffer))
			return buffer.toString();
		return null;
	}

	/**
	 * Serializes, through savePretty, the first element named nodeName found within 10 levels
	 * below startingNode. Returns an empty string when the start node or the element is missing,
	 * and null when the transformer fails.
	 */
	public String getDeeperXml(Node startingNode, String nodeName, boolean omitXmlDeclaration) {
		if (startingNode==null) return "";
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node==null) return "";
		return savePretty(node, omitXmlDeclaration);
	}

	public String getDeeperXml(String nodeName, boolean omitXmlDeclaration) {
		if (document==null) return "";
		return getDeeperXml(document, nodeName, omitXmlDeclaration);
	}

	/**
	 * Returns the document itself
	 */
	public Document getDocument(){
		return document;
	}
	
	/**
	 * Searches 20 levels below the root element for the first element named parentNodeName.
	 * Returns only its element children, in document order, so whitespace text and comments
	 * between them are dropped; the list is empty when no match is found.
	 */
	public List<Node> getChildrenNode(String parentNodeName) {
		List<Node> children = new ArrayList<Node>(); 
		Node candidateNode = goDeepAndGetElementNode(parentNodeName, 20);
		if (candidateNode != null) {
	        NodeList filterNodes = candidateNode.getChildNodes();
			for(int i=0; i< filterNodes.getLength();i++) {
		        candidateNode = filterNodes.item(i);
		        if (candidateNode.getNodeType()==Node.ELEMENT_NODE)
			        children.add(candidateNode);
			}
		}
		return children;
	}

	/**
	 * Unlike the name-based overloads, skips text or CDATA children that are empty or whitespace
	 * only, and returns the first one with visible content, untrimmed. For <p>, a newline and
	 * spaces, then <![CDATA[x]]>, it returns x, where the other overloads return the newline and
	 * spaces.
	 */
	protected String getEmbeddedNodeValue(Node node) {
        NodeList children = node.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if ((child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE) && (child.getNodeValue()!=null) && (child.getNodeValue().trim().length()!=0)) {
            	return child.getNodeValue();
            }
        }
        return "";
	}

	/**
	 * Returns the first text or CDATA child of the element found within 10 levels, even if it is
	 * only whitespace. Returns an empty string when the element, or any such child, is missing.
	 */
	public String getEmbeddedNodeValue(Node startingNode, String nodeName) {
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node==null) return "";
        NodeList children = node.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE)
            	return child.getNodeValue();
        }
        return "";
	}

	/**
	 * Blank or whitespace-only results fall back to defaultValue.
	 */
	protected String getEmbeddedNodeValue(Node startingNode, String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(startingNode, nodeName);
		if (answer == null || answer.trim().length() == 0) return defaultValue;
		return answer;
	}
	
	/**
	 * Same as the node overload, but the search starts at the document's root element.
	 */
	protected String getEmbeddedNodeValue(String nodeName) {
		Node node = goDeepAndGetElementNode(nodeName, 10);
		if (node==null) return "";
        NodeList children = node.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE) {
            	return child.getNodeValue();
            }
        }
        return "";
	}

	protected String getEmbeddedNodeValue(String nodeName, String defaultValue) {
		String answer = getEmbeddedNodeValue(nodeName);
		if (answer == null || answer.trim().length() == 0) return defaultValue;
		return answer;
	}
	
	/**
	 * A missing element gives an empty string, which parseInt rejects, so defaultVal comes back.
	 * Surrounding whitespace is not trimmed, so " 5" also yields the default.
	 */
	protected int getEmbeddedNodeValueInt(Node startingNode, String nodeName, int defaultVal) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(startingNode, nodeName));
		} catch (NumberFormatException ex) {
			return defaultVal;
		}
	}

	protected int getEmbeddedNodeValueInt(String nodeName, int defaultVal) {
		try {
			return Integer.parseInt(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			return defaultVal;
		}
	}
	
	/**
	 * defaultVal is an int, widened to long on return.
	 */
	protected long getEmbeddedNodeValueLong(Node startingNode, String nodeName, int defaultVal) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(startingNode, nodeName));
		} catch (NumberFormatException ex) {
			return defaultVal;
		}
	}
	
	protected long getEmbeddedNodeValueLong(String nodeName, int defaultVal) {
		try {
			return Long.parseLong(getEmbeddedNodeValue(nodeName));
		} catch (NumberFormatException ex) {
			return defaultVal;
		}
	}
	
	/**
	 * Decrypts the first non-blank text or CDATA child with the same 16 that addPasswordElement
	 * uses. Nothing here catches exceptions from decryption, so they reach the caller, such as
	 * getParameters.
	 */
	protected String getEmbeddedPassword(Node startingNode) {
		String password = getEmbeddedNodeValue(startingNode);
		if (password==null) return "";
		return TGlob.decryptPassword(password, 16);
	}
	
	/** Returns the embedded password if found, decrypted when the node is marked
	 * 'encrypted="true"'. Returns empty string if the node is missing or
	 * cannot be decrypted.
	 */
	public String getEmbeddedPassword(Node startingNode, String nodeName) {
		// The element is found twice with the same start and depth: here to read its encrypted
		// attribute, and inside getEmbeddedNodeValue to read its first text child. Both searches
		// reach the same node.
		Node pwdNode = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (pwdNode==null) return "";
		String password = getEmbeddedNodeValue(startingNode, nodeName);
		// getAttribute gives an empty string for a missing attribute, so only a case-insensitive
		// true leads to decryption; any other value returns the stored text unchanged.
		String encrypted = ((Element) pwdNode).getAttribute("encrypted");
		if ((encrypted != null && encrypted.equalsIgnoreCase("true"))) {
			try {
				return TGlob.decryptPassword(password, 16);
			} catch (Throwable t) {
				LoggingFW.log(LoggingFW.WARN, this, "Unable to decrypt " + nodeName + " from XML file.");
				return "";
			}
		}
		return password;
	}
	
	/**
	 * Set by a failed readConfig; a later successful parse does not clear it.
	 */
	public String getLastError() {
		return lastError;
	}
	
	public Throwable getLastException() {
		return lastException;
	}
	
	protected List<ConfigParameter> getParameters(Node startingNode) {
		Node params = goDeepAndGetElementNode(startingNode, PARAMETERS_NODE, 2);
		List<ConfigParameter> paramList = new ArrayList<ConfigParameter>();
		if (params == null) return paramList;
        NodeList children = params.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				String name = ((Element) candidate).getAttribute("name");
				boolean encrypted = ((Element) candidate).getAttribute("encrypted").equals("true");
				boolean needEncryption = ((Element) candidate).getAttribute("needEncryption").equals("true");
				String value;
				if (encrypted) {
					value = getEmbeddedPassword(candidate);
				} else {
					value = getEmbeddedNodeValue(candidate);
				}
				if (needEncryption) encrypted = true;
				paramList.add(new ConfigParameter(name, value, encrypted));
			}
		}
		return paramList;
	}

	/**
	 * Return the first child node of the document
	 */
	public Node getTopMostNode() {
		// The first child of a document can be a comment, processing instruction or doctype rather
		// than the root element; this throws if document is null.
		return document.getFirstChild();
	}



	/**
	 * Go deep into a node list and find out an element (as opposed to text
	 * or another non-element type) node. The search is carried out recursively
	 * for the specified depth.
	 */
	protected Node goDeepAndGetElementNode(Node startingNode, String nodeName, int depth) {
		// startingNode itself is never compared. depth counts levels of children: 1 tests only
		// direct children, and 0 or less returns null at once.
		if (startingNode == null) return null;
		if (depth <= 0) return null;
        NodeList children = startingNode.getChildNodes();
		for (int i=0; i<children.getLength(); i++) {
			Node candidate = children.item(i);
			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				if (candidate.getNodeName().equals(nodeName))
					return candidate;
				else {
					// The search is depth-first: a non-matching element's whole subtree is
					// searched before its next sibling. A deep match under an earlier sibling
					// therefore wins over a shallower match under a later one.
					candidate = goDeepAndGetElementNode(candidate, nodeName, depth-1);
					if (candidate != null) return candidate;
				} 
			}
		}
		return null;
	}

	/**
	 * Go deep into the document and find out an element (as opposed to text
	 * or another non-element type) node. The search is carried out recursively
	 * for the specified depth.
	 */
	protected Node goDeepAndGetElementNode(String nodeName, int depth) {
		// Because the root element itself is not compared, asking for the root's own name finds
		// only a descendant with that name.
		return goDeepAndGetElementNode(document.getDocumentElement(), nodeName, depth);
	}
	


	/**
	 * Returns true if the specified node found
	 */
	protected boolean isNodeFound(String nodeName) {
		if (document==null) return false;
		return isNodeFound(document.getDocumentElement(), nodeName);
	}

	/**
	 * Returns true if the specified node found
	 */
	protected boolean isNodeFound(Node startingNode, String nodeName) {
		// True only when the element exists within 10 levels and has a text or CDATA child, even
		// one of whitespace; an empty element such as <x/> gives false.
		Node node = goDeepAndGetElementNode(startingNode, nodeName, 10);
		if (node==null) return false;
        NodeList children = node.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE)
            	return true;
        }
        return false;
	}
	
	/**
	 * Prints an XML document
	 */
	public String printDocument() {
		// Serializes into memory through DOMWriter; exceptions from print are not caught here,
		// unlike in saveDocumentToString.
		StringWriter	sWriter = new StringWriter();
		PrintWriter		printWriter = new PrintWriter(sWriter);
		DOMWriter		domWriter = new DOMWriter(printWriter);
		domWriter.print(document);
		printWriter.close();
		return sWriter.toString();
	}

	protected String lastError;
	protected Throwable lastException;

	protected boolean readConfig(InputStream input) {
		
		DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
		
		try {
			// An unset property counts as true. When the feature is on, any input with a DOCTYPE
			// fails to parse and ends in the catch blocks below.
			boolean preventExternalDtd = System.getProperty("prevent.external.dtd", "true").equalsIgnoreCase("true");
			if (allowExternalDtd==false && preventExternalDtd==true) {
				String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
				factory.setFeature(FEATURE, true);
			}
			DocumentBuilder			builder = factory.newDocumentBuilder();
			// document is replaced only after parse returns; on failure the previous tree stays in
			// place.
			document = builder.parse(input);
			return true;
		} catch (SAXParseException ex) {
			String message = ex.getMessage();
			String extra = "";
			// A message that mentions a doctype gets an extra hint placed before it in the log.
			if (message!=null && message.toLowerCase().contains("doctype")) {
				extra="Consider setting prevent.external.dtd to true if necessary.";
			}
			LoggingFW.log(LoggingFW.ERROR, this, 
					"Error reading XML input. " + extra + message, ex);
			lastError = ex.getMessage();
			lastException = ex;
		} catch (Throwable ex) {
			LoggingFW.log(LoggingFW.ERROR, this, 
					"Error reading XML input. " + ex.getMessage(), ex);
			lastError = ex.getMessage();
			lastException = ex;
		}
		return false;
	}
	
	/**
	 * Calls readConfig, read data from a source
	 */
	protected boolean readConfigFile(File configFile) {
		if (configFile == null) {
			LoggingFW.log(LoggingFW.WARN, this, "Config file name is null. Cannot continue reading.");
			return false;
		}
		try {
			// The stream is closed here once parsing ends, whatever the result; a close failure is
			// only logged and does not change the answer.
			InputStream fInput = new BufferedInputStream(new FileInputStream(configFile));
			boolean answer = readConfig(fInput);
			try {fInput.close();} catch (IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
			return answer;
		} catch (java.io.FileNotFoundException ex) {
			LoggingFW.log(LoggingFW.WARN, this,
					"Config file " + configFile.getPath() + " not found. Cannot continue reading.");
			return false;
		}
	}

	/**
	 * Calls readConfig, read data from a source
	 */
	protected boolean readConfigFile(String fileName) {
		if (fileName == null) {
			LoggingFW.log(LoggingFW.WARN, this, "Config file name is null. Cannot continue reading.");
			return false;
		}
		File configFile = new File(fileName);
		return readConfigFile(configFile);
	}

	/**
	 * Reverses backupOriginal: if name_TempBackup exists, the current file is deleted and the
	 * backup is renamed in its place. Nothing happens without a backup. If the current file exists
	 * but cannot be deleted, it stops and leaves the backup for a later attempt.
	 */
	protected void restoreLastBackup(String userConfigFileName) {
		File backupFile = new File(userConfigFileName + "_TempBackup");
		File pFile      = new File(userConfigFileName);
		if (backupFile.exists()) {
			LoggingFW.log(LoggingFW.DEBUG, this, "Backup file exists for User Config " + userConfigFileName);
			if (pFile.exists() && pFile.delete()==false) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash");
				return;
			}
			if (backupFile.renameTo(pFile)) {
				LoggingFW.log(LoggingFW.INFO, this, "Successfully recovered from a previous UserConfig crash");
			} else {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash");
			}
		}
	}

	/**
	 * Keeps its own backup: an existing file is first renamed to the name plus _B and a number
	 * from TGlob.getARandomInt(1000, 10000), and the document is then written under the original
	 * name. The finally block restores that backup over the new file when errorOccurred is set,
	 * and deletes it otherwise.
	 */
	public boolean saveDocument(String xmlFileName){

		File lastGoodFile = new File(xmlFileName);
		File backupFile = new File(xmlFileName + "_B" + TGlob.getARandomInt(1000, 10000));
		if (lastGoodFile.exists()) lastGoodFile.renameTo(backupFile);

		boolean errorOccurred = false;
		try {
			File savedFile = new File(xmlFileName);
			// A set encoding property goes to DOMWriter's static setter before the PrintWriter
			// opens the file with DOMWriter.getWriterEncoding().
			if (System.getProperty(GLOBAL_XML_ENCODING)!=null) {
				String customEncoding = System.getProperty(GLOBAL_XML_ENCODING);
				DOMWriter.setWriterEncoding(customEncoding);
			} 
			PrintWriter	printWriter = new PrintWriter(savedFile, DOMWriter.getWriterEncoding());
			try {
				DOMWriter domWriter = new DOMWriter(printWriter);
				domWriter.print(document);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				errorOccurred = true;
			}
			printWriter.close();
			// Permissions are applied to the finished file after it is closed.
			setFilePermissions(savedFile);
		} catch (FileNotFoundException fnfe) {
			LoggingFW.log(LoggingFW.ERROR, this, fnfe.getMessage(), fnfe);
			errorOccurred = true;
			return false;
		} catch (IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
			errorOccurred = true;
			return false;
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			errorOccurred = true;
			return false;
		} finally {
			if (errorOccurred) {
				lastGoodFile.delete();
				backupFile.renameTo(lastGoodFile);
			} else
				backupFile.delete();
		}
		return true;
	}

	/**
	 * Saves the document in memory and returns a string
	 */
	public String saveDocumentToString() {

		// Errors from print are logged, and whatever text was written so far is still returned; an
		// empty string comes back only from the outer catch blocks.
		try {
			StringWriter	fStream = new StringWriter();
			PrintWriter		printWriter = new PrintWriter(fStream);
			try {
				DOMWriter domWriter = new DOMWriter(printWriter);
				domWriter.print(document);
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
			printWriter.close();
			fStream.close();
			return fStream.toString();
		} catch (IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Moves the current file aside with backupOriginal, writes the indented form through
	 * savePretty(File), and deletes the backup only on success. After a failure the _TempBackup
	 * file remains for restoreLastBackup.
	 */
	public boolean saveDocumentWithBackupPretty(String xmlFileName){
		File backupFile = backupOriginal(xmlFileName);
		if (savePretty(new File(xmlFileName))) {
			backupFile.delete();
			LoggingFW.log(LoggingFW.DEBUG, this, "Successfully deleted the backup of "
					+ xmlFileName);
			return true;
		} else {
			LoggingFW.log(LoggingFW.DEBUG, this, "Could not save a UserConfig.");
		}
		return false;
	}
	
	/**
	 * Since backupOriginal has already moved the file away, saveDocument finds no existing file
	 * and skips its own _B backup; after a failure, _TempBackup is the copy that remains.
	 */
	public boolean saveDocumentWithBackup(String xmlFileName){
		File backupFile = backupOriginal(xmlFileName);
		if (saveDocument(xmlFileName)) {
			backupFile.delete();
			LoggingFW.log(LoggingFW.DEBUG, this, "Successfully deleted the backup of "
					+ xmlFileName);
			return true;
		} else {
			LoggingFW.log(LoggingFW.DEBUG, this, "Could not save a UserConfig.");
		}
		return false;
	}

	/**
	 * Saves the document to a file with the Transformer API, indented.
	 */
	public boolean savePretty(File theFile){
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The indent-amount output property asks for four spaces per level. If the transformer
			// refuses the property, the warning is logged and its default indentation is used.
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setErrorListener(this);
 			try {
 				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
 			} catch (IllegalArgumentException ex) {
				LoggingFW.log(LoggingFW.WARN, this,
						"Unable to set indent-amount for saving XML. " + ex.getMessage());
 			}
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(theFile);
			transformer.transform(source, result);
			return true;
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to transform configuration XML. " + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to transform XML. " + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the given node as indented XML text, using the Transformer API.
	 */
	public String savePretty(Node oneNode){
		return savePretty(oneNode, false);
	}
	
	/**
	 * Uses the same output settings as the File overload, and can also leave out the XML
	 * declaration. The bytes are decoded as UTF-8, which is the transformer's default encoding for
	 * XML output, since no encoding is set. Returns null on a transformer failure.
	 */
	public String savePretty(Node oneNode, boolean omitXmlDeclaration){
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			if (omitXmlDeclaration) transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setErrorListener(this);
 			try {
 				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
 			} catch (IllegalArgumentException ex) {
				LoggingFW.log(LoggingFW.WARN, this,
						"Unable to set indent-amount for saving XML. " + ex.getMessage());
 			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DOMSource			source = new DOMSource(oneNode);
			StreamResult		result = new StreamResult(output);
			transformer.transform(source, result);
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		} catch (TransformerConfigurationException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to transform configuration XML. " + e.getMessage());
		} catch (TransformerException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to transform XML. " + e.getMessage());
		}
		return null;
	}

	/**
	 * Whether or not the XML Parser should support loading external DOCTYPE dtd or not.
	 * Defaults to false at first. If enabled, the DocumentBuilderFactory is not restricted
	 * through the DISALLOW_DOCTYPE feature
	 */
	public void setAllowExternalDtd(boolean value) {
		allowExternalDtd = value;
	}

	/**
	 * Only Element nodes take attributes; any other node is left unchanged and false comes back.
	 */
	protected boolean setAttributeValue(Node candidateNode, String attrName, String value){
		if (candidateNode instanceof Element) {
			((Element) candidateNode).setAttribute(attrName, value);
			return true;
		}
		return false;
	}

	/**
	 * Each pair first clears the permission for all users and then grants it to the owner alone,
	 * so only the owner can read or write the file; execute bits are not touched.
	 */
	protected void setFilePermissions(File savedFile) {
		savedFile.setReadable(false, false);
		savedFile.setReadable(true, true);
		savedFile.setWritable(false, false);
		savedFile.setWritable(true, true);
	}
	
	public void warning(TransformerException exception) throws TransformerException {
		LoggingFW.log(LoggingFW.ERROR, this, "WARNING - " + exception.getMessageAndLocation());	
	}
}
