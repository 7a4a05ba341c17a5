/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.core;

public class BodyContent
{
    private final String body;

    public BodyContent(String body)
    {
        this.body = body;
    }

    public String getBody()
    {
        return body;
    }
}
