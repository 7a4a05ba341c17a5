package com.selratec.confluence.plugins.middleware;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.selratec.confluence.plugins.admin.ConnectedUser;
import com.selratec.confluence.plugins.client.LucidApiException;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.client.UserResponse;
import com.selratec.confluence.plugins.datacontract.Token;
import com.selratec.confluence.plugins.datacontract.User;
import com.selratec.confluence.plugins.oauth.OauthManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserManager {

    private static final Logger log = LoggerFactory.getLogger(UserManager.class);

    public static final String CONFLUENCE_USER_BANDANA_KEY_PREFIX = "com.selratec.confluence.plugins.cuser.";

    private static final String CONFLUENCE_USER_BUILD_TIME_BANDANA_KEY = "com.selratec.confluence.plugins.cuserbuildtime";
    private static final long CONFLUENCE_USER_TTL = 86400000; // 24 hours in milliseconds
    private static final String TEAM_ADMIN = "team-admin";
    private static final String ACCOUNT_ADMIN = "account-admin";
    private PersonalInformationManager personalInformationManager;
    private BandanaManager bandanaManager;
    private OauthManager oauthManager;
    private LucidClient lucidClient;
    private UserAccessor userAccessor;

    private List<Token> remoteTokens;

    /*
     * Stores a mapping from a remote Selratec token to that token's info,
     * including the Selratec user id.
     */
    private final Map<String, Token> remoteTokenInfosByToken = new ConcurrentHashMap<String, Token>();

    /*
     * Stores a mapping from the user's Selratec id to that user's token
     */
    private final Map<String, Token> remoteTokensBySelratecUserId = new ConcurrentHashMap<String, Token>();

    private List<ConnectedUser> teamUsers;

    /*
     * Stores a mapping between a Selratec remote token and that user's Selratec
     * account.
     */
    private final Map<String, ConnectedUser> selratecTeamUsersByRemoteTokens = new ConcurrentHashMap<String, ConnectedUser>();

    /*
     * Stores a mapping between a Selratec user id and that user's Selratec
     * account information.
     */
    private final Map<String, ConnectedUser> selratecTeamUsersById = new ConcurrentHashMap<String, ConnectedUser>();

    /*
     * Stores a mapping between a remote Selratec token and the user's Confluence
     * user information
     */
    private final Map<String, User> confluenceUsersByTokens = new ConcurrentHashMap<String, User>();

    private List<ConnectedUser> nonTeamUsers;

    public enum AddToTeamResponse {
        SUCCESS,
        CANNOT_ADD_USER,
        EXCEEDED_USER_LIMIT,
        ERROR,
    };

    public UserManager(
        LucidClient lucidClient,
        PersonalInformationManager personalInformationManager,
        OauthManager oauthManager,
        BandanaManager bandanaManager,
        UserAccessor userAccessor
    ) {
        this.lucidClient = lucidClient;
        this.personalInformationManager = personalInformationManager;
        this.oauthManager = oauthManager;
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
    }

    /**
     * Order matters here. The token maps must be filled before team users are matched to them, and
     * the Confluence users by token must exist before connectUsers and fetchNonTeamUsers read
     * them.
     */
    public void init() {
        fetchTokens();
        buildConfluenceUsers();
        fetchTeamUsers();
        connectUsers();
        fetchNonTeamUsers();
    }

    public List<ConnectedUser> getTeamUsers() {
        return teamUsers;
    }

    public List<ConnectedUser> getNonTeamUsers() {
        return nonTeamUsers;
    }

    public AddToTeamResponse addToTeam(String userId) {
        UserResponse resp = null;
        try {
            resp = lucidClient.addUserToAccount(userId);
        } catch (Exception e) {
            log.warn("Failed to add user " + userId + " to account ", e);
            return AddToTeamResponse.ERROR;
        }

        // Only the first error code is checked. Any code other than the two known ones is reported
        // as ERROR.
        if (resp.hasError()) {
            if ("CANNOT_ADD_USER_TO_ACCOUNT".equals(resp.getErrorCode(0))) {
                return AddToTeamResponse.CANNOT_ADD_USER;
            } else if ("ACCOUNT_USER_LIMIT_EXCEEDED".equals(resp.getErrorCode(0))) {
                return AddToTeamResponse.EXCEEDED_USER_LIMIT;
            } else {
                return AddToTeamResponse.ERROR;
            }
        }

        // The team list is refetched after a successful add, so the new member moves from the
        // non-team list to the team list. The token and Confluence user maps are reused as they
        // stand, without a refetch.
        fetchTeamUsers();
        connectUsers();
        fetchNonTeamUsers();

        return AddToTeamResponse.SUCCESS;
    }

    public ConnectedUser getUserByConfluenceId(String confluenceUserId) {
        Map<String, String> tokensByConfluenceIds = oauthManager.getTokensByConfluenceIds();
        // First the team member linked through the user's token is tried. Failing that, the cached
        // Confluence record is wrapped with no Selratec user. The result is null only when
        // neither exists.
        if (tokensByConfluenceIds.containsKey(confluenceUserId)) {
            String token = tokensByConfluenceIds.get(confluenceUserId);
            if ((token != null) && selratecTeamUsersByRemoteTokens.containsKey(token)) {
                return selratecTeamUsersByRemoteTokens.get(token);
            }
        }

        User confluenceUser = getConfluenceUser(confluenceUserId);
        if (confluenceUser != null) {
            return new ConnectedUser(null, confluenceUser);
        }

        return null;
    }

    /**
     * Searches through the list of users that share their Selratec information
     * with Confluence and find out if the given Confluence user is a Selratec
     * Admin
     * 
     * @param confluenceUserId
     * @return true or false
     */
    public boolean isConfluenceUserASelraTecAdmin(String confluenceUserId) {

        Map<String, String> tokensByConfluenceIds = oauthManager.getTokensByConfluenceIds();
        if (tokensByConfluenceIds.containsKey(confluenceUserId)) {
            String token = tokensByConfluenceIds.get(confluenceUserId);
            if ((token != null) && selratecTeamUsersByRemoteTokens.containsKey(token)) {
                ConnectedUser user = selratecTeamUsersByRemoteTokens.get(token);
                // Only the team-admin and account-admin roles count. Users with no token, or with
                // a token that matches no team member, are never admins.
                if (TEAM_ADMIN.equals(user.getAccountRole()) || ACCOUNT_ADMIN.equals(user.getAccountRole())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void fetchTokens() {
        try {
            remoteTokens = lucidClient.getTokens();
        } catch (Exception e) {
            log.error("Error getting remote tokens", e);
            // On failure the token set is empty, so no team user gets a token and no non-team
            // users are listed.
            remoteTokens = new ArrayList<Token>();
        }
        remoteTokensBySelratecUserId.clear();
        remoteTokenInfosByToken.clear();
        for (Token token : remoteTokens) {
            remoteTokensBySelratecUserId.put(token.getUserId(), token);
            remoteTokenInfosByToken.put(token.getToken(), token);
        }
    }

    private boolean fetchTeamUsers() {
        // The list and both maps are cleared before the remote call. If the call fails, the team
        // list stays empty instead of holding stale entries.
        teamUsers = new ArrayList<ConnectedUser>();
        selratecTeamUsersByRemoteTokens.clear();
        selratecTeamUsersById.clear();
        List<User> users;
        try {
            users = lucidClient.getUsers();
        } catch (LucidApiException e) {
            log.warn("Exception caught getting team users", e);
            return false;
        } catch (Exception e) {
            log.warn("Exception caught getting team users", e);
            return false;
        }

        for (User user : users) {
            ConnectedUser connectedUser = new ConnectedUser(user);
            // Only team users whose Selratec id has a remote token are indexed by token. Users
            // with no token still go into the team list and the id map.
            if (remoteTokensBySelratecUserId.containsKey(user.getId())) {
                Token remoteToken = remoteTokensBySelratecUserId.get(user.getId());
                selratecTeamUsersByRemoteTokens.put(remoteToken.getToken(), connectedUser);
                if (confluenceUsersByTokens.containsKey(remoteToken.getToken())) {
                    User confluenceUser = confluenceUsersByTokens.get(remoteToken.getToken());
                    connectedUser.setConfluenceUser(confluenceUser);
                }
            }
            teamUsers.add(connectedUser);
            selratecTeamUsersById.put(connectedUser.getId(), connectedUser);
        }

        // Both paths return false, so the return value carries no signal of success.
        return false;
    }

    // Connect Users and remote tokens
    private void connectUsers() {

        // This repeats the link already made in fetchTeamUsers, but it goes through the token's
        // user id rather than the token key.
        for (Map.Entry<String, User> tokenUserEntry : confluenceUsersByTokens.entrySet()) {
            if (remoteTokenInfosByToken.containsKey(tokenUserEntry.getKey())) {
                Token tokenInfo = remoteTokenInfosByToken.get(tokenUserEntry.getKey());
                String selratecUserId = tokenInfo.getUserId();
                User confluenceUser = tokenUserEntry.getValue();

                if (selratecTeamUsersById.containsKey(selratecUserId)) {
                    ConnectedUser teamUser = selratecTeamUsersById.get(selratecUserId);
                    teamUser.setConfluenceUser(confluenceUser);
                }
            }
        }
    }

    private void fetchNonTeamUsers() {
        nonTeamUsers = new ArrayList<ConnectedUser>();

        // A non-team user is a Confluence user whose token is known remotely but matches no team
        // member. Tokens unknown to Selratec are left out entirely.
        for (Map.Entry<String, User> tokenUserEntry : confluenceUsersByTokens.entrySet()) {
            if (!selratecTeamUsersByRemoteTokens.containsKey(tokenUserEntry.getKey())
                    && remoteTokenInfosByToken.containsKey(tokenUserEntry.getKey())) {

                User confluenceUser = tokenUserEntry.getValue();
                ConnectedUser nonTeamUser = new ConnectedUser(null, confluenceUser);
                Token tokenInfo = remoteTokenInfosByToken.get(tokenUserEntry.getKey());
                // This user has no Selratec account object, so the id is taken from the token's
                // info.
                nonTeamUser.setId(tokenInfo.getUserId());
                nonTeamUsers.add(nonTeamUser);
            }
        }
    }

    private void buildConfluenceUsers() {
        buildConfluenceUsersByConfluenceId();
        buildConfluenceUsersByTokens();
    }

    public Map<String, User> buildConfluenceUsersByTokens() {
        Map<String, String> confluenceIdsByTokens = oauthManager.getConfluenceIdsByTokens();
        // The map is cleared and refilled in place. The same live instance is returned, not a
        // copy.
        confluenceUsersByTokens.clear();
        for (Map.Entry<String, String> idTokenEntry : confluenceIdsByTokens.entrySet()) {
            String confluenceUserId = idTokenEntry.getValue();
            User confluenceUser = getConfluenceUser(confluenceUserId);
            // Tokens whose Confluence user has no cached entry are skipped, so every value in the
            // map is non-null.
            if (confluenceUser != null) {
                confluenceUsersByTokens.put(idTokenEntry.getKey(), confluenceUser);
            }
        }

        return confluenceUsersByTokens;
    }

    void buildConfluenceUsersByConfluenceId() {
        // Synchronized so that two callers cannot interleave the clear and the rewrite of the
        // shared Bandana user entries.
        synchronized (this) {
            // Rebuild the user cache only once a day, unless tokens were saved since the last build
            long now = System.currentTimeMillis();
            Long lastBuildTime = (Long) bandanaManager.getValue(
                new ConfluenceBandanaContext(),
                CONFLUENCE_USER_BUILD_TIME_BANDANA_KEY
            );
            if (lastBuildTime == null) {
                lastBuildTime = 0l;
            }
            long timeSinceBuild = now - lastBuildTime;
            // The cache is skipped only while both hold: under 24 hours have passed since the last
            // build, and no token was saved after it. A token saved after the build forces a
            // rebuild. A missing build time counts as 0, so the first call always rebuilds.
            if (timeSinceBuild < CONFLUENCE_USER_TTL && lastBuildTime > OauthManager.getLastTokenSaveTime()) {
                return;
            }

            Map<String, String> confluenceIdsByTokens = oauthManager.getConfluenceIdsByTokens();
            Map<String, String> confluenceTokensByIds = oauthManager.getTokensByConfluenceIds(confluenceIdsByTokens);

            // Remove stale values
            clearCachedConfluenceUsers(confluenceTokensByIds.keySet());

            // Record the build time and store the information of users that have tokens
            bandanaManager.setValue(new ConfluenceBandanaContext(), CONFLUENCE_USER_BUILD_TIME_BANDANA_KEY, now);
            // Every Confluence user is read, but only those who hold a token are stored. The
            // stored id is the PersonalInformation id, written as a string.
            Iterator<com.atlassian.user.User> confluenceUserItr = userAccessor.getUsers().iterator();
            while (confluenceUserItr.hasNext()) {
                com.atlassian.user.User confluenceUser = confluenceUserItr.next();
                PersonalInformation personalInformation = personalInformationManager.getPersonalInformation(
                    confluenceUser
                );
                com.selratec.confluence.plugins.datacontract.User user = new com.selratec.confluence.plugins.datacontract.User();
                user.setId(String.valueOf(personalInformation.getId()));
                user.setEmail(personalInformation.getEmail());
                user.setUsername(personalInformation.getUsername());
                if (confluenceTokensByIds.containsKey(user.getId())) {
                    String confluenceUserBandanaKey = getConfluenceUserBandanaKey(user.getId());
                    bandanaManager.setValue(new ConfluenceBandanaContext(), confluenceUserBandanaKey, user);
                }
            }
        }
    }

    /**
     * Removes any keys in the confluence context that may not be relevant to the
     * currently installed
     * users.
     */
    private void clearCachedConfluenceUsers(Set<String> keysToKeep) {

        // Marking for deletion to avoid concurrent mod
        List<String> keysToDelete = new ArrayList<String>();
        for (String bandanaKey : bandanaManager.getKeys(new ConfluenceBandanaContext())) {
            if (bandanaKey != null && bandanaKey.startsWith(CONFLUENCE_USER_BANDANA_KEY_PREFIX)) {
                // The user id is whatever follows the last dot. For example,
                // "com.selratec.confluence.plugins.cuser.42" yields "42".
                String[] parts = bandanaKey.split("\\.");
                if (parts.length > 0) {
                    String confluenceUserId = parts[parts.length - 1];
                    if (!keysToKeep.contains(confluenceUserId)) {
                        keysToDelete.add(bandanaKey);
                    }
                }
            }
        }
        // Delete keys not referenced
        for (String key : keysToDelete) {
            bandanaManager.removeValue(new ConfluenceBandanaContext(), key);
        }
    }

    public String getConfluenceUserBandanaKey(final String confluenceUserId) {
        // The key is the prefix followed by the id, for example the id "42" gives
        // "com.selratec.confluence.plugins.cuser.42". clearCachedConfluenceUsers reads the id
        // back from the part after the last dot.
        return CONFLUENCE_USER_BANDANA_KEY_PREFIX + confluenceUserId;
    }

    public User getConfluenceUser(final String confluenceUserId) {
        String confluenceUserBandanaKey = getConfluenceUserBandanaKey(confluenceUserId);
        return (User) bandanaManager.getValue(new ConfluenceBandanaContext(), confluenceUserBandanaKey);
    }
}
