package com.selratec.confluence.plugins.datacontract;

/**
 * An access token the service issued to this plugin's consumer, with the Selratec user it
 * belongs to.
 */
public class Token
{
    /**
     * The access token string. userId is the service user's id and is null when the listing omits
     * it.
     */
    private String token;
    private String userId;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }
}
