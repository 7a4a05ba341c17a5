/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap
{
    public static Map build(Object key, Object value)
    {
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put(key, value);
        return map;
    }
}
