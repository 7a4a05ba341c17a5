/*
 * Builds a signed link that sends the user to the remote editor for an attached diagram, with a
 * callback to the updateDiagram action for the same page and attachment. calculateEditUrl signs a
 * describe request for docId with the user's stored access token and reads the first edit URL from
 * the XML response. It then signs that URL again with a callback query parameter, and the result
 * becomes redirectURL. On a 401 or 403 it instead finds who last modified the matching attachment,
 * so the access-denied view can name them. EditModeEnsureAccess also creates this class directly,
 * sets docId and page, and calls calculateEditUrl with its own callback.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.client.DocumentResponse;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;
import com.selratec.confluence.plugins.util.LucidUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditDiagram extends EnsureAccessAction
{
    private static final Logger log = LoggerFactory.getLogger(EditDiagram.class);

    /**
     * Holds the page set through the overridden setPage, and both the callback and the return URL
     * read its id.
     */
    private AbstractPage page;
    /**
     * Stored URL-encoded by setName, so it can go straight into query strings but must be decoded
     * before it is compared with file names.
     */
    private String name;
    private String docId;
    private String redirectURL;
    private String lastModifierFullName;
    private String lastModifierURL;

    public EditDiagram(
        BandanaManager bandanaManager,
        SettingsManager settingsManager,
        OauthManager oauthManager,
        LucidClient lucidClient,
        PersonalInformationManager personalInformationManager
    )
    {
        super(
            bandanaManager,
            settingsManager,
            oauthManager,
            lucidClient,
            personalInformationManager
        );
    }

    @Override
    protected String executeEnsureAccess()
    {
        // With base URL B, page 42 and name "my diagram", the callback is B, then the
        // updateDiagram action path, then ?pageId=42&attachment=my+diagram.
        String callbackURL = settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/selratec/updateDiagram.action";
        callbackURL = callbackURL + "?pageId=" + page.getId() + "&attachment=" + name;
        return calculateEditUrl(callbackURL);
    }

    public String calculateEditUrl(String callbackURL)
    {
        Token accessToken = oauthManager.getStoredAccessToken(getRemoteUser());
        // The service is built with getReturnUrl, which points back at this action with the same
        // pageId, docId and name.
        OAuthService service = oauthManager.getOAuthService(getReturnUrl());

        try
        {
            OAuthRequest documentRequest = new OAuthRequest(Verb.GET, LucidApi.BASE_URL + "/documents/describe/" + docId);
            // The describe response body is parsed as XML by DocumentResponse.
            documentRequest.addHeader("Content-Type", "application/xml");

            service.signRequest(accessToken, documentRequest);
            Response docResponse = documentRequest.send();
            if (docResponse.getCode() == 200)
            {
                String responseXML = docResponse.getBody();
                DocumentResponse document = new DocumentResponse(responseXML);
                // Only the first edit URL in the response is used.
                String unsignedRedirectURL = document.getEditUrl(0);
                // Sign the edit URL together with its callback parameter
                OAuthService queryService = oauthManager.getOAuthService(null, true);
                // The callback is added before signing so the signature covers it, and
                // getCompleteUrl returns the URL with its full query string.
                OAuthRequest request = new OAuthRequest(Verb.GET, unsignedRedirectURL);
                request.addQuerystringParameter("callback", callbackURL);
                queryService.signRequest(accessToken, request);
                redirectURL = request.getCompleteUrl();
                return "success";
            }
            else if ((docResponse.getCode() == 401) || (docResponse.getCode() == 403))
            {
                // The lookup runs only on 401 or 403, so the last-modifier fields stay null on
                // every other path.
                readLastModifiedInfo();
                return "access-denied";
            }
            else
            {
                try
                {
                    // Other status codes always give failure. The inner try only decides which log
                    // message is written, depending on whether the body parses.
                    String responseXML = docResponse.getBody();
                    new DocumentResponse(responseXML);
                    log.error("Failed to create new Selratec document. Response Code:" +
                        docResponse.getCode() + " Reason:");
                    return "failure";
                }
                catch (Exception e)
                {
                    log.error("Failed to create new Selratec document. Response Code:" +
                        docResponse.getCode());
                    return "failure";
                }
            }
        }
        catch (OAuthException e)
        {
            // Any OAuthException from signing or sending keeps its trace and deletes the stored
            // token of a logged-in user.
            stackTrace = LucidUtil.getStackTrace(e);
            log.error("Unexpected oauth error using access token for user " +
                (getRemoteUser() != null ? getRemoteUser().getName() : null) + ".  Deleting access token.", e);
            if (getRemoteUser() != null)
            {
                oauthManager.deleteStoredAccessToken(getRemoteUser());
            }
            return "failure";
        }
    }

    private void readLastModifiedInfo()
    {
        List<Attachment> allAttachments = getPage().getAttachments();
        Attachment attachment = null;
        try {
            // The name is decoded back to a file name and the first attachment whose name starts
            // with it wins, so "diagram" matches "diagram.png" and "diagram2.png", whichever comes
            // first in the list.
            String attachmentName = URLDecoder.decode(name, "UTF-8");
            for (Attachment currAttachment : allAttachments) {
                if (currAttachment.getFileName().startsWith(attachmentName)) {
                    attachment = currAttachment;
                    break;
                }
            }
            if (attachment != null) {
                String lastModifierUsername = attachment.getLastModifierName();
                // The full name and the profile path both come from the last modifier's personal
                // information, and the path is joined to the base URL.
                lastModifierFullName = personalInformationManager.getPersonalInformation(
                    getUser(lastModifierUsername)).getFullName();
                lastModifierURL = settingsManager.getGlobalSettings().getBaseUrl() +
                    personalInformationManager.getPersonalInformation(
                        getUser(lastModifierUsername)
                    ).getUrlPath();
            }
        } catch (UnsupportedEncodingException e) {

        }
    }

    @Override
    public AbstractPage getPage()
    {
        return this.page;
    }

    @Override
    public void setPage(AbstractPage page)
    {
        this.page = page;
    }

    @Override
    public boolean isPageRequired()
    {
        return true;
    }

    @Override
    public boolean isLatestVersionRequired()
    {
        return true;
    }

    @Override
    public String getReturnUrl()
    {
        // With base URL B, page 42, docId d1 and the encoded name my+diagram, this gives B, then
        // the editDiagram action path, then ?pageId=42&docId=d1&name=my+diagram.
        return new StringBuilder()
            .append(settingsManager.getGlobalSettings().getBaseUrl())
            .append("/plugins/selratec/editDiagram.action")
            .append("?pageId=").append(page.getId())
            .append("&docId=").append(docId)
            .append("&name=").append(name)
            .toString();
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }

    public void setName(String name)
    {
        try
        {
            // The name is encoded at once, so "my diagram.png" is stored as "my+diagram.png". Java
            // always supports UTF-8, so the raw fallback applies only in theory.
            this.name = URLEncoder.encode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            this.name = name;
        }
    }

    public void setDocId(String docId)
    {
        this.docId = docId;
    }

    @Override
    public String getAuthorizeUrl()
    {
        // Returns the inherited authorizeUrl field as it is.
        return authorizeUrl;
    }

    public String getRedirectURL()
    {
        return redirectURL;
    }

    public String getLastModifierFullName()
    {
        return lastModifierFullName;
    }

    public String getLastModifierURL()
    {
        return lastModifierURL;
    }

}
