/*
 * Action that builds the address of the external Lucid document page. When the current user has a
 * stored OAuth access token, it returns that address as a signed URL. execute must run first,
 * because it is the only place that sets viewerUrl, and the getter reads that field afterwards.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlBuilder extends ConfluenceActionSupport {

    private static final Logger log = LoggerFactory.getLogger(UrlBuilder.class);

    private AbstractPage page;

    private LucidClient lucidClient;
    private OauthManager oauthManager;

    protected HttpServletRequest httpServletRequest;
    protected HttpServletResponse httpServletResponse;

    private Attachment selectedAttachment = null;

    private String viewerUrl;

    public UrlBuilder(BandanaManager bandanaManager, SettingsManager settingsManager, OauthManager oauthManager, LucidClient lucidClient) {
        this.oauthManager = oauthManager;
        this.lucidClient = lucidClient;
    }

    public String execute() {
        // A fixed address with a callback parameter. Nothing from the request is added to it.
        viewerUrl = LucidApi.BASE_URL + "/documents/external?callback=pmt";
        return SUCCESS;
    }

    public String getResponseBodyAnyTypeIncludingHtml() {
        // The token is looked up per remote user, so each user's URL is signed with that user's
        // own token.
        Token accessToken = oauthManager.getStoredAccessToken(getRemoteUser());
        if (accessToken != null) {
            OAuthService queryService = oauthManager.getOAuthService("", true);
            OAuthRequest request = new OAuthRequest(Verb.GET, this.viewerUrl);
            // Signs with the stored token. getCompleteUrl then returns the request URL including
            // its query string.
            queryService.signRequest(accessToken, request);
            return request.getCompleteUrl();
        } else {
            // Without a token, the unsigned URL is returned as it is.
            return this.viewerUrl;
        }
    }
}
