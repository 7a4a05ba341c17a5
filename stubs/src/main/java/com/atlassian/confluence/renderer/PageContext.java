/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext
{
    private final ContentEntityObject entity;
    private final String outputType;

    public PageContext(ContentEntityObject entity, String outputType)
    {
        this.entity = entity;
        this.outputType = outputType;
    }

    public ContentEntityObject getEntity()
    {
        return entity;
    }

    public String getOutputType()
    {
        return outputType;
    }
}
