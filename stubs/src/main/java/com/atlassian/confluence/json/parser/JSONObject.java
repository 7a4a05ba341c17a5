/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.json.parser;

/** Hands on to org.json. */
public class JSONObject extends org.json.JSONObject
{
    public JSONObject(String source)
    {
        super(source);
    }
}
