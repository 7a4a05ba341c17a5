/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface PersonalInformationManager
{
    PersonalInformation getPersonalInformation(User user);
}
