/*
 * A serializable holder for a user's id, username, e-mail and account role. DataContractParser
 * fills it from the service's user list, and the copy constructor makes a field-by-field copy of
 * another instance.
 */
package com.selratec.confluence.plugins.datacontract;

import java.io.Serializable;

/**
 * A Selratec team user, or a Confluence user's details as UserManager keeps them in Bandana.
 */
public class User implements Serializable
{
    /**
     * Kept at 1 so that serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String email;
    private String accountRole;

    public User()
    {
    }

    /**
     * Copies the given user; null gives an empty user.
     */
    public User(User user)
    {
        if (user != null)
        {
            // Strings are immutable, so copying the references is enough to make the copy
            // independent.
            this.id = user.id;
            this.username = user.username;
            this.email = user.email;
            this.accountRole = user.accountRole;
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getAccountRole()
    {
        return accountRole;
    }

    public void setAccountRole(String accountRole)
    {
        this.accountRole = accountRole;
    }
}
