/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils
{
    public static Map<String, Object> defaultVelocityContext()
    {
        // Empty here, whereas Confluence's version comes filled with its standard helper objects.
        return new HashMap<String, Object>();
    }
}
