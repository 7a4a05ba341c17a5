/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext
{
    PageContext getPageContext();
}
