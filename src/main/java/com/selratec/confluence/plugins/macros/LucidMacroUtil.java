/*
 * Holds the state of one macro instance, parsed from its parameters, and turns it into either a
 * Velocity context for the diagram viewer or HTML boxes that link to the insert action. setContext
 * must run first: it parses the parameters and stores the page that getViewerContext, canEditUser,
 * insertDiagramHtml and updateAttachments read. getFullDoc and getFullDocIfNewVersionAvailable
 * fetch a FullDocument through the LucidClient, and updateAttachments writes it to the page after
 * deleting the attachments that share the given name prefix. All state lives in instance fields,
 * so each setContext call overwrites what the previous render left behind.
 */
package com.selratec.confluence.plugins.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.selratec.confluence.plugins.client.DocumentResponse;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 *  Helper for the XHTML macro: parses the macro parameters, builds the viewer
 *  context and the insert placeholders, and updates the diagram attachments.
 */
public class LucidMacroUtil {

    private AttachmentManager attachmentManager;
    private PermissionManager permissionManager;
    private BandanaManager bandanaManager;
    private LucidClient lucidClient;
    private int height;
    private int width;
    private int pageCount;
    private String imageName;
    private String docId;
    private String align;
    /**
     * Boxed flag that getViewerContext turns into a string with toString, so it must be non-null
     * by then; parseParams sets it to true by default.
     */
    private Boolean autoUpdate;
    private String editUrl;
    private String removeUrl;
    private boolean useRichViewer;
    private AbstractPage page;
    private String baseUrl;
    /**
     * One-based page numbers taken from the pages-to-display parameter; an empty list means every
     * page of the image sequence is shown.
     */
    List<Integer> pagesToDisplay;

    public LucidMacroUtil(SettingsManager settingsManager, AttachmentManager attachmentManager,
                          BandanaManager bandanaManager, LucidClient lucidClient,
                          PermissionManager permissionManager) {
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
        this.bandanaManager = bandanaManager;
        this.lucidClient = lucidClient;
        // The base URL is read once, here, and every link this class builds starts with it.
        baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
    }

    public void setContext(Map<String, String> params, AbstractPage page) {
        // Parsing resets every field to its default, so values from an earlier macro on the same
        // instance do not carry over.
        parseParams(params);
        this.page = page;
    }

    public Map<String, Object> getViewerContext() {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        List<String> attachments = new ArrayList<String>();

        for (Attachment attachment : this.page.getAttachments()) {
            String fileName = attachment.getFileName();

            // is the attachment part of the image and not the status file?
            if (fileName.startsWith(this.getImageName()) && !fileName.endsWith("state")) {

                //check to see if this attachment is included
                if(pagesToDisplay.size() > 0) {
                    // Turns a file name such as "diagram-2.png" into a page number: the text after
                    // the last '-' with the 4-character ".png" removed gives "2", and +1 gives
                    // page 3, matching the one-based pagesToDisplay. A matching name whose suffix
                    // is not an integer makes parseInt throw.
                    if (pagesToDisplay.contains(Integer.parseInt(fileName.substring(fileName.lastIndexOf('-')+1,fileName.length()-4))+1))
                        attachments.add(baseUrl + attachment.getDownloadPathWithoutVersion());
                } else {
                    // no page selection, include every page of the sequence
                    attachments.add(baseUrl + attachment.getDownloadPathWithoutVersion());
                }
            }
        }

        // Both links are cleared on every call because the fields outlive a render, and a user
        // without edit rights must not get the links built for an earlier user.
        editUrl = null;
        removeUrl = null;
        if (canEditUser()) {
            try {
                String name = this.getImageName();
                // Name and id are URL-encoded so characters such as '&' or spaces cannot break the
                // query string; if encoding throws, both links stay null.
                name = URLEncoder.encode(name, "UTF-8");
                String encodedDocId = URLEncoder.encode(docId, "UTF-8");
                editUrl = baseUrl + "/plugins/selratec/editDiagram.action?pageId="
                            + this.page.getId() + "&name=" + name + "&docId=" + encodedDocId;
                removeUrl = baseUrl + "/plugins/selratec/removeDiagram.action?pageId="
                            + this.page.getId() + "&name=" + name + "&docId=" + encodedDocId;
            } catch (UnsupportedEncodingException ex) {
            }
        }
        String iframeUrl = baseUrl + "/plugins/selratec/richViewer.action";
        context.put("baseName", this.getImageName());
        context.put("updateViewerUrl", baseUrl + "/plugins/selratec/updater.action");
        context.put("saveViewerUrl", baseUrl + "/plugins/selratec/viewer.action");
        context.put("iframeUrl", iframeUrl);
        context.put("pageId", this.page.getId());
        context.put("viewerWidth", this.getWidth());
        context.put("viewerHeight", this.getHeight());
        context.put("attachments", attachments);
        context.put("align", this.align);
        context.put("editUrl", this.editUrl);
        context.put("removeUrl", this.removeUrl);
        context.put("readOnlyUrl", LucidApi.BASE_URL + "/documents/readonlychart#" + docId);
        context.put("useRichViewer", useRichViewer);
        // A random hex id makes it unlikely that two viewers on the same page share an element id.
        context.put("docDivId", "viewer-" + Integer.toHexString((new Random()).nextInt()));
        context.put("docId", this.docId);
        context.put("auto-update", this.autoUpdate.toString());
        // List.toString gives "[1, 3, 4]", and dropping the brackets leaves "1, 3, 4"; an empty
        // list becomes "[]" and so an empty string.
        String tmpPages = this.pagesToDisplay.toString();
        context.put("pagesToDisplay", tmpPages.substring(1,tmpPages.length()-1));

        return context;
    }

    /**
     * Returns false for an anonymous viewer, when no page is set, or when no PermissionManager was
     * injected; otherwise the result is the EDIT permission on the page.
     */
    public boolean canEditUser() {
        // the user in view mode may not be logged in
        if (AuthenticatedUserThreadLocal.getUser() != null && this.page != null
                && this.permissionManager != null) {
            return this.permissionManager.hasPermission(
                        AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, this.page);
        }
        return false;
    }

    /**
     * Get the full document from Selratec
     */
    public FullDocument getFullDoc() {
        // A null response throws a RuntimeException, while an IOException during the full fetch
        // returns null, so callers must handle both outcomes.
        DocumentResponse document = this.lucidClient.getLucidDocument(docId);
        if (document == null) {
            // we probably don't have any OAuth tokens so signal for auth
            throw new RuntimeException("Unable to retrieve doc " + this.docId +".  Access token is probably invalid");
        }
        FullDocument fullDoc = null;
        try {
            fullDoc = this.lucidClient.getFullDocument(document);
        } catch (IOException e) {
            fullDoc = null;
        }

        return fullDoc;
    }

    /**
     * Get a document from Selratec only if a new version is available
     */
    public FullDocument getFullDocIfNewVersionAvailable() {
        // The second dash-separated part of the name is treated as the stored version; a name such
        // as "lc-42" splits into only two parts and returns null without calling the API.
        String[] nameParts = this.imageName.split("-");
        // if the name isn't in the expected format there is no version to compare
        if (nameParts.length != 3) {
            return null;
        }

        // pull the latest doc details from the API
        // if we need an update, pull everything
        DocumentResponse document = this.lucidClient.getLucidDocument(docId);
        if (document == null) {
            // we probably don't have any OAuth tokens so signal for auth
            throw new RuntimeException("Unable to retrieve doc " + this.docId +".  Access token is probably invalid");
        }
        // Null here means the stored version equals version 0 of the document, but the method also
        // returns null when the full fetch fails, so callers cannot tell the two apart.
        if (document.getVersion(0).equals(nameParts[1])) {
            return null;
        }
        FullDocument fullDoc = null;
        try {
            fullDoc = this.lucidClient.getFullDocument(document);
        } catch (IOException e) {
            fullDoc = null;
        }
        return fullDoc;
    }

    /**
     * Records the document's base name, takes its size unless keepSize is set, removes attachments
     * starting with attachmentName, then attaches the new images. Returns false when attaching
     * throws, and by then the old attachments have already been removed.
     */
    public boolean updateAttachments(FullDocument fullDoc, String attachmentName, boolean keepSize) {
        this.imageName = fullDoc.getBaseName();
        // save down height and width if we are new
        if (!keepSize) {
            this.width = fullDoc.getWidth();
            this.height = fullDoc.getHeight();
        }
        this.pageCount = fullDoc.getPageCount();
        // delete old images
        this.removeOldAttachments(this.page, attachmentName);
        try {
            fullDoc.attachToPage(this.page, attachmentManager);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String generateNewAttachId() {
        // A negative nextInt yields a name with a dash, for example -42 gives "lc-42".
        return "lc" + (new Random()).nextInt();
    }

    public boolean hasName() {
        return this.imageName != null;
    }

    public void removeOldAttachments(AbstractPage page, String attachmentName) {
        // Matches are gathered into a separate list first, so nothing is removed while
        // page.getAttachments() is being iterated.
        List<Attachment> allAttachments = page.getAttachments();
        List<Attachment> attachmentsToRemove = new ArrayList<Attachment>();
        for (Attachment currAttachment : allAttachments) {
            if (currAttachment.getFileName().startsWith(attachmentName)) {
                attachmentsToRemove.add(currAttachment);
            }
        }
        for (Attachment attachmentToRemove : attachmentsToRemove) {
            // Each matching attachment is deleted from server storage and then dropped from the
            // page's own list.
            this.attachmentManager.removeAttachmentFromServer(attachmentToRemove);
            page.removeAttachment(attachmentToRemove);
        }
    }

    public boolean hasDocId() {
        return this.docId != null;
    }

    private void parseParams(Map<String, String> params) {
        this.imageName = params.get("name");
        this.docId = params.get("id");

        // initial defaults
        this.pageCount = 1;
        this.width = 700;
        this.height = 700;
        this.align = "none";
        this.autoUpdate = true;
        this.useRichViewer = false;

        // initialize pages
        this.pagesToDisplay = new ArrayList<Integer>();

        // Entries are split on commas, and each is a single number or an inclusive range:
        // "1,3-5,x" gives [1, 3, 4, 5]. Entries with spaces or other text are skipped, a reversed
        // range such as "5-3" adds nothing, duplicates are kept, and digits too large for an int
        // make parseInt throw.
        String rawPages = null;
        if(params.get("pages-to-display")!=null){
            rawPages = params.get("pages-to-display");

            String[] filteredPages = rawPages.split(",");
            for (int i=0; i<filteredPages.length; i++) {
                if (filteredPages[i].matches("[0-9]+")) {
                    this.pagesToDisplay.add(Integer.parseInt(filteredPages[i]));
                } else if (filteredPages[i].matches("[0-9]+-[0-9]+")) {
                    String[] limits = filteredPages[i].split("-");
                    int lowerLim = Integer.parseInt(limits[0]);
                    int upperLim = Integer.parseInt(limits[1]);
                    for (int x = lowerLim; x <= upperLim; x++) {
                        this.pagesToDisplay.add(x);
                    }
                }
            }

           // The page count is the number of entries, with a floor of 1 when the parameter was
           // given but no entry was valid.
           this.pageCount = this.pagesToDisplay.size();

           if(this.pageCount < 1) {
               this.pageCount = 1;
            }
        }

        // filter out invalid sizes for height and width
        if (params.get("width") != null) {
            // Sizes are rounded and raised to at least 200: "350.6" gives 351, and text that
            // cannot be parsed gives 0 and so 200. There is no upper bound.
            this.setWidth(Math.max(parseSize(params.get("width")), 200));
        }
        if (params.get("height") != null) {
            this.setHeight(Math.max(parseSize(params.get("height")), 200));
        }
        if (params.get("align") != null) {
            // Only center, left or right is accepted, in any case; any other value keeps the
            // default "none".
            String temp = params.get("align").toLowerCase();
            if (temp.equals("center") || temp.equals("left") || temp.equals("right")) {
                this.align = temp;
            }
        }
        if (params.get("auto-update") != null) {
            // Boolean.parseBoolean is true only for "true" in any case, so any other value turns
            // the option off.
            this.autoUpdate = Boolean.parseBoolean(params.get("auto-update"));
        }
        if (params.get("rich-viewer") != null) {
            this.useRichViewer = Boolean.parseBoolean(params.get("rich-viewer"));
        }
    }


    public String insertDiagramHtml() {
        // With a null argument the link carries the parsed image name if there is one, and no
        // attachment parameter otherwise.
        return this.insertDiagramHtml(null);
    }

    /**
     * Returns the same styled box as insertDiagramHtml but with no link, asking the user to save
     * the page first.
     */
    public String insertEditorPlaceHolder() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"display:block;border:5px solid #316ccc;width:350px;");
        sb.append("height:70px;\">");
        sb.append("<div style=\"text-align:center;line-height:70px;\">");
        sb.append("<img src=\"");
        sb.append(baseUrl);
        sb.append("/download/resources/");
        sb.append("com.selratec.confluence.plugins.lucid-confluence:");
        sb.append("lucid-images/images/lucid-large.png\" ");
        sb.append("style=\"width:60px;height:60px;margin:5px 5px;float:left\" />");
        sb.append("Save page to select Selratec Diagram");
        sb.append("</div></div>");
        return sb.toString();
    }

    public String insertDiagramHtml(String attachmentName) {
        // A name parsed from the parameters takes precedence over the one passed in.
        String attachment = this.imageName != null ? this.imageName : attachmentName;
        String insertUrl = baseUrl + "/plugins/selratec/insertDiagram.action?pageId="
                            + this.page.getId();
        if (attachment != null) {
            try {
                insertUrl += "&attachment=" + URLEncoder.encode(attachment, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"display:block;border:5px solid #316ccc;width:350px;");
        sb.append("height:70px;\">");
        sb.append("<div style=\"text-align:center;line-height:70px;\">");
        sb.append("<a href=\"");
        sb.append(insertUrl);
        sb.append("\" onclick=\"handleInsertDiagram()\">");
        sb.append("<img src=\"");
        sb.append(baseUrl);
        sb.append("/download/resources/");
        sb.append("com.selratec.confluence.plugins.lucid-confluence:");
        sb.append("lucid-images/images/lucid-large.png\" ");
        sb.append("style=\"width:60px;height:60px;margin:5px 5px;float:left\" />");
        sb.append("Select or Create Selratec Diagram</a></div></div>");
        return sb.toString();
    }

    /**
     * Any parse failure, including a null value, yields 0, which the callers in parseParams raise
     * to the 200 minimum.
     */
    private int parseSize(String value) {
        try {
            return (int) Math.round(Double.parseDouble(value));
        } catch (Exception ex) {
            return 0;
        }
    }



    // getters and setters

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getImageName() {
        return this.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Boolean isAutoUpdate() {
        return this.autoUpdate;
    }

    /**
     * Setting null here makes the next getViewerContext call throw when it converts the flag to a
     * string.
     */
    public void setAutoUpdate(Boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

}
