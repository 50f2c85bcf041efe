package com.raldeza.nonrep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility static methods for XML support. Inefficiencies: calling
 * DocumentBuilderFactory.newDocumentBuilder() for ever call of load. And it
 * appears that this is not thread-safe.
 */
public final class XmlUtils {

    public static final String DEFAULT_XML_ENCODING = "UTF-16";

    private static MessageDigest shaMsgDigest = null;

    private static DocumentBuilderFactory factory;
    private static TransformerFactory tf;
    private static final Properties outputProps = new Properties();

    static {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // external general and parameter entities are not resolved while parsing
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        HttpURLConnection.setFollowRedirects(true);
        tf = TransformerFactory.newInstance();
        outputProps.put(OutputKeys.INDENT, "yes");
        outputProps.put("{http://xml.apache.org/xslt}indent-amount", "2");
    }

    /**
     * Loads an InputStream containing an XML document into a DOM Document
     * 
     * @param src
     *            InputStream read in the encoding the document declares
     */
    public static Document load(InputStream src) {
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(src));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        return doc;
    }

    /**
     * Loads a Reader containing an XML document into a DOM Document
     * 
     * @param src
     *            Reader with unspecified encoding
     */
    public static Document load(Reader src) {
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(src));
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        return doc;
    }

    /**
     * Infrastructure method. Writes the document to the specified Writer in
     * UTF-16.
     * 
     * @param document
     *            Document to serialize.
     * @param writer
     *            Writer to which the document will be serialized.
     * @param writePretty
     *            if true, formatted output is produced; otherwise output is one
     *            line.
     */
    public static void serialize(Document document, Writer writer,
            boolean writePretty) {
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING,
                    DEFAULT_XML_ENCODING);
            if (writePretty) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(
                        "{http://xml.apache.org/xslt}indent-amount", "2");
            }
            transformer.transform(new DOMSource(document), new StreamResult(
                    writer));
        } catch (final Exception e) {
            throw new RuntimeException("Could not serialize XML document: "
                    + e.getMessage());
        }
    }

    /**
     * Infrastructure method. Writes the element to the specified Writer in
     * UTF-16.
     * 
     * @param element
     *            Element to serialize.
     * @param writer
     *            Writer to which the element will be serialized.
     * @param writePretty
     *            if true, formatted output is produced; otherwise output is one
     *            line.
     */
    public static void serialize(Element element, Writer writer,
            boolean writePretty) {
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING,
                    DEFAULT_XML_ENCODING);
            if (writePretty) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(
                        "{http://xml.apache.org/xslt}indent-amount", "2");
            }
            transformer.transform(new DOMSource(element), new StreamResult(
                    writer));
        } catch (final Exception e) {
            throw new RuntimeException("Could not serialize XML document: "
                    + e.getMessage());
        }
    }

    /**
     * Infrastructure method. Writes the document to the specified Writer in
     * UTF-16 without formatting.
     * 
     * @param document
     *            Document to serialize.
     * @param writer
     *            Writer to which the document will be serialized.
     */
    public static void serialize(Document document, Writer writer) {
        serialize(document, writer, false);
    }

    public static void serialize(Element element, Writer writer) {
        serialize(element, writer, false);
    }

    /**
     * Infrastructure method. Writes the document to a String using the
     * specified encoding in the XML declaration.
     * 
     * @param document
     *            Document to serialize.
     * @param encoding
     *            String with the encoding to be used
     */
    public static String getXmlString(Document document, String encoding) {
        final StringWriter sw = new StringWriter();
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (final Exception e) {
            throw new RuntimeException("Could not serialize XML document: "
                    + e.getMessage());
        }
        return sw.toString();
    }

    /**
     * Infrastructure method. Writes the document to a String using the UTF-16
     * encoding in the XML declaration.
     * 
     * @param document
     *            Document to serialize.
     */
    public static String getXmlString(Document document) {
        final StringWriter sw = new StringWriter();
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING,
                    DEFAULT_XML_ENCODING);
            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (final Exception e) {
            throw new RuntimeException("Could not serialize XML document: "
                    + e.getMessage());
        }
        return sw.toString();
    }

    /**
     * Infrastructure method. Writes the element to a String using the UTF-16
     * encoding in the XML declaration.
     * 
     * @param document
     *            Element to serialize.
     */
    public static String getXmlString(Element document) {
        final StringWriter sw = new StringWriter();
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING,
                    DEFAULT_XML_ENCODING);
            transformer.transform(new DOMSource(document), new StreamResult(sw));
        } catch (final Exception e) {
            throw new RuntimeException("Could not serialize XML document: "
                    + e.getMessage());
        }
        return sw.toString();
    }

    /**
     * Replaces every occurrence of target with replacement.
     */
    public static String replace(String input, String target, String replacement) {
        int next = input.indexOf(target);
        while (next > -1) {
            input = input.substring(0, next) + replacement
                    + input.substring(next + target.length());
            next = input.indexOf(target, next + replacement.length());
        }
        return input;
    }

    /**
     * Does XML encoding on the string to make it safe to use in an HTML
     * document, including new-line and carriage return characters.
     * 
     * @param input
     *            String to encode
     * @return Encoded version
     */
    public static String encode(String input) {
        return encode(input, true);
    }

    /**
     * Does XML encoding on the string to make it safe to use in an HTML
     * document
     * 
     * @param input
     *            String to encode
     * @param encodeCRLF
     *            If true, encodes new-line carriage return characters
     * @return Encoded version
     */
    public static String encode(String input, boolean encodeCRLF) {
        if (input == null) {
            return null;
        }

        boolean splCharsPresent = false;
        for (int i = 0; i < input.length() && !splCharsPresent; i++) {
            char c = input.charAt(i);
            switch (c) {
            case '"':
            case '&':
            case '\'':
            case '<':
            case '>':
            case '`':
                splCharsPresent = true;
            case '\r':
            case '\n':
                if (encodeCRLF) {
                    splCharsPresent = true;
                }
                break;
            }
        }
        if (!splCharsPresent) {
            return input;
        }

        StringBuffer sb = new StringBuffer(input.length() + 50);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
            case '"':
                sb.append("&quot;");
                break;

            case '&':
                sb.append("&amp;");
                break;

            case '\'':
                sb.append("&#39;");
                break;

            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            case '`':
                sb.append("&#96;");
                break;

            case '\r':
                if (encodeCRLF) {
                    sb.append("&#13;");
                } else {
                    sb.append(c);
                }
                break;

            case '\n':
                if (encodeCRLF) {
                    sb.append("&#10;");
                } else {
                    sb.append(c);
                }
                break;

            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Gets the child element given an array of element names that cannot be
     * repeated.
     * 
     * @param papa
     *            The parent node
     * @param pathNames
     *            The element names, starting with the surface level first (e.g.
     *            new String[] { "Name1", "Name2" } for <Papa><Name1><Name2>. If
     *            array length = 0, null is returned
     * @return The desired element, else null
     */
    public static Element getChildElemByPath(Node papa, String[] pathNames) {
        Node parent = papa;
        Element child = null;
        for (int i = 0; i < pathNames.length; i++) {
            child = getChildElemByName(parent, pathNames[i]);
            if (child == null) {
                break;
            }
            parent = child;
        }
        return child;
    }

    /**
     * Gets child element by name.
     * 
     * @param papa
     *            The parent element
     * @param name
     *            The child element name
     * @return The element found, else null
     */
    public static Element getChildElemByName(Node papa, String name) {
        NodeList nl = papa.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Gets all child elements by name - for when child elements are repeated.
     * 
     * @param papa
     *            The parent element
     * @param name
     *            The child element name
     * @return The vector of elements found, else an empty vector. Length of the
     *         vector indicates the input pathName repetition count.
     */
    public static Vector getAllChildElemByName(Node papa, String name) {
        Vector v = new Vector();
        NodeList nl = papa.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals(name)) {
                v.add(node);
            }
        }
        return v;
    }

    /**
     * Gets all child elements by several names - for when child elements are
     * repeated.
     * 
     * @param papa
     *            The parent element
     * @param names
     *            The child element names, where one name per array entry
     * @return The vector of elements found, else an empty vector. Length of the
     *         vector indicates the input pathName repetition count.
     */
    public static Vector getAllChildElemByNames(Node papa, String[] names) {
        Vector v = new Vector();
        NodeList nl = papa.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                for (int j = 0; j < names.length; j++) {
                    if (node.getNodeName().equals(names[j])) {
                        v.add(node);
                    }
                }
            }
        }
        return v;
    }

    /**
     * Gets child element by name.
     * 
     * @param papa
     *            The parent element
     * @param name
     *            The child element name
     * @param namespace
     *            The child element namespaceURI
     * @return The element found, else null
     */
    public static Element getChildElemByName(Node papa, String name,
            String namespace) {
        NodeList nl = papa.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals(name)
                    && Objects.equals(node.getNamespaceURI(), namespace)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Gets all child elements by name - for when child elements are repeated.
     * 
     * @param papa
     *            The parent element
     * @param name
     *            The child element name
     * @param namespace
     *            The child element namespaceURI
     * @return The vector of elements found, else an empty vector. Length of the
     *         vector indicates the input pathName repetition count.
     */
    public static Vector getAllChildElemByName(Node papa, String name,
            String namespace) {
        Vector v = new Vector();
        NodeList nl = papa.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNodeName().equals(name)
                    && Objects.equals(node.getNamespaceURI(), namespace)) {
                v.add(node);
            }
        }
        return v;
    }

    /**
     * Gets the element text
     * 
     * @param node
     *            Node to process
     * @return node's text
     */
    public static String getElemText(Node node) throws DOMException {
        node.normalize();
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node cNode = childNodes.item(i);
            if (cNode.getNodeType() == Node.TEXT_NODE
                    || cNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                return cNode.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Remove nodes containing only white space (http://www.w3.org/TR/xmldsig-
     * core/#sec-XMLCanonicTransform)
     * 
     * @param root
     *            Node to process
     */
    public static void removeWSNodes(Node root) {
        if (root == null) {
            return;
        }

        if (root.getNodeType() == Node.TEXT_NODE) {
            boolean hasNonWS = false;
            for (String value = root.getNodeValue(); value != null; value = null) {
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    if (c != 0x20 && c != 0x9 && c != 0xA && c != 0xD) {
                        hasNonWS = true;
                        break;
                    }
                }
                break;
            }
            if (!hasNonWS) {
                Node parent = root.getParentNode();
                if (parent != null) {
                    parent.removeChild(root);
                }
            }
            return;
        }

        // Check children; the next sibling is taken before the kid may be removed
        Node nextKid;
        for (Node kid = root.getFirstChild(); kid != null; kid = nextKid) {
            nextKid = kid.getNextSibling();
            removeWSNodes(kid);
        }
        return;
    }

    /**
     * If the DTD source is a web address, fetch the DTD from there, else
     * search the classpath and the local directory.
     */
    private static InputStream checkDtdSource(String dtdSource, String systemId) {
        InputStream is = null;
        try {
            if (dtdSource == null) {
                return null;
            }
            int pos = systemId.lastIndexOf("/");
            if (pos > -1) {
                systemId = systemId.substring(pos + 1);
            }
            if (systemId == null) {
                return null;
            }

            // get from the web
            if (dtdSource.toUpperCase().startsWith("HTTP://")) {
                if (dtdSource.endsWith("/")) {
                    dtdSource = dtdSource.substring(0, dtdSource.length() - 1);
                }
                HttpURLConnection.setFollowRedirects(true);
                URL url = new URL(dtdSource + "/" + systemId);
                URLConnection connection = url.openConnection();
                try {
                    is = connection.getInputStream();
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
                return is;
            }

            // get from a local directory
            if (dtdSource.startsWith("/")) {
                if (dtdSource.endsWith("/")) {
                    dtdSource = dtdSource.substring(0, dtdSource.length()
                            - 1);
                }
                is = XmlUtils.class.getResourceAsStream(dtdSource + "/"
                        + systemId);
                if (is != null) {
                    return is;
                }
            }

            File outFile = new File(dtdSource, systemId);
            if (outFile.exists()) {
                is = new FileInputStream(outFile);
            }
            return is;
        } catch (Exception xx) {
        }
        return null;
    }

    /**
     * Recursively applies attribute values specified in the DTD, if they are
     * defaulted.
     * 
     * @param elm
     *            Element to process
     */
    public static void expandAttr(Element elm) {
        NodeList nl = elm.getChildNodes();
        if (nl.getLength() != 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    expandAttr((Element) nl.item(i));
                }
            }
        }

        NamedNodeMap attributes = elm.getAttributes();
        if (attributes != null) {
            for (int z = 0; z < attributes.getLength(); z++) {
                Attr attr = (Attr) attributes.item(z);
                if (!attr.getSpecified()) {
                    elm.setAttribute(attr.getName(), attr.getValue());
                }
            }
        }
    }

    public static Document stringToDocument(String canonicalizedDoc) {
        return null;
    }
}
