package com.galsavex.privacy.controller.utilities;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

/**
 * This class has features that are commonly required when parsing and working with XML
 *   dat using nanoxml.
 *   
 *
 */
public class XmlUtils {

    /**
     * Returns the first child element with the given name, or null if none exists.
     */
    public static IXMLElement getChildElemByName(IXMLElement pParent, String pChildName) throws Exception {
        IXMLElement childElem = null;
        IXMLElement child = null;
        String name;
        // Only direct children are searched, not deeper descendants.
        Enumeration children = pParent.enumerateChildren();
        while (children.hasMoreElements()) {
            child = (IXMLElement) children.nextElement();
            name = child.getName();
            // The match is exact and case-sensitive. A null pChildName throws on the first child.
            if (pChildName.equals(name)) {
                childElem = child;
                break;
            }
        }
        return childElem;
    }

    /**
     * Returns all child elements with the given name.
     */
    public static IXMLElement[] getAllChildElemByName(IXMLElement pParent, String pChildName) throws Exception {
        List retArray = new ArrayList();
        IXMLElement child = null;
        String name;
        Enumeration children = pParent.enumerateChildren();
        while (children.hasMoreElements()) {
            child = (IXMLElement) children.nextElement();
            name = child.getName();
            if (pChildName.equals(name)) {
                retArray.add(child);
            }
        }        
        // Returns an empty array, never null, when nothing matches.
        return (IXMLElement[]) retArray.toArray(new IXMLElement[0]);
    }

    /**
     * Serializes the element to an XML string.
     */
    public static String elementToString(IXMLElement pElement) throws Exception {
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter(sw);
        writer.write(pElement);
        return sw.toString();
    }

    /**
     * Parses an XML string into an element.
     */
    public static IXMLElement stringToElement(String pXml) throws Exception {
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        IXMLReader reader = StdXMLReader.stringReader(pXml);
        parser.setReader(reader);
        return (IXMLElement) parser.parse();
    }

    /**
     * Replaces every occurrence of pSearch in pTarget with pReplace.
     */
    public static String replace(String pTarget, String pSearch, String pReplace) {
        // pSearch must be non-empty. Searching resumes past the inserted text, so a replacement
        // that contains the search string is not rescanned. For example replace("aa", "a", "ab")
        // gives "abab".
        for (int loc = pTarget.indexOf(pSearch); loc > -1; loc = pTarget.indexOf(pSearch, loc+pReplace.length())) {
            pTarget = pTarget.substring(0, loc) + pReplace + pTarget.substring(loc+pSearch.length());
        }
        return pTarget;
    }

    /**
     * Escapes XML special characters, including carriage returns and line feeds.
     */
    public static String encode(String pText) {
        return encode(pText, true);
    }

    /**
     * Escapes XML special characters; carriage returns and line feeds are
     * escaped only if pEncodeWhiteSpace is true.
     */
    public static String encode(String pText, boolean pEncodeWhiteSpace) {
        // Null passes through as null rather than an empty string.
        if (pText == null) {
            return null;
        }

        // The extra 50 chars leave room for entity expansion before the buffer grows.
        StringBuffer sb = new StringBuffer(pText.length()+50);
        for (int i = 0; i < pText.length(); ++i) {
            char c = pText.charAt(i);
            switch (c) {
                case '<': {
                    sb.append("&lt;");
                    break;
                }

                case '>': {
                    sb.append("&gt;");
                    break;
                }

                case '"': {
                    sb.append("&quot;");
                    break;
                }

                case '&': {
                    sb.append("&amp;");
                    break;
                }

                case '\'': {
                    sb.append("&apos;");
                    break;
                }

                // When pEncodeWhiteSpace is false, '\r' falls through to the '\n' case, then to
                // default. Both are appended raw, so the missing breaks are needed.
                case '\r': {
                    if (pEncodeWhiteSpace) {
                        sb.append("&#13;");
                        break;
                    }
                }

                case '\n': {
                    if (pEncodeWhiteSpace) {
                        sb.append("&#10;");
                        break;
                    }
                }

                default: {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

}
