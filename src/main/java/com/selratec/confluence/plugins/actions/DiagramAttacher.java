/*
 * Attaches a fetched diagram document to the page through the AttachmentManager, after the base
 * class has fetched it, and records the attachment's base name, document id, width and height.
 * execute always returns success so the same JSON view renders, and it signals failure only by
 * setting HTTP status 500. getResponseBodyAnyTypeIncludingHtml builds that JSON by hand. String
 * values pass through escapeJson, while width and height are written raw and appear as null when
 * nothing was attached. Both the failure path of execute and the body getter use the injected
 * servlet response.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramAttacher extends AbstractDiagramAttacher implements ServletResponseAware
{
    private static final Logger log = LoggerFactory.getLogger(DiagramAttacher.class);

    protected HttpServletResponse httpServletResponse;

    private AttachmentManager attachmentManager;

    private String baseName = null;
    /**
     * This field is separate from the base class's private documentId and holds the id read back
     * from the document response.
     */
    private String documentId = null;
    private Integer width = null;
    private Integer height = null;

    public DiagramAttacher(
        OauthManager oauthManager,
        AttachmentManager attachmentManager,
        LucidClient lucidClient,
        BandanaManager bandanaManager
    )
    {
        super(
            oauthManager,
            lucidClient
        );
        this.attachmentManager = attachmentManager;
    }

    @Override
    public String execute()
    {
        String result = super.execute();
        if (!"success".equals(result))
        {
            // The status marks the failure while the view still renders the JSON body, whose
            // fields stay null.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return "success";
    }

    @Override
    public void attachDiagram(FullDocument document)
    {
        try {
            document.attachToPage(getPage(), attachmentManager);

            // Only the first document id in the response is used.
            documentId = document.getDocumentResponse().getDocumentId(0);
            baseName = document.getBaseName();
            width = document.getWidth();
            height = document.getHeight();

        } catch (IOException e) {
            // The exception is wrapped unchecked so it reaches the base execute catch. Its message
            // matches neither known text, so it takes the unknown branch, which logs the error,
            // deletes the user's token and gives failure.
            throw new RuntimeException("Failed to attach diagram to page", e);
        }
    }

    public void setServletResponse(HttpServletResponse httpServletResponse)
    {
        this.httpServletResponse = httpServletResponse;

    }

    public String getResponseBodyAnyTypeIncludingHtml()
    {
        // The content type is set here because the view writes this string as the response body.
        httpServletResponse.setContentType("application/json");

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"baseName\" : ").append('"').append(escapeJson(baseName)).append('"').append(',');
        sb.append("\"documentId\" : ").append('"').append(escapeJson(documentId)).append('"').append(',');
        // Integers are appended unquoted, so a missing value gives the JSON literal null.
        sb.append("\"height\" : ").append(height).append(",");
        sb.append("\"width\" : ").append(width);
        sb.append("}");
        return sb.toString();
    }

    private static String escapeJson(String value)
    {
        // String.valueOf turns null into the text "null", so a missing baseName is emitted as the
        // string "null", not as JSON null.
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"')
            {
                out.append("\\\"");
            }
            else if (c == '\\')
            {
                out.append("\\\\");
            }
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
            {
                out.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }


}
