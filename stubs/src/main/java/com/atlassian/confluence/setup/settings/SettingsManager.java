/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.setup.settings;

public interface SettingsManager
{
    Settings getGlobalSettings();
}
