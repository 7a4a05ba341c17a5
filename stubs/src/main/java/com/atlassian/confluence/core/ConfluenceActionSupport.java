/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceActionSupport
{
    public static final String SUCCESS = "success";

    private static SettingsManager hostSettingsManager;
    private static UserAccessor hostUserAccessor;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected SettingsManager settingsManager = hostSettingsManager;

    private final List<String> actionMessages = new ArrayList<String>();
    private final List<String> actionErrors = new ArrayList<String>();

    /** The host hands these over before it makes any action, so they answer in constructors. */
    public static void setHostComponents(SettingsManager settingsManager, UserAccessor userAccessor)
    {
        hostSettingsManager = settingsManager;
        hostUserAccessor = userAccessor;
    }

    public String execute() throws Exception
    {
        return SUCCESS;
    }

    public User getRemoteUser()
    {
        return AuthenticatedUserThreadLocal.getUser();
    }

    public User getUser(String name)
    {
        return hostUserAccessor.getUser(name);
    }

    public UserAccessor getUserAccessor()
    {
        return hostUserAccessor;
    }

    public void addActionMessage(String message)
    {
        actionMessages.add(message);
    }

    public void addActionError(String error)
    {
        actionErrors.add(error);
    }

    public List<String> getActionMessages()
    {
        return actionMessages;
    }

    public List<String> getActionErrors()
    {
        return actionErrors;
    }
}
