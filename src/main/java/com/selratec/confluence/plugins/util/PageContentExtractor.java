/*
 * Returns the body text of a page's first body content, or an empty string when the page has none.
 */
package com.selratec.confluence.plugins.util;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

/**
 * Helper class for obtaining the content of a page.
 */
public class PageContentExtractor {

    public static String getContent(AbstractPage page) {
        List<BodyContent> contents = page.getBodyContents();

        if (!contents.isEmpty()) {
            // Only the first entry is read; any later body contents are ignored.
            return contents.get(0).getBody();
        } else {
            return "";
        }
    }
}
