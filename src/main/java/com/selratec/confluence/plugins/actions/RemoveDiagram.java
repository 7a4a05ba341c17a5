/*
 * Removes a diagram from the page in two requests. A plain request looks up the preview image
 * "<name>-0.png" and returns "confirm". A request with the remove parameter deletes every
 * attachment whose file name starts with name and strips the diagram's macro from the body. A
 * request with only cancel returns "cancel". Remove is checked before cancel, so a request
 * carrying both removes the diagram. The body edit uses LucidMacroStorage for the new storage
 * format and a regex on the wiki markup otherwise.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;
import com.selratec.confluence.plugins.util.LucidUtil;
import com.selratec.confluence.plugins.util.PageContentExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Removes a Selratec diagram and its attachments from a page
 */
public class RemoveDiagram extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;
    private String name;
    /**
     * Carried only through its setter and getter for the views.
     */
    private String docId;
    private AttachmentManager attachmentManager;
    private boolean removeConfirmed = false;
    private boolean cancel = false;
    /**
     * Filled on the confirm step when the preview image exists; it stays null otherwise.
     */
    private String attachmentUrl;

    public RemoveDiagram(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    /**
     * Matching is by prefix, so "flow" also matches the files of a diagram named "flow2".
     */
    public List<Attachment> getAttachmentsNamed(String name) {
        List<Attachment> allAttachments = getPage().getAttachments();

        List<Attachment> matchingAttachments = new ArrayList<Attachment>();

        for(Attachment attachment : allAttachments) {
            if (attachment.getFileName().startsWith(name)) {
                matchingAttachments.add(attachment);
            }
        }

        return matchingAttachments;
    }

    public String execute() {
        if (isRemoveConfirmed()) {
            List<Attachment> attachments = getAttachmentsNamed(name);
            for (Attachment attachment : attachments) {
                // Each attachment is removed from server storage and from the page object.
                attachmentManager.removeAttachmentFromServer(attachment);
                page.removeAttachment(attachment);
            }

            if (LucidUtil.useNewConfluenceStorage()) {
                LucidMacroStorage.removeMacroStorage(page, name);
            } else {
                String content = PageContentExtractor.getContent(page);
                // Pattern.quote makes regex characters in the name literal. The lazy ".*?\}" ends
                // the match at the first closing brace, so only that one macro tag is cut out. Any
                // legacy macro whose name starts with the given name is matched, and replaceAll
                // removes every match.
                String newContent = content.replaceAll("\\{lucidchart:name=" + Pattern.quote(name) + ".*?\\}", "");

                page.setContent(newContent);
            }
            return "success";
        } else if (isCancelled()) {
            return "cancel";
        } else {
            // The preview is the first image file; if it is missing the confirm view gets no image
            // URL.
            Attachment attachment = page.getAttachmentNamed(name + "-0.png");
            if (attachment != null) {
                String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
                // The path without a version always points at the latest revision of the file.
                attachmentUrl = baseUrl + attachment.getDownloadPathWithoutVersion();
            }
            return "confirm";
        }
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public void setPage(AbstractPage page) {
        this.page = page;
    }

    @Override
    public boolean isPageRequired() {
        return true;
    }

    @Override
    public boolean isLatestVersionRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    public boolean isRemoveConfirmed() {
        return removeConfirmed;
    }

    /**
     * Any non-empty value confirms removal; null or "" leaves the flag as it was, and nothing sets
     * it back to false.
     */
    public void setRemove(String removeConfirmed) {
        if (removeConfirmed != null && removeConfirmed.length() > 0) {
            this.removeConfirmed = true;
        }
    }

    public boolean isCancelled() {
        return cancel;
    }

    /**
     * Follows the same rule as setRemove: any non-empty value sets the cancel flag.
     */
    public void setCancel(String cancelled) {
        if (cancelled != null && cancelled.length() > 0) {
            this.cancel = true;
        }
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }
}
