/*
 * Page action that lists the page's Visio attachments and marks the one named by the fileUrl
 * request parameter, for a chooser screen that links on to an import action. It overrides three
 * hooks of EnsureAccessAction. executeEnsureAccess and executeNoConfiguration both build the
 * listing, while executeUnauthorized returns "provision-visio" without building it. The URL
 * getters build absolute links from the global base URL and the current page id.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectVisio extends EnsureAccessAction implements PageAware, ServletRequestAware, ServletResponseAware {
    private static final Logger log = LoggerFactory.getLogger(SelectVisio.class);

    /**
     * Name of the request parameter that holds the attachment URL path identifying the selected
     * file.
     */
    public static final String FILE_URL = "fileUrl";

    private OauthManager oauthManager;

    /**
     * Filled through setServletResponse under the ServletResponseAware contract. The request used
     * below is inherited.
     */
    protected HttpServletResponse httpServletResponse;

    private List<Attachment> visioFiles;
    private Attachment selectedAttachment = null;
    /**
     * Gets one entry per lookup, for templates that expect a list. When no attachment matches,
     * that entry is null.
     */
    private List<Attachment> selectedAttachments = new ArrayList<Attachment>();

    public SelectVisio(BandanaManager bandanaManager, SettingsManager settingsManager, OauthManager oauthManager,
                LucidClient lucidClient, PersonalInformationManager personalInformationManager) {
        super(bandanaManager, settingsManager, oauthManager, lucidClient, personalInformationManager);
        this.oauthManager = oauthManager;
    }

    @Override
    public String executeEnsureAccess() {
        // Rebuilt on each run so that repeated calls do not pile up entries.
        visioFiles = new ArrayList<Attachment>();
        List<Attachment> allAttachments = getPage().getAttachments();
        for (Attachment currAttachment: allAttachments) {
            // matches requires the whole name to fit and is case-sensitive. "plan.vsdx",
            // "plan.vsd" and "plan.vdx" are kept, while "plan.VSDX" and "plan.vss" are not.
            if (currAttachment.getFileName().matches(".*\\.v(dx|sdx?)$")) {
                visioFiles.add(currAttachment);
            }
        }

        lookupSelectedAttachment();

        return "success";
    }

    private void lookupSelectedAttachment() {
        selectedAttachment = lookupSelectedAttachment(httpServletRequest, getPage());
        selectedAttachments.add(selectedAttachment);
    }

    /**
     * Static and package-visible, taking the request and page as arguments, so it needs no
     * instance state. It compares each attachment's URL path with fileUrl exactly and returns the
     * first match. It returns null when nothing matches, including when the parameter is absent,
     * because equals(null) is false.
     */
    static Attachment lookupSelectedAttachment(HttpServletRequest httpServletRequest, AbstractPage page) {
        String fileUrl = httpServletRequest.getParameter(FILE_URL);

        List<Attachment> allAttachments = page.getAttachments();
        for (Attachment currAttachment: allAttachments) {
            if (currAttachment.getUrlPath().equals(fileUrl)) {
                return currAttachment;
            }
        }

        return null;
    }

    public Attachment getSelectedAttachment() {
        return selectedAttachment;
    }

    public List<Attachment> getSelectedAttachments() {
        return selectedAttachments;
    }

    public String getCurrentUrl() {
        // With base URL B and page id 42 this yields
        // B/plugins/selratec/selectVisio.action?pageId=42.
        return settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/selectVisio.action?pageId=" + getPage().getId();
    }

    public String getImportUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/importVisio.action?pageId=" + getPage().getId();
    }

    @Override
    public String getReturnUrl() {
        // Builds the same address as getCurrentUrl.
        return settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/selectVisio.action?pageId=" + getPage().getId();
    }

    public String getReturnToPageUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl() + getPage().getUrlPath();
    }

    @Override
    protected String executeNoConfiguration() {
        // When no configuration exists the listing still runs, so the page's Visio files are shown
        // either way.
        return executeEnsureAccess();
    }

    @Override
    protected String executeUnauthorized() {
        // The listing is skipped entirely, so visioFiles stays null for this result.
        return "provision-visio";
    }

    @Override
    public boolean isPageRequired() {
        return true;
    }

    @Override
    public boolean isLatestVersionRequired() {
        // Unlike the other actions here, this one accepts older page versions.
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    /**
     * Null until executeEnsureAccess has run.
     */
    public List<Attachment> getVisioFiles() {
        return this.visioFiles;
    }
}
