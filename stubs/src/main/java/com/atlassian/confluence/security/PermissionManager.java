/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager
{
    boolean hasPermission(User user, Permission permission, Object target);
}
