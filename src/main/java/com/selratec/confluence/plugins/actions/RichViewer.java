/*
 * Confluence page action that finds the saved diagram state among the page's attachments and hands
 * it to the view template, together with viewer settings taken from the request. The framework
 * fills the page through setPage and the string fields through their setters before execute runs.
 * execute then reads the matching attachment's text into state. Most getters HTML-escape their
 * field on output, and the HtmlSafe marker tells the template layer not to escape that result a
 * second time.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RichViewer extends ConfluenceActionSupport implements PageAware {
    private static final Logger log = LoggerFactory.getLogger(RichViewer.class);

    private AbstractPage page;

    /**
     * Every string field starts empty rather than null, so a request that omits a parameter still
     * yields an empty string from its getter.
     */
    private String baseName = "";
    /**
     * Set only by execute, and it stays empty when no attachment matches or reading fails.
     */
    private String state = "";
    private String viewerURL = "";
    private String confirmLoadedKey = "";
    private String editURL = "";
    private String removeURL = "";
    private String downgradeURL = "";
    private String updateViewerURL = "";
    private String pagesToDisplay = "";

    /**
     * Keeps every attachment whose file name starts with baseName and ends with "state". For
     * example, with baseName "flow" the name "flow-1.state" matches. When several match, the last
     * one read wins, and an empty baseName matches any name ending in "state". Always returns
     * "success", even when nothing was read.
     */
    public String execute() throws Exception {
        for(Attachment attachment : page.getAttachments()) {
            if(attachment.getFileName().startsWith(baseName) && attachment.getFileName().endsWith("state")) {
                // try-with-resources closes the stream even when the copy throws.
                try (InputStream content = attachment.getContentsAsStream()) {
                    final StringWriter writer = new StringWriter();
                    // This IOUtils.copy overload decodes the bytes with the platform default
                    // charset.
                    IOUtils.copy(content, writer);
                    state = writer.toString();
                } catch(IOException e) {
                    // A read failure is logged and skipped, leaving state with whatever an earlier
                    // match stored, or empty.
                    log.warn("Could not read the diagram state from " + attachment.getFileName(), e);
                }
            }
        }

        return "success";
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    /**
     * These three flags tell the framework to require a page, its latest version, and view
     * permission before the action runs.
     */
    public boolean isPageRequired() {
        return true;
    }

    public boolean isLatestVersionRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    @HtmlSafe
    public String getBaseName() {
        // The value is escaped on each read, so the raw value stays in the field for the prefix
        // match in execute.
        return StringEscapeUtils.escapeHtml(baseName);
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    @HtmlSafe
    public String getViewerURL() {
        return StringEscapeUtils.escapeHtml(viewerURL);
    }

    public void setViewerURL(String viewerURL) {
        this.viewerURL = viewerURL;
    }

    @HtmlSafe
    public String getConfirmLoadedKey() {
        return StringEscapeUtils.escapeHtml(confirmLoadedKey);
    }

    public void setConfirmLoadedKey(String confirmLoadedKey) {
        this.confirmLoadedKey = confirmLoadedKey;
    }

    @HtmlSafe
    public String getEditURL() {
        return StringEscapeUtils.escapeHtml(editURL);
    }

    public void setEditURL(String editURL) {
        this.editURL = editURL;
    }

    @HtmlSafe
    public String getRemoveURL() {
        return StringEscapeUtils.escapeHtml(removeURL);
    }

    public void setRemoveURL(String removeURL) {
        this.removeURL = removeURL;
    }

    @HtmlSafe
    public String getDowngradeURL() {
        return StringEscapeUtils.escapeHtml(downgradeURL);
    }

    public void setDowngradeURL(String downgradeURL) {
        this.downgradeURL = downgradeURL;
    }

    @HtmlSafe
    public String getState() {
        return StringEscapeUtils.escapeHtml(state);
    }

    /**
     * Unlike the other string getters, this one returns the value exactly as set, with no HTML
     * escaping and no HtmlSafe marker.
     */
    public String getUpdateViewerURL() {
        return updateViewerURL;
    }

    public void setUpdateViewerURL(String updateViewerURL) {
        this.updateViewerURL = updateViewerURL;
    }

    @HtmlSafe
    public String getPagesToDisplay() {
        return StringEscapeUtils.escapeHtml(pagesToDisplay);
    }

    public void setPagesToDisplay(String pagesToDisplay) {
        this.pagesToDisplay = pagesToDisplay;
    }
}
