/*
 * Holds one fetched document version: its description, each page image as bytes, and an optional
 * state string. The constructor reads and closes every image stream. It builds baseName from the
 * first response entry's id and version plus the current time, and takes width and height from the
 * first image. attachToPage saves the images and state under that base name, and
 * getMacroParameters and getMacroTag build a macro naming the same base, so the macro and the
 * attachments match through baseName.
 */
package com.selratec.confluence.plugins.client;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.selratec.confluence.plugins.admin.LucidConfig;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * A described document with the images of its pages and its state, ready to attach to a page.
 */
public class FullDocument
{
    private DocumentResponse documentResponse;
    /**
     * Each page's image bytes, in the order the streams were given; the bytes are kept so the
     * streams can be closed and the images read again later.
     */
    private List<byte[]> images = new ArrayList<byte[]>();
    private String state;
    private String baseName;
    private int width;
    private int height;

    public FullDocument(DocumentResponse documentResponse, List<InputStream> imageStreams, String state)
        throws IOException
    {
        this.documentResponse = documentResponse;
        this.state = state;

        for (InputStream imageStream : imageStreams)
        {
            try
            {
                images.add(IOUtils.toByteArray(imageStream));
            }
            finally
            {
                // The constructor owns each stream and closes it once read, even when reading
                // throws.
                imageStream.close();
            }
        }

        // Three dash-separated parts, the version in the middle (LucidMacroUtil reads it back), so
        // the document id loses its dashes; the time keeps each attached version apart.
        baseName = "lc" + documentResponse.getDocumentId(0).replaceAll("[^A-Za-z0-9]", "")
            + "-" + documentResponse.getVersion(0) + "-" + System.currentTimeMillis();

        // With no images, or a first image that ImageIO cannot decode (read returns null), width
        // and height stay 0 and the macro gets 0 for both.
        if (!images.isEmpty())
        {
            BufferedImage firstPage = ImageIO.read(new ByteArrayInputStream(images.get(0)));
            if (firstPage != null)
            {
                width = firstPage.getWidth();
                height = firstPage.getHeight();
            }
        }
    }

    public DocumentResponse getDocumentResponse()
    {
        return documentResponse;
    }

    /**
     * Each call returns new streams over the same bytes, so the images can be read any number of
     * times.
     */
    public List<InputStream> getImages()
    {
        List<InputStream> streams = new ArrayList<InputStream>();
        for (byte[] image : images)
        {
            streams.add(new ByteArrayInputStream(image));
        }
        return streams;
    }

    /**
     * Counts the images received, not the pageCount the response reports.
     */
    public int getPageCount()
    {
        return images.size();
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public String getBaseName()
    {
        return baseName;
    }

    /**
     * Attaches page i's image as baseName-i.png and the state as baseName-state.
     */
    public void attachToPage(AbstractPage page, AttachmentManager attachmentManager) throws IOException
    {
        // For document id ab-12 at version 3, the pages are saved as lcab12-3-T-0.png,
        // lcab12-3-T-1.png and so on, where T is the construction time in milliseconds.
        for (int i = 0; i < images.size(); i++)
        {
            attach(page, attachmentManager, baseName + "-" + i + ".png", "image/png", images.get(i));
        }

        // With no state, only the images are attached.
        if (state != null)
        {
            attach(page, attachmentManager, baseName + "-state", "application/json", state.getBytes("UTF-8"));
        }
    }

    private void attach(AbstractPage page, AttachmentManager attachmentManager, String fileName, String contentType,
        byte[] data) throws IOException
    {
        Attachment attachment = new Attachment(fileName, contentType);
        page.addAttachment(attachment);
        // Saved with no earlier version, so each call adds a new attachment.
        attachmentManager.saveAttachment(attachment, null, new ByteArrayInputStream(data));
    }

    /**
     * The parameters of the plugin's macro that shows this document.
     */
    public Map<String, String> getMacroParameters(BandanaManager bandanaManager)
    {
        // Insertion order decides the order in which formatMacro writes the parameters.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", baseName);
        params.put("id", documentResponse.getDocumentId(0));
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        params.put("rich-viewer", String.valueOf(LucidConfig.retrieveRichViewerDefault(bandanaManager)));
        return params;
    }

    public String getMacroTag(BandanaManager bandanaManager)
    {
        return LucidMacroStorage.createMacroTag(getMacroParameters(bandanaManager));
    }
}
