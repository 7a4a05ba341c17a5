/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

public interface BandanaManager
{
    Object getValue(ConfluenceBandanaContext context, String key);

    void setValue(ConfluenceBandanaContext context, String key, Object value);

    void removeValue(ConfluenceBandanaContext context, String key);

    Iterable<String> getKeys(ConfluenceBandanaContext context);
}
