/*
 * Admin action that lists Confluence users against the Selratec team and adds users to it.
 * executeEnsureAccess loads the stored consumer credentials and returns success early when there
 * is no key, or no valid access token for the current user; otherwise it initializes the inherited
 * userManager before any team data is read. A POST must carry the per-session anti-XSRF token from
 * getAntiXSRFToken. It then either adds one user to the team or saves the auto-provision setting
 * in global Bandana storage. The page getters resolve the current user through
 * personalInformationManager and read team data through userManager.
 */
package com.selratec.confluence.plugins.admin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.user.User;
import com.selratec.confluence.plugins.actions.EnsureAccessAction;
import com.selratec.confluence.plugins.client.LucidApi;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.middleware.UserManager;
import com.selratec.confluence.plugins.oauth.OauthManager;

import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.scribe.model.Token;

public class LucidUsers extends EnsureAccessAction
{
    private static final long serialVersionUID = 1L;
    private static final String ADD_TO_TEAM_ACTION = "addToTeam";
    private static final String AUTO_ADD_TO_TEAM_ACTION = "autoAddToTeam";
    /**
     * Global Bandana key for the auto-provision setting, stored as a String; an unset value reads
     * as NO_AUTO_PROVISION, the empty string.
     */
    public static final String AUTO_PROVISION_ADMIN_ID = "com.selratec.confluence.plugins.auto-provision-admin-id";
    public static final String NO_AUTO_PROVISION = "";
    private static final String ANTI_XSRF_TOKEN_ATTRIBUTE = "com.selratec.confluence.plugins.anti-xsrf-token";

    private String actionName = "Configure Selratec Plugin";
    private String key;
    private String secret;
    private String autoProvisionAddToTeam;

    public LucidUsers(LucidClient lucidClient, BandanaManager bandanaManager, SettingsManager settingsManager, OauthManager oauthManager,
            PersonalInformationManager personalInformationManager)
    {
        super(bandanaManager, settingsManager, oauthManager, lucidClient, personalInformationManager);
    }
    
    public String executeEnsureAccess() 
    {
        retrieveConsumerInfo();

        // Both early returns report success and skip userManager.init and any POST handling.
        if (!getValidConsumerKey())
        {
            return "success";
        }

        if (!getValidAccessToken())
        {
            return "success";
        }

        // Runs before handlePost, because adding a user goes through userManager.
        userManager.init();
        
        // A failed token check turns the request into an error result and skips reloading the
        // auto-provision setting.
        if ("POST".equals(httpServletRequest.getMethod()) && !handlePost()) 
        {
            return "error";
        }
        
        // Reloaded after the POST, so the field holds the value just stored, or the stored value
        // on a GET.
        autoProvisionAddToTeam = retrieveAutoProvisionAddToTeamSetting(bandanaManager);
        return "success";
    }
    
    @SuppressWarnings("incomplete-switch")
    private boolean handlePost() {
        String submittedToken = httpServletRequest.getParameter("antiXSRFToken");
        // The token is checked before the action is read, so a missing or wrong token changes
        // nothing.
        boolean isSafe = checkXSRFSafe(submittedToken);
        if(!isSafe)
        {
            return false;
        }

        String action = httpServletRequest.getParameter("action");
        if (ADD_TO_TEAM_ACTION.equals(action)) 
        {
            String userId = httpServletRequest.getParameter("userId");
            UserManager.AddToTeamResponse response = userManager.addToTeam(userId);

            // Any response not listed below adds no message.
            switch (response) {
                case SUCCESS:
                    addActionMessage("Successfully added user to your team.");
                    break;
                case CANNOT_ADD_USER:
                    addActionError("Failed to add user to the team. This may be because the user is already part of another paid account.");
                    break;
                case EXCEEDED_USER_LIMIT:
                    addActionError("Failed to add user to the team. Your team has exceeded its user limit.");
                    break;
                case ERROR:
                    addActionError("Failed to add user to the team.");
                    break;
            }
        } 
        else if (AUTO_ADD_TO_TEAM_ACTION.equals(action)) 
        {
            String currentAutoProvisionAddToTeamValue = retrieveAutoProvisionAddToTeamSetting(bandanaManager);

            // Writes only when the submitted value, with null read as empty, differs from the
            // stored one.
            if (!currentAutoProvisionAddToTeamValue.equals(getAutoProvisionAddToTeam()))
            {
                addActionMessage("User auto-provisioning preferences successfully saved.");
                bandanaManager.setValue(new ConfluenceBandanaContext(), AUTO_PROVISION_ADMIN_ID, autoProvisionAddToTeam);
            }
        }
        return true;
    }
    
    /**
     * Loads only the stored credentials; userManager is not initialized on this path.
     */
    protected String executeUnauthorized()
    {
        retrieveConsumerInfo();
        return SUCCESS;
    }
    
    public String getReturnUrl()
    {
        return settingsManager.getGlobalSettings().getBaseUrl() + "/admin/plugins/selratec/users.action";
    }

    public boolean isPageRequired() 
    {
        return false;
    }

    public String getKey()
    {
        return key;
    }
    
    public void setKey(String key)
    {
        this.key = key;
    }
    
    public boolean getValidConsumerKey()
    {
        // An empty key counts as missing, since retrieveConsumerInfo replaces a null key with an
        // empty string.
        return key != null && !"".equals(key);
    }
    
    public boolean getValidAccessToken()
    {
        // Checks the access token stored for the current Confluence user.
        Token token = oauthManager.getStoredAccessToken(getRemoteUser());
        return lucidClient.isValidAccessToken(token);
    }
    
    public boolean getIsSelratecAdmin()
    {
        User currentUser = getRemoteUser();
        PersonalInformation personalInformation = personalInformationManager.getPersonalInformation(currentUser);

        // The Confluence personal-information id, as a decimal string, is the key userManager uses
        // to match Selratec users.
        return userManager.isConfluenceUserASelraTecAdmin(String.valueOf(personalInformation.getId()));
    }
    
    public ConnectedUser getCurrentUser()
    {
        User currentUser = getRemoteUser();
        PersonalInformation personalInformation = personalInformationManager.getPersonalInformation(currentUser);

        return userManager.getUserByConfluenceId(String.valueOf(personalInformation.getId()));
    }
    
    public Long getCurrentUserId()
    {
        User currentUser = getRemoteUser();
        PersonalInformation personalInformation = personalInformationManager.getPersonalInformation(currentUser);

        return personalInformation.getId();
    }
    
    public void setAutoProvisionAddToTeam(String autoProvisionAddToTeam)
    {
        this.autoProvisionAddToTeam = autoProvisionAddToTeam;
    }
    
    public String getAutoProvisionAddToTeam()
    {
        if (autoProvisionAddToTeam == null) 
        {
            return NO_AUTO_PROVISION;
        }
        
        return autoProvisionAddToTeam;
    }
    
    public String getAntiXSRFToken()
    {
        // one random token per session, kept in the session
        HttpSession session = httpServletRequest.getSession();
        // Reuses the session's token, so the value rendered into the form matches the one checked
        // on the next POST.
        String token = (String) session.getAttribute(ANTI_XSRF_TOKEN_ATTRIBUTE);
        if (token != null)
        {
            return token;
        }
        byte[] hash = new byte[20];
        new SecureRandom().nextBytes(hash);

        // hex-encode the random bytes, two lowercase digits per byte
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hash.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1; for
            // example, byte 0x0a becomes 0x10a, then "10a", then "0a". Twenty bytes give a
            // 40-character token.
            sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
        }
        token = sb.toString();
        session.setAttribute(ANTI_XSRF_TOKEN_ATTRIBUTE, token);
        return token;
    }
    
    public List<ConnectedUser> getTeamUsers()
    {
        return userManager.getTeamUsers();
    }

    public List<ConnectedUser> getNonTeamUsers()
    {
        return userManager.getNonTeamUsers();
    }

    /**
     * The argument is ignored; the same fixed title is returned for every class name.
     */
    public String getActionName(String fullClassName)
    {
        return actionName;
    }

    public String getPendingUsersUrl() {
      return LucidApi.BASE_URL + "/teams/pendingUsers";
    }

    public String getTeamLevelUrl() {
      return LucidApi.BASE_URL + "/users/teamLevel";
    }

    private boolean checkXSRFSafe(String requestToken)
    {
        String token = getAntiXSRFToken();

        // A null submitted token never matches. Calling getAntiXSRFToken here creates a session
        // token if none exists yet, so a POST arriving before any token was issued fails.
        if(requestToken != null && requestToken.equals(token)) 
            return true;
        return false;
    }

    private void retrieveConsumerInfo()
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
    }

    /**
     * The cast expects a String under this key, as handlePost writes; an absent value reads as
     * NO_AUTO_PROVISION.
     */
    public static String retrieveAutoProvisionAddToTeamSetting(BandanaManager bandanaManager)
    {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), AUTO_PROVISION_ADMIN_ID);
        if (value != null)
        {
            return (String) value;
        }
        
        return NO_AUTO_PROVISION;
    }
}
