/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware
{
    AbstractPage getPage();

    void setPage(AbstractPage page);

    boolean isPageRequired();

    boolean isLatestVersionRequired();

    boolean isViewPermissionRequired();
}
