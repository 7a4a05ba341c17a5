/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public abstract class AbstractPage extends ContentEntityObject
{
    protected AbstractPage(long id)
    {
        super(id);
    }

    public String getUrlPath()
    {
        return "/pages/viewpage.action?pageId=" + getId();
    }
}
