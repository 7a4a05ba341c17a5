/*
 * Calls the remote document service's REST endpoints with scribe OAuth signing, acting for the
 * Confluence user bound to the current thread. Document retrieval runs in a fixed chain:
 * getFullDocument describes the document, then fetches one image stream per page, then the
 * document state, and bundles all three. User and account calls share the account ID cached in
 * OauthManager, which getAccountId fills from the first account that getAccounts returns. Calls
 * that need no user sign with a blank token, and user creation can use a stored admin token that
 * is dropped when the service rejects it. Most failures surface as LucidApiException carrying the
 * URL, status code and body.
 */
package com.selratec.confluence.plugins.client;

import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.datacontract.Account;
import com.selratec.confluence.plugins.datacontract.User;
import com.selratec.confluence.plugins.oauth.OauthManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the Selratec REST calls used by the plugin, signing each request with scribe OAuth;
 * user-scoped calls use the stored access token of the Confluence user on the current thread.
 */
public class LucidClient
{

    private static final Logger log = LoggerFactory.getLogger(LucidClient.class);

    /**
     * Supplies the OAuth services, the per-user and admin tokens, the consumer key and the cached
     * account ID, and every request in this class goes through it.
     */
    private OauthManager oauthManager;
    private PermissionManager permissionManager;
    PersonalInformationManager personalInformationManager;

    public LucidClient(OauthManager oauthManager,
                       PermissionManager permissionManager,
                       PersonalInformationManager personalInformationManager)
    {
        this.oauthManager = oauthManager;
        this.permissionManager = permissionManager;
        this.personalInformationManager = personalInformationManager;
    }

    /**
     * Gets the document along with the images based on the page count in the details for the given document ID
     *
     * @param documentId The document id you want to retrieve
     * @return All the data for the document as a FullDocument
     */
    public FullDocument getFullDocument(String documentId) throws IOException
    {
        // getLucidDocument returns null only when getAccessToken finds no token, because any HTTP
        // failure throws instead, so a null here points at the token.
        DocumentResponse document = getLucidDocument(documentId);

        if (document == null)
        {
            throw new LucidApiException("Unable to retrieve doc " + documentId + ".  Access token is probably invalid");
        }

        // Index 0 selects the first entry of the description, and a zero page count stops before
        // any image or state request is sent.
        if (document.getPageCount(0) == 0)
        {
            throw new LucidApiException("No pages found for document [" + document.getDocumentId(0) + "]");
        }

        List<InputStream> images = this.getImages(document);

        // The state is fetched last, after all image requests have been sent.
        String state = getState(documentId);

        return new FullDocument(document, images, state);
    }

    /**
     * Returns the raw body of the docState call, or null without sending anything when there is no
     * token. A 302 skips the body parse and goes straight to the generic exception. Any other
     * non-200 first tries to read an error message from the body, so a 404 whose body yields
     * message m becomes "Failed to get document at URL [...]. m".
     */
    private String getState(String documentId)
    {
        Token accessToken = getAccessToken();

        if (accessToken == null)
        {
            return null;
        }

        OAuthService service = oauthManager.getOAuthService();

        OAuthRequest request = new OAuthRequest(Verb.GET, LucidApi.BASE_URL + "/api/docState/" + documentId + "?XDEBUG_SESSION_START=aaa");
        request.addHeader("Content-Type", "application/json");

        service.signRequest(accessToken, request);

        Response response = request.send();

        if (response.getCode() != 200)
        {
            if (response.getCode() != 302)
            {
                // there might be an error message within the response body
                DocumentResponse errorResponse = new DocumentResponse(response.getBody(), true);

                String message = errorResponse.getMessage(0);
                if (message != null)
                {
                    throw new LucidApiException("Failed to get document at URL [" + request.getUrl() + "]. "
                            + message);
                }
            }

            throw new LucidApiException("unable to get document state for [" + documentId + "] from URL [" + request.getUrl()
                    + "]."
                    + "  Response code was: " + response.getCode()
                    + " body: " + response.getBody());
        }

        return response.getBody();
    }

    /**
     * Adds the given user to the cached account with a form POST signed by the current user's
     * token. A 201 yields an empty UserResponse and a 403 yields one parsed from the body, which
     * has hasError set if the body contains an error element; every other code, 200 included,
     * throws LucidApiException with that code.
     */
    public UserResponse addUserToAccount(String userId)
    {
        Token accessToken = getAccessToken();
        OAuthService service = oauthManager.getOAuthService();

        // getAccountId may fetch the account list first, so this call can cost an extra request
        // before the POST.
        String url = LucidApi.BASE_URL + "/api/accounts/" + getAccountId() + "/users";

        OAuthRequest request = new OAuthRequest(Verb.POST, url);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addBodyParameter("user_id", userId);
        service.signRequest(accessToken, request);
        Response response = request.send();

        if (response.getCode() == 201)
            return new UserResponse();

        if (response.getCode() != 403)
        {
            throw new LucidApiException("Unable to add users to team [" + url + "]. " +
                    "Response status code: " + response.getCode() + ". " +
                    "Body: " + response.getBody(), response.getCode());
        }
        else
        {
            return new UserResponse(response.getBody());
        }

    }

    /**
     * Lists the users of the cached account; only 200 is accepted, and the response stream is
     * handed to DataContractParser.
     */
    public List<User> getUsers()
    {
        Token accessToken = getAccessToken();
        OAuthService service = oauthManager.getOAuthService();

        String url = LucidApi.BASE_URL + "/api/users?account_id=" + getAccountId();
        OAuthRequest request = new OAuthRequest(Verb.GET, url);
        service.signRequest(accessToken, request);
        Response response = request.send();
        if (response.getCode() != 200)
        {
            throw new LucidApiException("Unable to get users from URL [" + url + "]. " +
                    "Response status code: " + response.getCode() + ". " +
                    "Body: " + response.getBody(), response.getCode());
        }

        return DataContractParser.parseUsers(response.getStream());
    }

    public String getAccountId()
    {
        return getAccountId(false);
    }

    /**
     * Reads the account ID cached in OauthManager and refetches it when it is absent or when
     * noCache is true, storing the first account's ID back. If getAccounts returns an empty list,
     * the cached value is returned unchanged, so with noCache true and no accounts, the previously
     * stored ID comes back, or null if none was stored.
     */
    public String getAccountId(boolean noCache)
    {
        String accountId = oauthManager.getConsumerAccountId();

        if (accountId == null || noCache)
        {
            List<Account> accounts = getAccounts();

            if (accounts.size() > 0)
            {
                accountId = accounts.get(0).getId();
                oauthManager.setConsumerAccountId(accountId);
            }
        }

        return accountId;
    }

    /**
     * Lists the accounts for this consumer key. The request is signed with a blank token rather
     * than a user's, so it does not depend on a signed-in user.
     */
    public List<Account> getAccounts()
    {
        OAuthService service = oauthManager.getOAuthService();

        String url = LucidApi.BASE_URL + "/api/accounts?app_id=" + oauthManager.getConsumerKey();
        OAuthRequest request = new OAuthRequest(Verb.GET, url);
        service.signRequest(new Token("", ""), request);

        Response response = request.send();
        if (response.getCode() != 200)
        {
            throw new LucidApiException("Unable to get accounts from URL [" + url + "]. " +
                "Response status code: " + response.getCode() + ". " +
                "Body: " + response.getBody(), response.getCode());
        }

        return DataContractParser.parseAccounts(response.getStream());
    }

    /**
     * Lists the auth tokens for this consumer key, signed as the current user; the fully qualified
     * return type keeps the data-contract Token apart from scribe's Token imported above.
     */
    public List<com.selratec.confluence.plugins.datacontract.Token> getTokens()
    {
        Token accessToken = getAccessToken();
        OAuthService service = oauthManager.getOAuthService();

        String url = LucidApi.BASE_URL + "/api/auth_tokens?app_id=" + oauthManager.getConsumerKey();
        OAuthRequest request = new OAuthRequest(Verb.GET, url);
        service.signRequest(accessToken, request);

        Response response = request.send();
        if (response.getCode() != 200)
        {
            throw new LucidApiException("Unable to get tokens from URL [" + url + "]. " +
                    "Response status code: " + response.getCode() + ". " +
                    "Body: " + response.getBody(), response.getCode());
        }

        return DataContractParser.parseTokens(response.getStream());
    }

    /**
     * Gets the page images and state for an already described document
     *
     * @param document The document to get the pages for
     * @return All the data for the document as a FullDocument
     */
    public FullDocument getFullDocument(DocumentResponse document) throws IOException
    {
        if (document.getPageCount(0) == 0)
        {
            throw new LucidApiException("No pages found for document [" + document.getDocumentId(0) + "]");
        }

        List<InputStream> images = this.getImages(document);

        String state = getState(document.getDocumentId(0));

        return new FullDocument(document, images, state);
    }

    /**
     * Describes the document as the current user and wraps the body in a DocumentResponse. Returns
     * null only when no token is found; error handling matches getState, and a 302 in particular
     * never reaches the body parse.
     */
    public DocumentResponse getLucidDocument(String documentId)
    {
        Token accessToken = getAccessToken();

        if (accessToken == null)
        {
            return null;
        }

        OAuthService service = oauthManager.getOAuthService();

        OAuthRequest documentRequest = new OAuthRequest(Verb.GET, LucidApi.BASE_URL + "/documents/describe/" + documentId);
        documentRequest.addHeader("Content-Type", "application/xml");
        service.signRequest(accessToken, documentRequest);
        Response docResponse = documentRequest.send();

        if (docResponse.getCode() != 200)
        {
            if (docResponse.getCode() != 302)
            {
                // there might be an error message within the response body
                DocumentResponse errorResponse = new DocumentResponse(docResponse.getBody(), true);

                String message = errorResponse.getMessage(0);
                if (message != null)
                {
                    throw new LucidApiException("Failed to get document at URL [" + documentRequest.getUrl()
                            + "]. " + message);
                }
            }

            throw new LucidApiException("Unable to get document [" + documentId + "] from URL [" + documentRequest.getUrl()
                    + "]."
                    + "  Response code was: " + docResponse.getCode()
                    + " body: " + docResponse.getBody());
        }

        return new DocumentResponse(docResponse.getBody());
    }

    /**
     * Null when no user is bound to the request thread; otherwise it returns whatever OauthManager
     * has stored for that user.
     */
    private Token getAccessToken()
    {
        if (AuthenticatedUserThreadLocal.getUser() == null)
            return null;

        return oauthManager.getStoredAccessToken(AuthenticatedUserThreadLocal.getUser());
    }

    /**
     * Streams are returned open and unread, so closing them is up to the caller.
     */
    public List<InputStream> getImages(DocumentResponse document) throws IOException
    {
        Token accessToken = oauthManager.getStoredAccessToken(AuthenticatedUserThreadLocal.getUser());
        OAuthService service = oauthManager.getOAuthService();

        int pageCount = document.getPageCount(0);

        if (pageCount == 0)
        {
            throw new LucidApiException("No pages found for document [" + document.getDocumentId(0) + "]");
        }

        List<InputStream> images = new ArrayList<InputStream>();

        // Sends one signed GET per page in page order, numbered from 0 to pageCount - 1, so for 3
        // pages it requests .../0/1200, .../1/1200 and .../2/1200. A page whose response gives no
        // stream is skipped, which shifts later images down so list positions no longer match page
        // numbers.
        for (int i = 0; i < pageCount; i++)
        {
            // get images from SelraTec
            OAuthRequest imageRequest = new OAuthRequest(Verb.GET, LucidApi.BASE_URL + "/documents/image/" + document.getDocumentId(0) + "/" + i + "/1200");
            imageRequest.addHeader("Content-Type", "application/xml");
            service.signRequest(accessToken, imageRequest);
            Response response = imageRequest.send();
            InputStream is = response.getStream();

            if (is != null)
            {
                images.add(is);
            }
        }

        return images;
    }

    /**
     * Creates a user under the consumer's account when an admin token is stored, otherwise as a
     * free user. A 401 with the admin token deletes that token and retries once as a free user,
     * and a 401 that remains after that becomes an OAuthException. Every other status, error codes
     * included, is parsed into a UserResponse, so callers must check hasError.
     */
    public UserResponse provisionUserAccount(String email,
        String firstName,
        String lastName)
    {
        Response response = null;

        Token adminToken = oauthManager.getAdminToken();

        if (adminToken == null)
        {
            response = makeCreateUserCall(email, firstName, lastName, null);
        }
        else
        {
            response = makeCreateUserCall(email, firstName, lastName, adminToken);

            // The stored token is deleted before the retry, so later calls take the free path
            // directly until a new admin token is stored.
            if (response.getCode() == 401) {
                oauthManager.deleteStoredAdminToken();
                // if unauthorized, drop the admin token and retry without it
                response = makeCreateUserCall(email, firstName, lastName, null);
            }
        }

        if (response.getCode() == 401)
            throw new OAuthException(response.getBody());

        return new UserResponse(response.getBody());
    }

    /**
     * Sends exactly one POST per call and returns the raw Response without checking its status,
     * leaving that to provisionUserAccount.
     */
    private Response makeCreateUserCall(String email,
        String firstName,
        String lastName,
        Token adminToken)
    {
        OAuthService service = oauthManager.getOAuthService();

        OAuthRequest request = new OAuthRequest(Verb.POST, LucidApi.BASE_URL + "/api/users");
        request.addBodyParameter("email", email);
        request.addBodyParameter("first_name", firstName);
        request.addBodyParameter("last_name", lastName);

        // No admin token so create a free user
        if (adminToken == null)
        {
            request.addBodyParameter("level", "free");
            service.signRequest(new Token("", ""), request);
            return request.send();
        }
        // We have an admin token so create the user under the consumer's account
        else
        {
            // Resolving the account ID may itself send a GET to the accounts endpoint before this
            // POST.
            request.addBodyParameter("account_id", getAccountId());
            service.signRequest(adminToken, request);
            return request.send();
        }
    }

    /**
     * Probes the token with a POST to the access endpoint. Only 200 counts as valid, so any other
     * code, redirects included, gives false, while exceptions thrown by send propagate to the
     * caller.
     */
    public boolean isValidAccessToken(Token accessToken)
    {
        if (accessToken == null)
            return false;

        OAuthService service = oauthManager.getOAuthService();

        OAuthRequest request = new OAuthRequest(Verb.POST, LucidApi.BASE_URL + "/api/access");
        service.signRequest(accessToken, request);

        Response response = request.send();

        return response.getCode() == 200;
    }

    private void addMultipartFormData(OutputStream outputStream, String name, byte[] bytes) throws IOException
    {
        addMultipartFormData(outputStream, name, bytes, null);
    }

    /**
     * Writes one part after a delimiter: disposition headers, blank line, the raw bytes, then CRLF
     * and the next delimiter without a trailing line break.
     */
    private void addMultipartFormData(OutputStream outputStream, String name, byte[] bytes, String filename)
        throws IOException
    {
        // Must equal the boundary literal in getVisioFileViewUrl, because that is the value the
        // Content-Type header announces; if the two differ, the server cannot split the parts.
        String boundary = "1234432123443211234421";

        StringBuilder beforeContent = new StringBuilder();
        // The header text, including name and filename, is encoded with the platform default
        // charset through getBytes().
        beforeContent.append(String.format("Content-Disposition: form-data; name=\"%s\"", name));
        if (filename != null)
        {
            beforeContent.append(String.format("; filename=\"%s\"", filename));
        }
        beforeContent.append("\r\n\r\n");

        StringBuilder afterContent = new StringBuilder();
        afterContent.append("\r\n");
        afterContent.append("--");
        afterContent.append(boundary);

        outputStream.write(beforeContent.toString().getBytes());
        outputStream.write(bytes);
        outputStream.write(afterContent.toString().getBytes());
    }

    /**
     * Uploads the attachment as multipart form data with a nosso field and the file, and returns
     * the viewer value from the JSON reply. It uses getOpenOAuthService and a blank token rather
     * than the user's token. The whole attachment is buffered in memory before sending, and any
     * failure while building the body or reading the reply is logged and gives null.
     */
    public String getVisioFileViewUrl(Attachment attachment)
    {
        String boundary = "1234432123443211234421";

        OAuthService service = oauthManager.getOpenOAuthService();

        OAuthRequest request = new OAuthRequest(Verb.POST, LucidApi.BASE_URL + "/visio/conversions");

        byte[] payload = null;
        try
        {
            // With boundary B, the body reads --B CRLF, the nosso part, CRLF --B, CRLF, the file
            // part, CRLF --B, and the final -- turns that last delimiter into the closing --B--.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // The body opens with the first delimiter; each part then ends with the next one.
            byteStream.write(("--" + boundary + "\r\n").getBytes());
            addMultipartFormData(byteStream, "nosso", "true".getBytes());
            // Ends the delimiter line written by the first part, so the second part's headers
            // start on their own line.
            byteStream.write("\r\n".getBytes());
            // The attachment stream is closed even if reading it fails, and that failure then
            // falls to the catch below, which returns null.
            try (InputStream content = attachment.getContentsAsStream())
            {
                addMultipartFormData(byteStream, "file", IOUtils.toByteArray(content), attachment.getFileName());
            }
            byteStream.write("--".getBytes());
            payload = byteStream.toByteArray();
        }
        catch (Exception e)
        {
            log.warn("Request failed to Selratec servers", e);
            return null;
        }

        request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        request.addPayload(payload);

        service.signRequest(new Token("", ""), request);
        Response response = request.send();

        // Whatever the status code, a body that is not JSON with a string viewer field yields null
        // below.
        String body = response.getBody();
        try
        {
            JSONObject obj = new JSONObject(body);
            return obj.getString("viewer");
        }
        catch (Exception e)
        {
            log.warn("Exception caught reading Selratec response. Body: " + body, e);
            return null;
        }
    }
}
