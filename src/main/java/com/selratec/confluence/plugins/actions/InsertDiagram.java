/*
 * Builds on EnsureAccessAction: once the parent has checked or obtained a valid token,
 * executeEnsureAccess builds a signed URL to the service's external documents page. That URL
 * carries a callback to attachDiagram.action for this page, plus the attachment being replaced if
 * there is one. The action keeps its own page field through its setPage and getPage overrides.
 * getReturnUrl is also overridden, so the OAuth handshake in the parent always returns to this
 * action for the same page.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertDiagram extends EnsureAccessAction {

    private static final Logger log = LoggerFactory.getLogger(InsertDiagram.class);

    // Just to get the page ids to get the return urls
    private AbstractPage page;

    /** Signed URL of the external documents page */
    private String documentsURL;

    /** Title of the insert action */
    private String actionName = "Insert Selratec Diagram";

    /** Attachment that we are updating/inserting into */
    private String attachmentName;

    public InsertDiagram(BandanaManager bandanaManager,
                         SettingsManager settingsManager,
                         OauthManager oauthManager,
                         LucidClient lucidClient,
                         PersonalInformationManager personalInformationManager) {
        super(bandanaManager, settingsManager, oauthManager, lucidClient, personalInformationManager);
    }

    @Override
    protected String executeEnsureAccess() {
        // The parent's execute calls this only after its token checks, so the stored token is the
        // one to sign with.
        Token accessToken = oauthManager.getStoredAccessToken(getRemoteUser());

        OAuthService queryService = oauthManager.getOAuthService(getReturnUrl(), true);

        // For page id 123 and attachment "diag", the callback ends in
        // "attachDiagram.action?pageId=123&attachment=diag"; with no attachment the "&attachment="
        // part is left off.
        String callbackURL = settingsManager.getGlobalSettings().getBaseUrl()
            + "/plugins/selratec/attachDiagram.action?pageId=" + page.getId();
        callbackURL += (attachmentName != null ? "&attachment=" + attachmentName : "");

        // Where to get documents
        documentsURL = LucidApi.BASE_URL + "/documents/external";

        OAuthRequest request = new OAuthRequest(Verb.GET, documentsURL);

        // The callback is added before signing, so it is part of the signed query string.
        request.addQuerystringParameter("callback", callbackURL);
        queryService.signRequest(accessToken, request);

        // signed URL including the callback
        documentsURL = request.getCompleteUrl();

        return "success";
    }

    public String getDocumentsURL() {
        return documentsURL;
    }

    public AbstractPage getPage() {
        return page;
    }

    public String getAttachment() {
        return attachmentName;
    }

    public void setAttachment(String name) {
        this.attachmentName = name;
    }

    /**
     * The URL is derived from the page id and ignores any value passed to setReturnUrl; the
     * parent's handshake uses it as the OAuth callback.
     */
    @Override
    public String getReturnUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl()
                + "/plugins/selratec/insertDiagram.action?pageId=" + page.getId();
    }

    @Override
    public void setPage(AbstractPage page) {
        // Stores the page in this class's own field; the parent's page field is left unset because
        // the parent's setPage is not called.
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

    /**
     * The argument is ignored; both overloads return the same title.
     */
    public String getActionName(String fullClassName) {
        return actionName;
    }

    public String getActionName() {
        return actionName;
    }
}
