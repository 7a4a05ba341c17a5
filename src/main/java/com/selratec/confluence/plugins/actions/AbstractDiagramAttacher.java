/*
 * Base Confluence action that fetches a remote diagram document by id and passes it to a subclass
 * to attach to the current page, turning the outcome into a result name. The setters supply
 * documentId and the accessDenied and error flags before execute runs, and either flag stops it
 * before any remote call. If the fetch or the attach throws, the exception message picks the
 * result: "Document not found" sets errorMessage and gives failure, "Access Denied" gives
 * access-denied, and anything else is logged, deletes the user's stored access token and gives
 * failure. errorMessage and stackTrace are exposed through getters.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDiagramAttacher extends ConfluenceActionSupport implements PageAware
{
    private static final Logger log = LoggerFactory.getLogger(AbstractDiagramAttacher.class);

    private AbstractPage page;

    private String documentId;
    private OauthManager oauthManager;
    private LucidClient lucidClient;
    private boolean accessDenied;
    private boolean error;
    /**
     * Default text, kept when the error flag is set and when the exception is of an unknown kind.
     */
    private String errorMessage = "Could not retrieve document.";
    /**
     * Stays null unless execute catches an exception.
     */
    private String stackTrace = null;

    public AbstractDiagramAttacher(OauthManager oauthManager, LucidClient lucidClient)
    {
        this.oauthManager = oauthManager;
        this.lucidClient = lucidClient;
    }

    public String execute()
    {
        // accessDenied is checked first, so it wins when both flags are set.
        if (accessDenied)
        {
            return "access-denied";
        }

        if (error)
        {
            return "failure";
        }

        try
        {
            FullDocument fullDocument = lucidClient.getFullDocument(documentId);
            attachDiagram(fullDocument);
        }
        catch (Exception e)
        {
            // The trace is kept for every caught exception, including those thrown by
            // attachDiagram.
            stackTrace = getStackTrace(e);
            // Matching is a substring test on the message, and a null message falls through to the
            // unknown branch.
            if ((e.getMessage() != null) && (e.getMessage().contains("Document not found")))
            {
                errorMessage = "Document not found.";
                return "failure";
            }
            else if ( (e.getMessage() != null) && (e.getMessage().contains("Access Denied")) )
            {
                return "access-denied";
            }
            else
            {
                log.error("Unknown exception getting full doc", e);
                // Deletion is keyed on the user, so anonymous requests skip it.
                if (getRemoteUser() != null)
                {
                    oauthManager.deleteStoredAccessToken(getRemoteUser());
                }
                return "failure";
            }
        }
        return "success";
    }

    /**
     * The PrintWriter autoflushes, so the buffer holds the whole printStackTrace output when it is
     * read.
     */
    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Any exception thrown here reaches execute's catch and is classified like a fetch error.
     */
    public abstract void attachDiagram(FullDocument document);

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public void setAccessDenied(boolean accessDenied)
    {
        this.accessDenied = accessDenied;
    }

    public void setError(boolean error)
    {
        this.error = error;
    }

    public AbstractPage getPage()
    {
        return this.page;
    }

    public void setPage(AbstractPage page)
    {
        this.page = page;
    }

    /**
     * These three PageAware answers make Confluence require a resolved page that is the latest
     * version and that the user may view.
     */
    public boolean isPageRequired()
    {
        return true;
    }

    public boolean isLatestVersionRequired()
    {
        return true;
    }

    public boolean isViewPermissionRequired()
    {
        return true;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getStackTrace()
    {
        return stackTrace;
    }
}
