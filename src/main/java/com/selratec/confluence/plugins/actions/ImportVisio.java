/*
 * Looks up the page attachment chosen by the request through SelectVisio.lookupSelectedAttachment
 * and asks LucidClient for a viewer URL for it. execute always returns "success" but signals
 * problems through the HTTP status: 400 when no attachment is found and 500 when no viewer URL
 * comes back. The view then reads getResponseBodyAnyTypeIncludingHtml. That method returns the
 * viewer URL signed with the user's OAuth token when a token, a consumer key and a URL are all
 * present, and returns the plain URL otherwise.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportVisio extends ConfluenceActionSupport
    implements PageAware, ServletRequestAware, ServletResponseAware {

    private static final Logger log = LoggerFactory.getLogger(ImportVisio.class);

    private AbstractPage page;

    private LucidClient lucidClient;
    private OauthManager oauthManager;

    protected HttpServletRequest httpServletRequest;
    protected HttpServletResponse httpServletResponse;

    /**
     * Stays null until execute runs the lookup, and stays null when the request selects nothing.
     */
    private Attachment selectedAttachment = null;

    /**
     * Null when there is no attachment or the client returned no URL;
     * getResponseBodyAnyTypeIncludingHtml then returns null.
     */
    private String viewerUrl;

    public ImportVisio(BandanaManager bandanaManager, SettingsManager settingsManager,
                       OauthManager oauthManager, LucidClient lucidClient) {
        this.oauthManager = oauthManager;
        this.lucidClient = lucidClient;
    }

    public String execute() {
        lookupSelectedAttachment();

        if (selectedAttachment != null) {
            viewerUrl = lucidClient.getVisioFileViewUrl(selectedAttachment);

            if (viewerUrl == null) {
                // The result string stays "success", so the status code is the only signal of
                // failure.
                httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            httpServletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }

        return "success";
    }

    private void lookupSelectedAttachment() {
        selectedAttachment = SelectVisio.lookupSelectedAttachment(httpServletRequest, getPage());
    }

    public Attachment getSelectedAttachment() {
        return selectedAttachment;
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public void setPage(AbstractPage abstractPage) {
        page = abstractPage;
    }

    /**
     * The page is optional here, so getPage() may be null when it reaches the lookup.
     */
    @Override
    public boolean isPageRequired() {
        return false;
    }

    @Override
    public boolean isLatestVersionRequired() {
        return false;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Override
    public void setServletResponse(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    public String getResponseBodyAnyTypeIncludingHtml() {

        // sign the viewer url, when there is one, with the user's access token when one is available
        Token accessToken = oauthManager.getStoredAccessToken(getRemoteUser());


        // All three conditions must hold; if any one fails, the unsigned viewerUrl is returned
        // unchanged.
        if (viewerUrl != null && oauthManager.hasConsumerKey() && accessToken != null) {
            OAuthService queryService = oauthManager.getOAuthService("", true);
            OAuthRequest request = new OAuthRequest(Verb.GET, this.viewerUrl);
            // Signing adds the OAuth parameters for the user's token to this GET request for the
            // viewer URL.
            queryService.signRequest(accessToken, request);

            // The complete URL, including its query string, is what is handed back in place of the
            // plain viewerUrl.
            return request.getCompleteUrl();
        } else {
            return viewerUrl;
        }
    }
}
