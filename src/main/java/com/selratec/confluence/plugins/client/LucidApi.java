package com.selratec.confluence.plugins.client;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * scribe's description of the Selratec service's OAuth 1.0a endpoints.
 */
public class LucidApi extends DefaultApi10a
{
    /**
     * The service's address; the system property selratec.url points the plugin at another one.
     */
    public static final String BASE_URL = System.getProperty("selratec.url", "https://www.selratec.com");

    @Override
    public String getRequestTokenEndpoint()
    {
        // BASE_URL is read once when the class loads, so selratec.url must be set before then to
        // take effect.
        return BASE_URL + "/oauth/request_token";
    }

    @Override
    public String getAccessTokenEndpoint()
    {
        return BASE_URL + "/oauth/access_token";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken)
    {
        // The request token is appended as it is, with no URL encoding.
        return BASE_URL + "/oauth/authorize?oauth_token=" + requestToken.getToken();
    }
}
