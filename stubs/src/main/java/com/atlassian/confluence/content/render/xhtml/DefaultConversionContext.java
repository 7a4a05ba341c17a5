/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext
{
    private final PageContext pageContext;

    public DefaultConversionContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public PageContext getPageContext()
    {
        return pageContext;
    }
}
