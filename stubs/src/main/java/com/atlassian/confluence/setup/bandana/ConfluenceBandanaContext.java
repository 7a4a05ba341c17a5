/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.setup.bandana;

/** The global context: every instance names the same one. */
public class ConfluenceBandanaContext
{
    public boolean equals(Object other)
    {
        return other instanceof ConfluenceBandanaContext;
    }

    public int hashCode()
    {
        return 1;
    }
}
