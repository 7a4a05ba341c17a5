/*
 * Admin action that stores the Selratec API key and secret and the default viewer choice. execute
 * first handles the credentials: submitted values that differ from the stored ones, or that belong
 * to an account not yet known to be valid, are saved and checked by fetching accounts; with
 * nothing submitted it loads the stored values for display. It then handles the viewer: a POST
 * writes the submitted flag to global Bandana storage when it changed, and any other method loads
 * the stored flag. isValidAccount keeps a positive account check in a field, so later calls in the
 * same action skip the remote lookup.
 */
package com.selratec.confluence.plugins.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.datacontract.Account;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucidConfig extends ConfluenceActionSupport implements ServletRequestAware
{
    private static final Logger log = LoggerFactory.getLogger(LucidConfig.class);
    private static final long serialVersionUID = 1L;
    /**
     * Global Bandana key holding a Boolean; retrieveRichViewerDefault reads an absent value as
     * false, meaning the legacy viewer.
     */
    public static final String LUCID_RICH_VIEWER_DEFAULT = "com.selratec.confluence.plugins.viewer.default.rich";

    private String actionName = "Configure Selratec Plugin";
    private BandanaManager bandanaManager;
    private OauthManager oauthManager;
    private LucidClient lucidClient;
    private HttpServletRequest httpServletRequest;

    /**
     * Starts false so isValidAccount queries the account. It is set true after a successful save,
     * or when no key or secret is stored, which keeps the invalid-account message from showing.
     */
    private boolean isValidAccount = false;
    private String key;
    private String secret;
    public static final String RICH_VIEWER_VALUE = "richViewer";
    public static final String LEGACY_VIEWER_VALUE = "legacyViewer";
    private boolean useRichViewer = false;

    public LucidConfig(BandanaManager bandanaManager, OauthManager oauthManager, LucidClient lucidClient)
    {
        this.bandanaManager = bandanaManager;
        this.oauthManager = oauthManager;
        this.lucidClient = lucidClient;
    }

    public String execute()
    {
        // Both values come from setKey and setSecret; if either is missing, the stored pair is
        // loaded for display instead of being saved.
        if (key != null && secret != null)
        {
            // The check short-circuits, so isValidAccount runs only when both values match the
            // stored ones. An unchanged pair whose account check fails is therefore saved and
            // checked again.
            if (!key.equals(oauthManager.getConsumerKey()) || !secret.equals(oauthManager.getConsumerSecret()) || !isValidAccount())
            {
                if (saveConsumerInfo(key, secret))
                {
                    addActionMessage(" The Selratec plugin is now configured for your Confluence instance. Go to the User Management tab to link your account and begin working with your Selratec team.");
                    isValidAccount = true;
                }
                else
                {
                    addActionError("Invalid API key or secret");
                }
            }
        }
        else
        {
            key = oauthManager.getConsumerKey();
            secret = oauthManager.getConsumerSecret();

            if (key == null)
            {
                key = "";
            }

            if (secret == null)
            {
                secret = "";
            }

            // don't show invalid account messages if it was never filled in
            if ("".equals(key) || "".equals(secret))
            {
                isValidAccount = true;
            }
        }

        // httpServletRequest is set by setServletRequest; if execute ran without it, this call
        // would throw a NullPointerException.
        if ("POST".equals(httpServletRequest.getMethod()))
        {
            boolean currentRichViewerVal = retrieveRichViewerDefault(bandanaManager);
            // Writes only on a change, so a POST that keeps the stored viewer adds no message.
            if (currentRichViewerVal != useRichViewer)
            {
                addActionMessage("Viewer preferences successfully saved.");
                bandanaManager.setValue(new ConfluenceBandanaContext(), LUCID_RICH_VIEWER_DEFAULT, useRichViewer);
            }
        }
        else
        {
            useRichViewer = retrieveRichViewerDefault(bandanaManager);
        }

        return SUCCESS;
    }

    public boolean isValidAccount()
    {
        if (!isValidAccount)
        {
            try
            {
                // A non-null id marks the account valid. An exception leaves the field false, so
                // the next call tries again.
                isValidAccount = lucidClient.getAccountId(true) != null;
            }
            catch (Exception e)
            {
                log.warn("Failure to read Selratec account validity", e);
            }
        }

        return isValidAccount;
    }

    public String getKey()
    {
        return key;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void setViewer(String viewer)
    {
        // Any value other than richViewer, including null, selects the legacy viewer.
        useRichViewer = RICH_VIEWER_VALUE.equals(viewer);
    }

    public String getViewer()
    {
        if (useRichViewer)
        {
            return RICH_VIEWER_VALUE;
        }
        return LEGACY_VIEWER_VALUE;
    }

    private boolean saveConsumerInfo(String key, String secret)
    {
        try
        {
            // The key and secret stay stored even if the account check below fails; only the
            // stored account id is cleared in that case.
            oauthManager.setConsumerKey(key);
            oauthManager.setConsumerSecret(secret);

            List<Account> accounts = lucidClient.getAccounts();
            // The first returned account supplies the id. An empty list or an exception falls
            // through to clearing the stored account id and returning false.
            if (accounts.size() > 0)
            {
                String accountId = accounts.get(0).getId();

                if (accountId == null)
                {
                    return false;
                }
                
                oauthManager.setConsumerAccountId(accountId);
                return true;
            }
        }
        catch (Exception e)
        {
            log.error("Exception saving consumer info", e);
        }

        oauthManager.deleteStoredConsumerAccountId();
        return false;
    }

    public static Boolean retrieveRichViewerDefault(BandanaManager bandanaManager)
    {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), LUCID_RICH_VIEWER_DEFAULT);
        if (value != null)
        {
            // The cast expects a Boolean under this key, which is what execute writes.
            return (Boolean) value;
        }
        return false;
    }

    /**
     * The argument is ignored; the same fixed title is returned for every class name.
     */
    public String getActionName(String fullClassName)
    {
        return actionName;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest)
    {
        this.httpServletRequest = httpServletRequest;
    }
}
