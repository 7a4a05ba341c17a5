/*
 * Attaches an exported diagram to the current page and keeps the page body's macro markup in step
 * with it. The page comes from AbstractDiagramAttacher. attachDiagram picks one of two paths from
 * attachmentName. With no name it attaches the files and puts a new macro in front of the body.
 * With a name it first deletes the earlier files under that prefix, then attaches the new ones and
 * updates the existing macro. LucidUtil.useNewConfluenceStorage chooses between storage-format and
 * legacy wiki markup on both paths.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.macros.LucidLegacyMacroStorage;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.selratec.confluence.plugins.util.LucidUtil;
import com.selratec.confluence.plugins.util.PageContentExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExistingDiagramAttacher extends AbstractDiagramAttacher {

    private static final Logger log = LoggerFactory.getLogger(ExistingDiagramAttacher.class);

    private AttachmentManager attachmentManager;

    /**
     * Set from the request through setAttachment; null marks a diagram that is new to the page.
     */
    private String attachmentName;

    private BandanaManager bandanaManager;

    public ExistingDiagramAttacher(OauthManager oauthManager, AttachmentManager attachmentManager,
                                   LucidClient lucidClient, BandanaManager bandanaManager) {
        super(oauthManager, lucidClient);
        this.attachmentManager = attachmentManager;
        this.bandanaManager = bandanaManager;
    }

    /**
     * Matching is by prefix, so the name "diag" selects "diag-0.png" and also "diag2-0.png".
     * Matches are collected first and deleted in a second loop, so nothing is removed while the
     * list from getAttachments is being iterated.
     */
    public void removeOldAttachments() {
        List<Attachment> allAttachments = getPage().getAttachments();

        List<Attachment> attachmentsToRemove = new ArrayList<Attachment>();

        for (Attachment currAttachment : allAttachments) {
            if (currAttachment.getFileName().startsWith(attachmentName)) {
                attachmentsToRemove.add(currAttachment);
            }
        }

        for (Attachment attachmentToRemove : attachmentsToRemove) {
            // Each attachment is removed both from server storage and from the page object.
            attachmentManager.removeAttachmentFromServer(attachmentToRemove);
            getPage().removeAttachment(attachmentToRemove);
        }
    }

    @Override
    public void attachDiagram(FullDocument document) {
        // no attachment name: the diagram is new to the page
        if (attachmentName == null) {
            try {
                // The files are attached before the body is rewritten, so the new macro can refer
                // to them.
                document.attachToPage(getPage(), attachmentManager);
                String content = PageContentExtractor.getContent(getPage());

                if (LucidUtil.useNewConfluenceStorage()) {
                    // Prepending places the new diagram at the top of the existing body.
                    content = document.getMacroTag(bandanaManager) + content;
                    getPage().setBodyAsString(content);
                } else {
                    content =
                        LucidLegacyMacroStorage.createWikiMarkup(document, bandanaManager) + content;
                    getPage().setContent(content);
                }

            } catch (IOException ex) {
                // The IOException is wrapped unchecked because attachDiagram declares no checked
                // exceptions.
                throw new RuntimeException(ex);
            }
        } else {
            document.getImages();
            try {
                // Old files are removed before the new ones are attached, so the prefix match
                // cannot hit anything attached in this call.
                removeOldAttachments();

                document.attachToPage(getPage(), attachmentManager);

                if (LucidUtil.useNewConfluenceStorage()) {
                    // The existing macro is found by attachmentName and updated in place instead
                    // of adding a second one.
                    LucidMacroStorage.updateMacroStorage(getPage(),
                                                         document,
                                                         attachmentName,
                                                         bandanaManager);
                } else {
                    LucidLegacyMacroStorage.updateMacroStorage(getPage(),
                                                               document,
                                                               attachmentName,
                                                               bandanaManager);
                }
            } catch (IOException ex) {
                throw new RuntimeException("Failed to attach selratec image to page", ex);
            }
        }
    }

    public void setAttachment(String attachment) {
        this.attachmentName = attachment;
    }
}
