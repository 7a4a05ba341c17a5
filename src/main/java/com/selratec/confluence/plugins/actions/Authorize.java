/*
 * Handles the OAuth callback for the current Confluence user. execute loads the request token
 * stored earlier for that user, exchanges it and the oauth_verifier parameter for an access token
 * through the Scribe OAuthService, saves the access token and deletes the request token. returnUrl
 * arrives URL-encoded through its setter and falls back to the Confluence base URL when it is
 * missing or empty. An OAuthException gives failure and keeps its stack trace for display.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.selratec.confluence.plugins.util.LucidUtil;
import com.opensymphony.webwork.interceptor.ParameterAware;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Authorize extends ConfluenceActionSupport implements ParameterAware
{
    private static final Logger log = LoggerFactory.getLogger(Authorize.class);


    private OauthManager oauthManager;
    private SettingsManager settingsManager;

    /**
     * WebWork injects the raw request parameters here through ParameterAware.
     */
    private Map parameters;
    private String returnUrl;

    private String stackTrace;

    public Authorize(SettingsManager settingsManager, OauthManager oauthManager)
    {
        this.settingsManager = settingsManager;
        this.oauthManager = oauthManager;
    }

    public String execute()
    {
        try
        {
            Token requestToken = oauthManager.getStoredRequestToken(getRemoteUser());
            // Parameter values are String arrays and only the first verifier is used. Without one,
            // the action fails before any token is touched.
            String[] verifierStr = (String[]) getParameters().get("oauth_verifier");
            if (verifierStr == null)
            {
                return "failure";
            }
            Verifier verifier = new Verifier(verifierStr[0]);

            OAuthService service = oauthManager.getOAuthService();
            Token accessToken = service.getAccessToken(requestToken, verifier);

            // The access token is saved before the request token is deleted, so a failed exchange
            // leaves the request token stored.
            oauthManager.saveAccessToken(getRemoteUser(), accessToken);
            oauthManager.deleteStoredRequestToken(getRemoteUser());
            // Both null and "" fall back to the base URL.
            if (returnUrl == null || returnUrl.equals(""))
            {
                returnUrl = settingsManager.getGlobalSettings().getBaseUrl();
            }
        }
        catch (OAuthException e)
        {
            stackTrace = LucidUtil.getStackTrace(e);
            log.error("Unexpected oauth error while attempting to authorize", e);
            return "failure";
        }
        return "success";
    }


    public Map getParameters()
    {
        return this.parameters;
    }

    public void setParameters(Map parameters)
    {
        this.parameters = parameters;
    }

    public String getReturnUrl()
    {
        return returnUrl;
    }

    /**
     * The setter decodes once, so "%2Fpage" becomes "/page". Java always supports UTF-8, so the
     * catch leaves returnUrl unchanged only in theory.
     */
    public void setReturnUrl(String returnUrl)
    {
        try
        {
            this.returnUrl = URLDecoder.decode(returnUrl, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            log.error("couldn't decode with UTF-8", ex);
        }
    }

    public String getStackTrace()
    {
        return stackTrace;
    }
}
