/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.user;

public class PersonalInformation
{
    private final long id;
    private final String username;
    private final String fullName;
    private final String email;

    public PersonalInformation(long id, String username, String fullName, String email)
    {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.email = email;
    }

    public long getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getEmail()
    {
        return email;
    }

    public String getUrlPath()
    {
        return "/display/~" + username;
    }
}
