package com.selratec.confluence.plugins.client;

/**
 * The parsed XML of a document description, one entry per document element.
 */
public class DocumentResponse extends UserResponse
{
    public DocumentResponse(String responseXML)
    {
        super(responseXML);
    }

    /**
     * Reads the body as an error response whatever it holds.
     */
    public DocumentResponse(String body, boolean isError)
    {
        super();
        if (isError)
        {
            parseError(body);
        }
        else
        {
            parseResponse(body);
        }
    }

    public String getDocumentId(int i)
    {
        return getProperty(i, "documentId");
    }

    public String getVersion(int i)
    {
        return getProperty(i, "version");
    }

    public String getEditUrl(int i)
    {
        return getProperty(i, "editUrl");
    }

    /**
     * 0 when the response holds no page count.
     */
    public int getPageCount(int i)
    {
        String pageCount = getProperty(i, "pageCount");
        // A page count that is not a whole number throws NumberFormatException.
        return pageCount == null ? 0 : Integer.parseInt(pageCount);
    }

    private String getProperty(int i, String name)
    {
        // With no entries, every getter returns null whatever i is. Otherwise i must be a valid
        // entry index, or get throws IndexOutOfBoundsException.
        if (properties.isEmpty())
            return null;
        return (String) properties.get(i).get(name);
    }
}
