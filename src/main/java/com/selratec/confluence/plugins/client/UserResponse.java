/*
 * Parses an XML reply from the remote user API into a list of maps, one map per child element of
 * the root. Nested elements become nested maps and leaf elements become their text. A body
 * containing an error element goes through parseError instead, which builds a single map from the
 * root's children and sets hasError. The index-based getters read field names from entry i of that
 * list.
 */
package com.selratec.confluence.plugins.client;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserResponse
{

    private static final Logger log = LoggerFactory.getLogger(UserResponse.class);
    /**
     * Holds one map per parsed entry; the getters index into it, and an index out of range on a
     * non-empty list throws IndexOutOfBoundsException.
     */
    protected List<Map<String, Object>> properties;
    /**
     * Set for a null or empty body and for any body routed to parseError; nothing clears it
     * afterwards.
     */
    private boolean hasError;

    public UserResponse()
    {
        this.properties = new ArrayList<Map<String, Object>>();
        this.hasError = false;
    }

    /**
     * Dispatch is by substring, so any body containing the text <error> is read as an error, even
     * when that tag sits inside a normal reply. Parse failures escape this constructor as
     * RuntimeException.
     */
    public UserResponse(String responseXML)
    {
        this.properties = new ArrayList<Map<String, Object>>();
        hasError = false;
        if ((responseXML == null) || (responseXML.length() < 1))
        {
            hasError = true;
        }
        else if (responseXML.contains("<error>"))
        {
            parseError(responseXML);
        }
        else
        {
            parseResponse(responseXML);
        }
    }

    /**
     * Like the other plain getters, this returns null for an empty list and null when entry i
     * lacks the key; a nested map stored under that key would fail the String cast.
     */
    public String getUserId(int i)
    {
        if (properties.isEmpty())
        {
            return null;
        }
        return (String) properties.get(i).get("id");
    }

    public String getUsername(int i)
    {
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get("username");
    }

    public String getFirstName(int i)
    {
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get("first_name");
    }

    public String getLastName(int i)
    {
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get("last_name");
    }

    public String getToken(int i)
    {
        Map<String, Object> authToken = getAuthToken(i);
        return (String) authToken.get("token");
    }

    public String getTokenSecret(int i)
    {
        Map<String, Object> authToken = getAuthToken(i);
        return (String) authToken.get("token_secret");
    }

    public String getTokenType(int i)
    {
        Map<String, Object> authToken = getAuthToken(i);
        return (String) authToken.get("type");
    }

    public String getMessage(int i)
    {
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get("message");
    }

    public String getErrorCode(int i)
    {
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get("code");
    }

    public boolean hasError()
    {
        return hasError;
    }

    /**
     * Reads the map two levels down, under auth_tokens and then auth_token, so
     * <auth_tokens><auth_token><token>t</token></auth_token></auth_tokens> gives {token=t}. With
     * no entries, properties.get throws IndexOutOfBoundsException rather than returning null.
     */
    public Map<String, Object> getAuthToken(int i)
    {
        Map<String, Object> authTokens = (Map<String, Object>) properties.get(i).get("auth_tokens");

        if (authTokens == null)
            return null;

        return (Map<String, Object>) authTokens.get("auth_token");
    }

    /**
     * Whitespace text between the root's children yields an empty map, which the size check drops.
     * So <users><user><id>7</id></user></users> makes properties [{id=7}], and getUserId(0)
     * returns 7.
     */
    protected void parseResponse(String response)
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        try
        {
            // do not resolve external entities or DTDs from the response
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document dom = documentBuilder.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
            Element rootElement = dom.getDocumentElement();

            for (Node currentDocument = rootElement.getFirstChild(); currentDocument != null; currentDocument = currentDocument.getNextSibling())
            {
                NodeList nodes = currentDocument.getChildNodes();

                Map<String, Object> items = getElements(nodes);

                if (items.size() > 0)
                    this.properties.add(items);
            }
        }
        catch (Exception e)
        {
            // The error is logged before throwing; the body is left out of both, as it may hold
            // tokens and their secrets.
            log.error("Failed Document Response");

            throw new RuntimeException("failed to parse document response", e);
        }
    }

    //parse a nodelist and return a Map keyed by element name, with values that are either the element's text or a nested Map
    private Map<String, Object> getElements(NodeList nodes)
    {
        // Keys are element names, so repeated siblings with the same name keep only the last one's
        // value.
        Map<String, Object> items = new HashMap<String, Object>();
        if ((nodes != null) && (nodes.getLength() > 0))
        {
            for (int i = 0; i < nodes.getLength(); i++)
            {

                if (nodes.item(i) instanceof Element)
                {
                    //element type can be either single text, or a map
                    Element el = (Element) nodes.item(i);
                    // More than one child node, text whitespace included, or a single child element
                    // makes a nested map; a single text child is read as text, and an empty element
                    // is left out entirely.
                    if (el.getChildNodes().getLength() > 1 || el.getFirstChild() instanceof Element)
                    {
                        Map<String, Object> subItems = getElements(el.getChildNodes());
                        items.put(el.getNodeName(), subItems);
                    }
                    else if (el.getFirstChild() != null)
                    {
                        items.put(el.getNodeName(), el.getFirstChild().getNodeValue());
                    }

                }
            }
        }
        return items;
    }

    /**
     * hasError is set before parsing, so it is true whatever the parse outcome. The root's own
     * children form one map, so <error><code>c</code><message>m</message></error> gives
     * getErrorCode(0) as c and getMessage(0) as m. Unlike parseResponse, this method logs nothing
     * before rethrowing.
     */
    protected void parseError(String response)
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        hasError = true;
        try
        {
            // do not resolve external entities or DTDs from the response
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document dom = documentBuilder.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
            Element rootElement = dom.getDocumentElement();

            NodeList nodes = rootElement.getChildNodes();

            Map<String, Object> items = getElements(nodes);

            if (items.size() > 0)
                this.properties.add(items);
        }
        catch (Exception e)
        {
            throw new RuntimeException("failed to parse document response", e);
        }
    }

}
