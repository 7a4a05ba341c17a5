/*
 * Runs as a Confluence WebWork action that makes sure the current user holds a working OAuth
 * access token for the service behind LucidClient before a subclass does its work. WebWork fills
 * the request parameters through the setters, and then execute checks the stored token. If the
 * token is not valid, execute provisions a new remote account, starts the OAuth request-token
 * handshake, or hands off to executeUnauthorized. Only after those checks does it call
 * executeEnsureAccess, the hook that subclasses override. Each result string it returns selects a
 * view, and the getters expose fields for those views.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.client.ErrorResponseException;
import com.selratec.confluence.plugins.client.LucidApiException;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.client.UserResponse;
import com.selratec.confluence.plugins.middleware.UserManager;
import com.selratec.confluence.plugins.oauth.OAuthConfigurationException;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.selratec.confluence.plugins.util.LucidUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.net.ConnectException;

import javax.servlet.http.HttpServletRequest;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnsureAccessAction extends ConfluenceActionSupport implements PageAware, ServletRequestAware {

    private static final Logger log = LoggerFactory.getLogger(EnsureAccessAction.class);

    /*
     * Managers
     */

    protected OauthManager oauthManager;
    protected BandanaManager bandanaManager;
    protected SettingsManager settingsManager;
    protected PersonalInformationManager personalInformationManager;
    /**
     * Set by WebWork through setServletRequest before execute runs; execute reads its HTTP method
     * to tell a form POST from a GET.
     */
    protected HttpServletRequest httpServletRequest;
    protected LucidClient lucidClient;
    /**
     * Built once per action instance in the constructor from the injected managers.
     */
    protected UserManager userManager;

    /*
     * Internal stuff
     */
    protected String returnUrl;
    /**
     * Filled only on the link-existing-account path and read by the "authorize" view through
     * getAuthorizeUrl.
     */
    protected String authorizeUrl;
    /**
     * True only when the linkAccount request parameter is exactly "true"; see setLinkAccount.
     */
    private boolean linkExistingAccount;
    private boolean createAccount;
    /**
     * Kept as the raw parameter string; execute acts only when it equals "true".
     */
    private String deleteMyToken;

    private String errorMessage;
    /**
     * Starts as the user's stored token and is replaced by the new token when provisionAccount
     * succeeds.
     */
    private Token accessToken;

    protected AbstractPage page;
    /**
     * Filled with a formatted stack trace on unexpected OAuth or API failures so the "failure"
     * view can show it.
     */
    protected String stackTrace;
    /**
     * Address posted from the form; when null, provisionAccount falls back to the Confluence
     * profile email.
     */
    private String email;

    public EnsureAccessAction(BandanaManager bandanaManager,
                              SettingsManager settingsManager,
                              OauthManager oauthManager,
                              LucidClient lucidClient,
                              PersonalInformationManager personalInformationManager) {
        this.settingsManager = settingsManager;
        this.bandanaManager = bandanaManager;
        this.oauthManager = oauthManager;
        this.lucidClient = lucidClient;
        this.personalInformationManager = personalInformationManager;
        // getUserAccessor comes from ConfluenceActionSupport and is passed in alongside the
        // injected managers.
        this.userManager = new UserManager(lucidClient, personalInformationManager,
                oauthManager, bandanaManager, getUserAccessor());
    }

    @SuppressWarnings("deprecation")
    public String execute() {
        // The token-deletion request is handled before any other check and removes both Bandana
        // entries in the global context. For user id 42 it clears ".accessTokenKey.42" and
        // ".accessTokenSecret.42" under the plugin prefix. Returning "failure" keeps the access
        // check from running on the same request.
        if ("true".equals(deleteMyToken)) {
            long userId = personalInformationManager.getPersonalInformation(getRemoteUser()).getId();
            bandanaManager.removeValue(new ConfluenceBandanaContext(),
                "com.selratec.confluence.plugins.oauth.accessTokenKey." + userId);
            bandanaManager.removeValue(new ConfluenceBandanaContext(),
                "com.selratec.confluence.plugins.oauth.accessTokenSecret." + userId);
            return "failure";
        }

        // No logged-in user means there is no token to check or store.
        if (getRemoteUser() == null) {
            log.error("No user found");
            return "failure";
        } else if (!oauthManager.hasConsumerKey()) {
            return executeNoConfiguration();
        } else {
            try {
                accessToken = oauthManager.getStoredAccessToken(getRemoteUser());
                // Every branch below runs only when the stored token is judged invalid; a valid
                // token goes straight to executeEnsureAccess.
                if (!lucidClient.isValidAccessToken(accessToken)) {
                    if ("POST".equals(httpServletRequest.getMethod())) {
                        // Only a POST that carries an email provisions an account; a POST without
                        // one leaves this block and continues to executeEnsureAccess.
                        if (email != null) {
                            // False means the service reported the address as already in use, and
                            // the "email-clash" view lets the user pick another.
                            if (!provisionAccount()) {
                                return "email-clash";
                            }
                            // we want to make the write operation idempotent, 
                            // so we don't make another account on a page refresh. 
                            createAccount = false;
                        }
                    } else if (linkExistingAccount) {
                        // The return URL is passed as the OAuth callback. The request token is
                        // saved per user before the redirect so the callback can match it when the
                        // user comes back authorized.
                        OAuthService service = oauthManager.getOAuthService(getReturnUrl());
                        Token requestToken = service.getRequestToken();
                        oauthManager.saveRequestToken(getRemoteUser(), requestToken);
                        authorizeUrl = service.getAuthorizationUrl(requestToken);
                        return "authorize";
                    } else if (createAccount) {
                        if (!provisionAccount()) {
                             return "email-clash";
                        }
                        createAccount = false;
                    } else {
                        // The user has not yet chosen to link or create an account, so the hook
                        // picks the view; by default it is "provision".
                        return executeUnauthorized();
                    }
                }
            } catch (OAuthConfigurationException e) {
                return "configuration-needed";
            } catch (OAuthException e) {
                // The case-insensitive pattern treats messages such as "Invalid consumer key" or
                // "invalid_consumer" as a bad plugin configuration rather than a user problem.
                if (e.getMessage() != null && e.getMessage().matches("(?i).*invalid.consumer.*")) {
                    return "configuration-needed";
                } else if (e.getCause() instanceof ConnectException) {
                    return "connection-issues";
                } else {
                    stackTrace = LucidUtil.getStackTrace(e);

                    log.error("Unexpected oauth exception", e);
                    // The stored token is deleted so the next request starts without it instead of
                    // failing the same way again.
                    oauthManager.deleteStoredAccessToken(getRemoteUser());
                    return "failure";
                }
            } catch (LucidApiException e) {
                // Unlike the OAuth case, an API failure keeps the stored token.
                stackTrace = LucidUtil.getStackTrace(e);

                log.error("Unexpected API exception", e);
                return "failure";
            }

            return executeEnsureAccess();
        }
    }

    /**
     * Hook for subclasses; by default it maps to the "no-configuration" view.
     */
    protected String executeNoConfiguration() {
        return "no-configuration";
    }

    protected String executeUnauthorized() {
        return "provision";
    }

    /**
     * Creates a remote account for the current user and stores its token. It returns false only
     * when the service reports the email as already in use; any other error is thrown as
     * ErrorResponseException. On success it also replaces the accessToken field and saves the
     * token through oauthManager.
     */
    private boolean provisionAccount() {
        PersonalInformation personalInfo =
            personalInformationManager.getPersonalInformation(getRemoteUser());

        // allows users to use a different email than their confluence email
        if (email == null) {
            email = personalInfo.getEmail();
        }

        // a full name without a space is used as both first and last name
        String firstName = "";
        String lastName = "";
        String fullName = personalInfo.getFullName();
        // The split happens at the last space, so "Mary Ann Smith" gives first name "Mary Ann" and
        // last name "Smith".
        int lastSpaceIdx = fullName.lastIndexOf(" ");
        if (lastSpaceIdx == -1) {
            firstName = fullName; 
            lastName = fullName;
        } else {
            firstName = fullName.substring(0, lastSpaceIdx);
            lastName = fullName.substring(lastSpaceIdx + 1);
        }

        UserResponse resp = lucidClient.provisionUserAccount(email, firstName, lastName);
        if (resp.hasError()) {
            // Only the first error code in the response is inspected.
            if ("EMAIL_ALREADY_IN_USE".equals(resp.getErrorCode(0))) {
                return false;
            } else {
                throw new ErrorResponseException(resp.getMessage(0));
            }
        }
        // The key and secret from the first response entry form the token, which is saved so later
        // requests find it.
        accessToken = new Token(resp.getToken(0), resp.getTokenSecret(0));

        oauthManager.saveAccessToken(getRemoteUser(), accessToken);
        return true;
    }

    /**
     * The value comes from the request parameter and becomes the OAuth callback on the link path;
     * subclasses may override getReturnUrl instead.
     */
    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setDeleteMyToken(String deleteMyToken) {
        this.deleteMyToken = deleteMyToken;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean isLatestVersionRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public HttpServletRequest getServletRequest() {
        return httpServletRequest;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Any value other than exactly "true", including null, clears the flag.
     */
    public void setLinkAccount(String link) {
        linkExistingAccount = "true".equals(link);
    }

    public void setCreateAccount(String create) {
        createAccount = "true".equals(create);
    }

    protected String executeEnsureAccess() {
        return "success";
    }

    /**
     * Gives the configuration views a link to the plugin's admin page under the instance base URL.
     */
    public String getPluginAdminUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl()
                + "/admin/plugins/selratec/configure.action";
    }

    /**
     * Always false here; views read it as the isIframe property.
     */
    public boolean getIsIframe() {
        return false;
    }
}
