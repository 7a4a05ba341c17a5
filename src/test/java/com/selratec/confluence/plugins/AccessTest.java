/*
 * End-to-end tests run against the servers that Servers.start brings up. They cover an admin
 * setting the consumer key and secret, and users getting an access token either by creating a
 * Selratec account or by linking one through the OAuth authorize round trip. Each test uses its
 * own page id and user. The stored configuration carries over from one test to the next, so tests
 * that need a working consumer call configure first.
 */
package com.selratec.confluence.plugins;

import static com.selratec.confluence.plugins.Servers.CONFIGURE;
import static com.selratec.confluence.plugins.Servers.HOST;
import static com.selratec.confluence.plugins.Servers.SERVICE;
import static com.selratec.confluence.plugins.Servers.configure;
import static com.selratec.confluence.plugins.Servers.page;
import static com.selratec.confluence.plugins.Servers.stored;
import static com.selratec.confluence.plugins.Servers.user;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selratec.confluence.plugins.Servers.Browser;
import com.selratec.confluence.plugins.Servers.Response;
import com.selratec.confluence.plugins.admin.LucidConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.scribe.model.Token;

/**
 * Configuring the plugin, and a user getting access: a new account, or a linked one.
 */
public class AccessTest
{
    /**
     * The base URL of the insert action; each test appends its page id and flags such as
     * linkAccount or createAccount.
     */
    private static final String INSERT = HOST + "/plugins/selratec/insertDiagram.action?pageId=";

    @BeforeClass
    public static void start() throws Exception
    {
        Servers.start();
    }

    @Test
    public void configuringChecksTheKeyAndSecretAndStoresThemWithTheAccount()
    {
        // Form fields are sent as name, value pairs: key, secret and viewer.
        Response response = new Browser("admin").post(CONFIGURE, "key", "other-key", "secret", "other-secret",
            "viewer", "richViewer");

        assertThat(response.body, containsString("now configured"));
        assertEquals("other-key", stored().getConsumerKey());
        assertEquals("other-secret", stored().getConsumerSecret());
        // A key and secret that are accepted also store the consumer's account id.
        assertEquals("101", stored().getConsumerAccountId());
        // Sending viewer=richViewer makes the rich viewer the default.
        assertTrue(LucidConfig.retrieveRichViewerDefault(Servers.host.confluence));
    }

    @Test
    public void aWrongSecretIsRefusedAndAccessThenNeedsConfiguration()
    {
        Response response = new Browser("admin").post(CONFIGURE, "key", "test-key", "secret", "wrong");

        assertThat(response.body, containsString("Invalid API key or secret"));
        // A refused secret leaves no account id stored. The insert page then asks for
        // configuration instead of starting the link.
        assertNull(stored().getConsumerAccountId());
        page(30, "");
        assertThat(new Browser("dave").get(INSERT + "30&linkAccount=true").body,
            containsString("configuration needed"));
    }

    @Test
    public void withoutATokenAccountsAreOfferedAndCreatingOneStoresItsToken()
    {
        configure();
        page(31, "");
        assertThat(new Browser("carol").get(INSERT + "31").body, containsString("Create a free Selratec account"));

        // createAccount=true stores carol's token and redirects to the service's document picker,
        // with the new token in the URL.
        Response response = new Browser("carol").get(INSERT + "31&createAccount=true");

        Token token = stored().getStoredAccessToken(user("carol"));
        assertNotNull(token);
        assertThat(response.location, startsWith(SERVICE + "/documents/external?callback="));
        assertThat(response.location, containsString("oauth_token=" + token.getToken()));
    }

    @Test
    public void anEmailInUseIsAClash()
    {
        configure();
        page(32, "");
        // dave registers the address first, so gina's attempt with the same address is the clash.
        new Browser("dave").post(INSERT + "32", "email", "shared@example.org");

        Response response = new Browser("gina").post(INSERT + "32", "email", "shared@example.org");

        assertThat(response.body, containsString("already uses the e-mail shared@example.org"));
        // The clash keeps dave's token and stores none for gina.
        assertNotNull(stored().getStoredAccessToken(user("dave")));
        assertNull(stored().getStoredAccessToken(user("gina")));
    }

    @Test
    public void linkingExchangesTheApprovedRequestTokenAndForgettingDeletesTheToken()
    {
        configure();
        page(33, "");
        Browser bob = new Browser("bob");

        // Linking stores a request token and sends bob to the service to authorize it.
        Response authorize = bob.get(INSERT + "33&linkAccount=true");
        String requestToken = stored().getStoredRequestToken(user("bob")).getToken();
        assertEquals(SERVICE + "/oauth/authorize?oauth_token=" + requestToken, authorize.location);
        Response approved = bob.post(SERVICE + "/oauth/authorize", "oauth_token", requestToken, "email", "bob@example.org");
        // Following the service's redirect exchanges the request token for an access token and
        // returns bob to the insert page.
        Response back = bob.get(approved.location);

        assertEquals(INSERT + "33", back.location);
        // Once the request token has been exchanged, calling authorize again shows an error.
        assertThat(bob.get(HOST + "/plugins/selratec/authorize.action").body, containsString("Selratec error"));
        assertNotNull(stored().getStoredAccessToken(user("bob")));
        assertNull(stored().getStoredRequestToken(user("bob")));

        // deleteMyToken=true removes the stored access token.
        bob.get(INSERT + "33&deleteMyToken=true");
        assertNull(stored().getStoredAccessToken(user("bob")));
    }

    @Test
    public void theLoadingPageShows()
    {
        assertThat(new Browser("alice").get(HOST + "/plugins/selratec/loading.action").body, containsString("Loading"));
    }
}
