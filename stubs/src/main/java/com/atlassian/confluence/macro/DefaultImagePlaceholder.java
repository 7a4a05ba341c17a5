/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.pages.thumbnail.Dimensions;

public class DefaultImagePlaceholder implements ImagePlaceholder
{
    private final String url;
    private final Dimensions dimensions;

    public DefaultImagePlaceholder(String url, Dimensions dimensions, boolean applyPadding)
    {
        this.url = url;
        this.dimensions = dimensions;
    }

    public String getUrl()
    {
        return url;
    }

    public Dimensions getDimensions()
    {
        return dimensions;
    }
}
