/*
 * Stores OAuth credentials for a Confluence plugin in Bandana's global context and builds scribe
 * OAuthService objects that sign with the consumer key and secret and call back to the plugin's
 * authorize action. Each user's access token and request token is kept as two Bandana values,
 * token and secret, keyed by a prefix plus the user's personal-information id. A static map from
 * access token to user id is rebuilt by scanning every Bandana key. The rebuild happens when the
 * map is over a day old, or when lastTokenSaveTime shows a newer save or delete. Consumer key,
 * secret and account id are cached lazily in instance fields after their first Bandana read, and
 * each setter writes both the field and Bandana.
 */
package com.selratec.confluence.plugins.oauth;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.user.User;
import com.selratec.confluence.plugins.client.LucidApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.SignatureType;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class OauthManager
{
    private static final String CONSUMER_KEY_BANDANA_KEY = "com.selratec.confluence.plugins.oauth.key";
    private static final String CONSUMER_SECRET_BANDANA_KEY = "com.selratec.confluence.plugins.oauth.secret";
    private static final String CONSUMER_ACCOUNT_ID_BANDANA_KEY = "com.selratec.confluence.plugins.oauth.account-id";

    /**
     * Public because buildConfluenceIdsByTokens matches keys against it. The secret prefix below
     * does not start with this one ("accessTokenSecret." versus "accessTokenKey."), so the scan
     * never picks up secrets.
     */
    public static final String ACCESS_TOKEN_BANDANA_KEY_PREFIX = "com.selratec.confluence.plugins.oauth.accessTokenKey.";
    private static final String ACCESS_TOKEN_SECRET_BANDANA_KEY_PREFIX = "com.selratec.confluence.plugins.oauth.accessTokenSecret.";

    private static final String REQUEST_TOKEN_BANDANA_KEY_PREFIX = "com.selratec.confluence.plugins.oauth.requestToken.";
    private static final String REQUEST_TOKEN_SECRET_BANDANA_KEY_PREFIX = "com.selratec.confluence.plugins.oauth.requestTokenSecret.";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in int arithmetic
     * before widening to long.
     */
    private static final long MAX_CONFLUENCE_IDS_BY_TOKENS_TIME = 24 * 60 * 60 * 1000;

    /**
     * Fallback credentials used only by getOpenOAuthService when no key or secret is stored.
     */
    private final String OPEN_CONSUMER_KEY = "YOUR_OPEN_CONSUMER_KEY";
    private final String OPEN_CONSUMER_SECRET = "YOUR_OPEN_CONSUMER_SECRET";

    /**
     * Static, so the cache and its timestamps are shared by every instance, and guarded by the
     * class lock; initially null until the first rebuild.
     */
    private static volatile Map<String, String> confluenceIdsByTokens;
    /**
     * Zero means never built. The first getConfluenceIdsByTokens call therefore sees a difference
     * of about the current epoch time, far above one day, and builds the map. It is read and
     * written only under the class lock.
     */
    private static long confluenceIdsByTokensTime = 0L;
    /**
     * Starts at class-load time and is set on each user-based token save or delete. A cache built
     * earlier than this value counts as stale.
     */
    private static volatile long lastTokenSaveTime = System.currentTimeMillis();

    private BandanaManager bandanaManager;
    private SettingsManager settingsManager;
    private PersonalInformationManager personalInformationManager;

    /**
     * Per-instance lazy caches. A stored null is re-read from Bandana on every call, while a
     * non-null value stays fixed here even if another instance later changes Bandana.
     */
    private String consumerKey;
    private String consumerSecret;
    private String consumerAccountId;

    public OauthManager(BandanaManager bandanaManager, SettingsManager settingsManager, PersonalInformationManager personalInformationManager)
    {
        this.bandanaManager = bandanaManager;
        this.settingsManager = settingsManager;
        this.personalInformationManager = personalInformationManager;
    }

    public OAuthService getOAuthService(String returnUrl)
    {
        return getOAuthService(returnUrl, false);
    }

    public OAuthService getOpenOAuthService()
    {
        // Carries no returnUrl parameter and always uses header signing, unlike getOAuthService.
        String callbackUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/authorize.action";
        String consumerKey;
        String consumerSecret;

        // Key and secret fall back independently, so a stored key can be paired with the fallback
        // secret.
        if(!hasConsumerKey())
        {
            consumerKey = OPEN_CONSUMER_KEY;
        }
        else
        {
            consumerKey = getConsumerKey();
        }

        if(!hasConsumerSecret())
        {
            consumerSecret = OPEN_CONSUMER_SECRET;
        }
        else
        {
            consumerSecret = getConsumerSecret();
        }

        return new ServiceBuilder()
            .provider(LucidApi.class)
            .apiKey(consumerKey)
            .apiSecret(consumerSecret)
            .callback(callbackUrl)
            .signatureType(SignatureType.Header)
            .build();
    }

    public OAuthService getOAuthService(String returnUrl, boolean useQueryString)
    {
        // For example, returnUrl "/pages/x?a=1" is encoded as "%2Fpages%2Fx%3Fa%3D1" and appended
        // as the returnUrl query parameter. Null or empty input adds no parameter.
        String callbackUrl = settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/authorize.action";

        if(returnUrl != null && !returnUrl.equals(""))
        {
            try
            {
                callbackUrl = callbackUrl + "?returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8");
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new RuntimeException(ex);
            }
        }

        String consumerKey = getConsumerKey();
        String consumerSecret = getConsumerSecret();

        // Both missing-key and missing-secret cases throw the same message, so callers cannot tell
        // which one is absent.
        if(consumerKey == null || consumerKey.equals(""))
        {
            throw new OAuthConfigurationException("Key or secret not set");
        }
        else if(consumerSecret == null || consumerSecret.equals(""))
        {
            throw new OAuthConfigurationException("Key or secret not set");
        }

        return new ServiceBuilder()
            .provider(LucidApi.class)
            .apiKey(consumerKey)
            .apiSecret(consumerSecret)
            .callback(callbackUrl)
            .signatureType(useQueryString ? SignatureType.QueryString : SignatureType.Header)
            .build();
    }

    public OAuthService getOAuthService()
    {
        return getOAuthService(null);
    }

    public long getUserId(User user)
    {
        // Uses the personal-information id, not the username, as the numeric suffix of every
        // per-user Bandana key.
        return personalInformationManager.getPersonalInformation(user).getId();
    }

    public void saveAccessToken(User user, Token accessToken)
    {
        if(user == null)
            return;

        long userId = this.getUserId(user);
        bandanaManager.setValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_BANDANA_KEY_PREFIX + userId, accessToken.getToken());
        bandanaManager.setValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId, accessToken.getSecret());
        // Marks the token-to-id cache stale, so the next getConfluenceIdsByTokens call rescans and
        // includes this token.
        lastTokenSaveTime = System.currentTimeMillis();
    }

    public Token getStoredAccessToken(User user)
    {
        if(user == null)
            return null;

        long userId = this.getUserId(user);
        return this.getStoredAccessTokenByUserId(userId);
    }

    public Token getStoredAccessTokenByUserId(long userId)
    {
        // The secret may come back null while the key exists; a Token is still built whenever the
        // key is non-null.
        String accessTokenKey = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_BANDANA_KEY_PREFIX + userId);
        String accessTokenSecret = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId);

        if(accessTokenKey != null)
            return new Token(accessTokenKey, accessTokenSecret);
        else
            return null;
    }

    public void deleteStoredAccessToken(User user)
    {
        if(user == null)
            return;

        long userId = this.getUserId(user);
        this.deleteStoredAccessTokenByUserId(userId);
        lastTokenSaveTime = System.currentTimeMillis();
    }

    /**
     * Unlike deleteStoredAccessToken, this does not update lastTokenSaveTime. The cache can
     * therefore keep the removed token until a later save or the one-day age limit triggers a
     * rebuild.
     */
    public void deleteStoredAccessTokenByUserId(long userId)
    {
        bandanaManager.removeValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_BANDANA_KEY_PREFIX + userId);
        bandanaManager.removeValue(new ConfluenceBandanaContext(), ACCESS_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId);
    }

    /**
     * Request tokens are not scanned into the token-to-id cache, so saving one leaves
     * lastTokenSaveTime unchanged.
     */
    public void saveRequestToken(User user, Token requestToken)
    {
        if(user == null)
            return;

        long userId = this.getUserId(user);
        bandanaManager.setValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_BANDANA_KEY_PREFIX + userId, requestToken.getToken());
        bandanaManager.setValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId, requestToken.getSecret());
    }

    public void deleteStoredRequestToken(User user)
    {
        if(user == null)
            return;

        long userId = this.getUserId(user);

        bandanaManager.removeValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_BANDANA_KEY_PREFIX + userId);
        bandanaManager.removeValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId);
    }

    public Token getStoredRequestToken(User user)
    {
        if(user == null)
            return null;

        Token token = null;
        long userId = this.getUserId(user);
        String requestTokenKey = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_BANDANA_KEY_PREFIX + userId);
        String requestTokenSecret = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), REQUEST_TOKEN_SECRET_BANDANA_KEY_PREFIX + userId);

        if(requestTokenKey != null)
        {
            token = new Token(requestTokenKey, requestTokenSecret);
        }

        return token;
    }

    public Token getAdminToken()
    {
        // The admin id is stored as a string user id. A non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        String adminId = (String)bandanaManager.getValue(new ConfluenceBandanaContext(),
            "com.selratec.confluence.plugins.auto-provision-admin-id");

        if(adminId != null && !"".equals(adminId))
        {
            return getStoredAccessTokenByUserId(Long.parseLong(adminId));
        }
        else
        {
            return null;
        }
    }

    public void deleteStoredAdminToken()
    {
        String adminId = (String)bandanaManager.getValue(new ConfluenceBandanaContext(),
            "com.selratec.confluence.plugins.auto-provision-admin-id");

        if(adminId != null && !"".equals(adminId))
        {
            // Removes the admin id first and then that user's access token and secret, through the
            // method that leaves the cache timestamp untouched.
            bandanaManager.removeValue(new ConfluenceBandanaContext(), "com.selratec.confluence.plugins.auto-provision-admin-id");
            deleteStoredAccessTokenByUserId(Long.parseLong(adminId));
        }
    }

    public Map<String, String> getConfluenceIdsByTokens()
    {
        // Locks the class, as the cache is static, so separate instances exclude each other too.
        synchronized(OauthManager.class)
        {
            long now = System.currentTimeMillis();
            long diff = now - confluenceIdsByTokensTime;

            // The age check comes first. Either branch runs the same rebuild, so a map is rebuilt
            // at most once per call even when both conditions hold.
            if(diff > MAX_CONFLUENCE_IDS_BY_TOKENS_TIME)
            {
                // Get the latest list by rebuilding the hashmap
                buildConfluenceIdsByTokens();
            }
            else if(confluenceIdsByTokensTime < lastTokenSaveTime)
            {
                // Get the latest list because an access token has been added and our list is out of date
                buildConfluenceIdsByTokens();
            }
        }

        // Reads the volatile field after leaving the lock. A concurrent rebuild swaps in a whole
        // new map rather than changing the returned one.
        return confluenceIdsByTokens;
    }

    public static long getLastTokenSaveTime()
    {
        return lastTokenSaveTime;
    }

    private void buildConfluenceIdsByTokens()
    {
        // The scan's start time, so a token saved during the scan is newer than the cache.
        long buildTime = System.currentTimeMillis();
        Map<String, String> newConfluenceIdsByTokens = new HashMap<String, String>();

        // Scans every key in the global context, so the cost grows with everything stored there,
        // not just tokens.
        for(String bandanaKey : bandanaManager.getKeys(new ConfluenceBandanaContext()))
        {
            if(bandanaKey != null && bandanaKey.startsWith(OauthManager.ACCESS_TOKEN_BANDANA_KEY_PREFIX))
            {
                String accessTokenKey = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
                // For example, key prefix + "42" splits on dots and its last part, "42", becomes
                // the user id. Two users with the same token value collapse into one entry, with
                // the later one scanned winning.
                String[] parts = bandanaKey.split("\\.");

                if(parts.length > 0)
                {
                    String userId = parts[parts.length-1];
                    newConfluenceIdsByTokens.put(accessTokenKey, userId);
                }
            }
        }

        // The timestamp and the map are assigned only after the scan, so readers never see a
        // partly filled map.
        confluenceIdsByTokensTime = buildTime;
        confluenceIdsByTokens = newConfluenceIdsByTokens;
    }

    public Map<String, String> getTokensByConfluenceIds()
    {
        Map<String, String> confluenceIdsByTokens = getConfluenceIdsByTokens();
        return getTokensByConfluenceIds(confluenceIdsByTokens);
    }

    /**
     * Inverts the map. Ids are unique keys here only because each id has one stored token;
     * duplicates would keep whichever entry the HashMap iteration reaches last.
     */
    public Map<String, String> getTokensByConfluenceIds(Map<String, String> confluenceIdsByTokens)
    {
        Map<String, String> tokensByConfluenceIds = new HashMap<String, String>();

        for(Map.Entry<String, String> tokenAndId : confluenceIdsByTokens.entrySet())
        {
            tokensByConfluenceIds.put(tokenAndId.getValue(), tokenAndId.getKey());
        }

        return tokensByConfluenceIds;
    }

    public String getConsumerKey()
    {
        if(consumerKey == null) {
            consumerKey = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), CONSUMER_KEY_BANDANA_KEY);
        }
        return consumerKey;
    }

    public boolean hasConsumerKey() {
        // Treats an empty string the same as null, matching the checks in getOAuthService.
        String consumerKeyValue = getConsumerKey();
        return consumerKeyValue != null && !consumerKeyValue.isEmpty();
    }

    public void setConsumerKey(String key) {
        consumerKey = key;
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONSUMER_KEY_BANDANA_KEY, consumerKey);
    }

    public boolean hasConsumerSecret() {
        String consumerSecretValue = getConsumerSecret();
        return consumerSecretValue != null && !consumerSecretValue.isEmpty();
    }

    public String getConsumerSecret() {
        if(consumerSecret == null) {
            consumerSecret = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), CONSUMER_SECRET_BANDANA_KEY);
        }
        return consumerSecret;
    }

    public void setConsumerSecret(String secret) {
        consumerSecret = secret;
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONSUMER_SECRET_BANDANA_KEY, consumerSecret);
    }

    public String getConsumerAccountId()
    {
        if(consumerAccountId == null)
        {
            consumerAccountId = (String)bandanaManager.getValue(new ConfluenceBandanaContext(), CONSUMER_ACCOUNT_ID_BANDANA_KEY);
        }

        return consumerAccountId;
    }

    /**
     * Each setter writes its field and Bandana in turn. A failure partway leaves the earlier
     * values already stored.
     */
    public void storeConsumerInfo(String consumerKey, String consumerSecret, String consumerAccountId)
    {
        setConsumerKey(consumerKey);
        setConsumerSecret(consumerSecret);
        setConsumerAccountId(consumerAccountId);
    }

    public void setConsumerAccountId(String accountId)
    {
        consumerAccountId = accountId;
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONSUMER_ACCOUNT_ID_BANDANA_KEY, consumerAccountId);
    }

    public void deleteStoredConsumerAccountId()
    {
        // Writes back the key and secret, read from Bandana first where this instance has not
        // cached them.
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONSUMER_KEY_BANDANA_KEY, getConsumerKey());
        bandanaManager.setValue(new ConfluenceBandanaContext(), CONSUMER_SECRET_BANDANA_KEY, getConsumerSecret());
        bandanaManager.removeValue(new ConfluenceBandanaContext(), CONSUMER_ACCOUNT_ID_BANDANA_KEY);
        // Clearing the field forces the next getConsumerAccountId call to re-read Bandana, which
        // now returns null.
        consumerAccountId = null;
    }
}
