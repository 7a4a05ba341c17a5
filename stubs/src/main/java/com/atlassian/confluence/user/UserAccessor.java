/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor
{
    List<User> getUsers();

    User getUser(String name);
}
