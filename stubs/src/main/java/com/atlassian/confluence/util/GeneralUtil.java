/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.util;

public class GeneralUtil
{
    /** The host's Confluence version, from the setting confluence.version. */
    public static String getVersionNumber()
    {
        // A system property with a fixed default, whereas Confluence reports its own build
        // version.
        return System.getProperty("confluence.version", "5.10");
    }
}
