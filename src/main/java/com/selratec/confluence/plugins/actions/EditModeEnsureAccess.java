/*
 * Decides where the editor iframe should go. With a document id it reuses EditDiagram's edit-URL
 * logic with the callback value "pmt". Without one it points at the remote service's external
 * document list. The redirect URL and last-modifier details from EditDiagram are copied into this
 * action's own fields for its views. The document-list URL is signed with the user's stored access
 * token when one exists and is left unsigned otherwise.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.oauth.OauthManager;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditModeEnsureAccess extends EnsureAccessAction
{
    private static final Logger log = LoggerFactory.getLogger(EditModeEnsureAccess.class);

    /**
     * The callback parameter is already in the query string, so signing only adds to it.
     */
    private static final String externalDocsUrl = LucidApi.BASE_URL + "/documents/external?callback=pmt";
    private String documentId;
    private String redirectURL = null;
    private String lastModifierFullName;
    private String lastModifierURL;

    public EditModeEnsureAccess(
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
        // Stays success on the document-list branch, which makes no remote call.
        String result = "success";

        if (haveDocumentId())
        {
            // Only docId and page are set on this helper and name is never set, so its own
            // getReturnUrl carries name=null.
            EditDiagram editDiagram = new EditDiagram(
                bandanaManager,
                settingsManager,
                oauthManager,
                lucidClient,
                personalInformationManager
            );
            editDiagram.setDocId(documentId);
            editDiagram.setPage(this.page);
            // The helper's result becomes this action's result, so success, access-denied and
            // failure all pass through unchanged.
            result = editDiagram.calculateEditUrl("pmt");
            // The fields are copied whatever the result. redirectURL is null unless the helper
            // succeeded.
            redirectURL = editDiagram.getRedirectURL();
            lastModifierFullName = editDiagram.getLastModifierFullName();
            lastModifierURL = editDiagram.getLastModifierURL();
        }
        else
        {
            redirectURL = getDocListUrl();
        }

        return result;
    }

    @Override
    public String getReturnUrl()
    {
        // An incoming query of documentId=abc&pageId=7 gives B, then the editModeEnsureAccess
        // action path, then ?documentId=abc&pageId=7, so the same request is replayed.
        return new StringBuilder()
            .append(settingsManager.getGlobalSettings().getBaseUrl())
            .append("/plugins/selratec/editModeEnsureAccess.action")
            .append("?")
            .append(httpServletRequest.getQueryString())
            .toString();
    }

    @Override
    public boolean getIsIframe()
    {
        return true;
    }

    public String getDocListUrl()
    {
        Token accessToken = oauthManager.getStoredAccessToken(getRemoteUser());
        // Without a stored token, the unsigned list URL is returned as it is.
        if (accessToken != null)
        {
            OAuthService queryService = oauthManager.getOAuthService("", true);
            OAuthRequest request = new OAuthRequest(Verb.GET, externalDocsUrl);
            queryService.signRequest(accessToken, request);
            return request.getCompleteUrl();
        }
        return externalDocsUrl;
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

    private boolean haveDocumentId()
    {
        // Null and empty both count as missing, so documentId= with no value goes to the document
        // list.
        return (documentId != null && !documentId.isEmpty());
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

}
