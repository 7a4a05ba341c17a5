/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** The user of the request on this thread; the host sets it. */
public class AuthenticatedUserThreadLocal
{
    private static final ThreadLocal<User> USER = new ThreadLocal<User>();

    public static User getUser()
    {
        return USER.get();
    }

    public static void setUser(User user)
    {
        USER.set(user);
    }
}
