package com.velronia.jdbcgateway.config;

import com.velronia.jdbcgateway.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An XML writer designed to create a configuration file for the XML reader
 * object. The writer is designed to perform the simplest of functions. 
 * <br/> For example 
 * <br><code>SimpleXMLWriter aWriter = new SimpleXMLWriter("ourRoot");</code>
 * <br><code>aWriter.addTextNode("TITLE", "Draft");</code>
 * <br><code>....</code>
 * <br><code>String xml = aWriter.getXmlString();</code>
 */
public class SimpleXMLWriter extends ConfigurationAdapter {

    /** 
     * The root node of this writer. All elements are added to this root. 
     */ 
    private Element theRootNode; 

    /**
     * The constructor requires the name of the highest element in the document. 
     * An instance of the document is created using {@link #createNewDocument()}
     *  
     * @param rootNodeText The name of the root element
     */
    public SimpleXMLWriter(String rootNodeText) {
        this.document = createNewDocument();
        this.theRootNode = this.document.createElement(rootNodeText);
        this.document.appendChild(theRootNode);
    }

    /**
     * Use this constructor if the XML is to be added to a parent node. 
     *  
     * @param document The XML document
     * @param parentNode The parent node
     * @param rootNodeText The root/top node of this XML document
     */
    public SimpleXMLWriter(Document document, Node parentNode,
            String rootNodeText) {
        this.document = document;
        this.theRootNode = this.document.createElement(rootNodeText);
        parentNode.appendChild(theRootNode);
    }

    /**
     * Appends the given node as a child of the root node of this writer. 
     * 
     * @param parentNode The node to append
     */
    public void appendTo(Node parentNode) {
        this.theRootNode.appendChild(parentNode);
    }
    
    /**
     * Write a boolean value to the document. 
     * 
     * @param nodeName Name of the node
     * @param value A boolean value
     */
    public Node addBooleanNode(String nodeName, boolean value) {
        return(addTextNode(nodeName, value + ""));
    }
    
    /**
     * Write a string to the document as a CDATA section.
     * 
     * @param nodeName Name of the node
     * @param value A string value
     */
    public Node addCDataNode(String nodeName, String value) {
        if (value == null)
            value = "";
        Node aNode = this.document.createElement(nodeName);
        aNode.appendChild(this.document.createCDATASection(value));
        this.theRootNode.appendChild(aNode);
        return(aNode);
    }
    
    /**
     * Write a string to the document. The string is treated as a password and
     * is encrypted. 
     * 
     * @param nodeName Name of the node
     * @param value A password that shall be encrypted
     */
    public Node addEncryptedTextNode(String nodeName, String value) {
        if (value == null)
            value = "";
        return(addPasswordElement(theRootNode, nodeName, value));
    }
    
    /**
     * Write an integer to the document. 
     * 
     * @param nodeName Name of the node
     * @param value A numeric value
     */
    public Node addIntNode(String nodeName, long value) {
        return(addTextNode(nodeName, value + ""));
    }
    
    /**
     * This method writes the string list to the XML document as text nodes. 
     * 
     * @param parentNodeName The parent node name
     * @param nodeName The node name 
     * @param sList The list of strings
     */
    public void addStringListNode(String parentNodeName, String nodeName, List<String> sList) {
        addStringListNode(parentNodeName, nodeName, sList, false);
    }
    
    /**
     * This method writes the string list to the XML document. 
     * 
     * @param parentNodeName The parent node name
     * @param nodeName The node name 
     * @param sList The list of strings
     * @param useCdata Use CDATA if true, otherwise a text data is used. 
     */
    public void addStringListNode(String parentNodeName, String nodeName, 
            List<String> sList, boolean useCdata) {
        Element papa = this.document.createElement(parentNodeName);
        
        for(String oneValue: sList){
            Node child = this.document.createElement(nodeName);

            if (useCdata) {
                child.appendChild(this.document.createCDATASection(oneValue));
            } else {
                child.appendChild(this.document.createTextNode(oneValue));
            }
            
            papa.appendChild(child);
        }     
        this.theRootNode.appendChild(papa);
    }
    
    /**
     * Create a new node that contains a list of hashtable entries. Each entry
     * becomes a child node whose "id" attribute holds the key.
     *  
     * @param parentNodeName The name of the parent node
     * @param nodeName Name of the child node
     * @param aMap The map
     */
    public void addHashtableNode(String parentNodeName, String nodeName, Map<String, String> aMap) {
        Element papa = this.document.createElement(parentNodeName);
        Iterator<String> keys = aMap.keySet().iterator();
        while(keys.hasNext()){
            String oneKey = keys.next(); 
            String oneVal = aMap.get(oneKey);
            Element child = this.document.createElement(nodeName);
            
            Text valNode = this.document.createTextNode(oneVal);
            child.setAttribute("id", oneKey);
            child.appendChild(valNode);
            papa.appendChild(child);
        }     
        this.theRootNode.appendChild(papa);
    }

    /**
     * Write a string to the document. 
     * 
     * @param nodeName Name of the node
     * @param value A string value
     */
    public Node addTextNode(String nodeName, String value) {
        if (value == null)
            value = "";
        Node aNode = this.document.createElement(nodeName);
        aNode.appendChild(this.document.createTextNode(value));
        this.theRootNode.appendChild(aNode);
        return(aNode);
    }
    
    /**
     * Returns the XML string contained by the writer
     * 
     * @return The XML string
     * @throws IOException
     */
    public String getXmlString() throws IOException{
        File aTempFile = File.createTempFile("justATemp", null);
        savePretty(aTempFile);
        String answer = TGlob.getFileContents(aTempFile);
        aTempFile.delete();
        
        return(answer);    
    }
}// End of SimpleXMLWriter class
