package com.selratec.confluence.plugins.datacontract;

/**
 * A Selratec account, as the accounts call lists it.
 */
public class Account
{
    /**
     * The id as text, as the service lists it. It is null when the entry has none.
     */
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
