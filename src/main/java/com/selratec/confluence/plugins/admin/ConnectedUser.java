/*
 * Extends a Selratec user record, copied through the parent constructor, with an optional linked
 * Confluence user; the pair counts as connected only when that linked user and the copied record's
 * id are both non-null.
 */
package com.selratec.confluence.plugins.admin;

import com.selratec.confluence.plugins.datacontract.User;

public class ConnectedUser extends User
{
    private User confluenceUser;

    public ConnectedUser(User selraTecUser)
    {
        super(selraTecUser);
    }

    public ConnectedUser(User selraTecUser, User confluenceUser)
    {
        super(selraTecUser);
        this.confluenceUser = confluenceUser;
    }

    public boolean getConnected()
    {
        return this.confluenceUser != null && this.getId() != null;
    }

    public User getConfluenceUser()
    {
        return this.confluenceUser;
    }

    public void setConfluenceUser(User confluenceUser)
    {
        this.confluenceUser = confluenceUser;
    }
}
