/*
 * Sends wiki-markup pages through LucidMacroStorage with wiki set. Updating from a plain map
 * replaces every given parameter, while updating from a FullDocument keeps width, height and
 * rich-viewer where the macro already has them. createWikiMarkup formats a document's parameters
 * as a wiki macro.
 */
package com.selratec.confluence.plugins.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.selratec.confluence.plugins.client.FullDocument;

import java.util.Collections;
import java.util.Map;

/**
 * Updates the plugin's macros in a page kept in wiki markup (before Confluence 4.0):
 * {lucidchart:name=...|id=...|...}
 */
public class LucidLegacyMacroStorage
{
    public static boolean updateMacroStorage(AbstractPage page, Map params, String attachmentName,
        BandanaManager bandanaManager)
    {
        return LucidMacroStorage.updateMacro(page, true, params, attachmentName, Collections.<String>emptyList());
    }

    public static boolean updateMacroStorage(AbstractPage page, FullDocument document, String attachmentName,
        BandanaManager bandanaManager)
    {
        // getMacroParameters reads the rich-viewer default from bandanaManager.
        return LucidMacroStorage.updateMacro(page, true, document.getMacroParameters(bandanaManager), attachmentName,
            LucidMacroStorage.KEPT_WHERE_SET);
    }

    public static String createWikiMarkup(FullDocument document, BandanaManager bandanaManager)
    {
        return LucidMacroStorage.formatMacro(document.getMacroParameters(bandanaManager), true);
    }
}
