/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.util;

import org.apache.commons.lang.StringEscapeUtils;

public class HtmlUtil
{
    public static String htmlEncode(String text)
    {
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }
}
