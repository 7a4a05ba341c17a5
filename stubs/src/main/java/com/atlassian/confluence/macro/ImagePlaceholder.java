/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.pages.thumbnail.Dimensions;

public interface ImagePlaceholder
{
    String getUrl();

    Dimensions getDimensions();
}
