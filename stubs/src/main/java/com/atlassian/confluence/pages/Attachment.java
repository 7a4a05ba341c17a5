/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** A file on a page; its bytes are kept here once the AttachmentManager has saved them. */
public class Attachment
{
    private final String fileName;
    private final String contentType;
    private ContentEntityObject content;
    private byte[] data = new byte[0];
    private String lastModifierName;

    public Attachment(String fileName, String contentType)
    {
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContent(ContentEntityObject content)
    {
        this.content = content;
    }

    public InputStream getContentsAsStream()
    {
        return new ByteArrayInputStream(data);
    }

    public void setData(byte[] data, String lastModifierName)
    {
        this.data = data;
        this.lastModifierName = lastModifierName;
    }

    public String getLastModifierName()
    {
        return lastModifierName;
    }

    public String getDownloadPathWithoutVersion()
    {
        try
        {
            return "/download/attachments/" + content.getId() + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getUrlPath()
    {
        return getDownloadPathWithoutVersion();
    }
}
