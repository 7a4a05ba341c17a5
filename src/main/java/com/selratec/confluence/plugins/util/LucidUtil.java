package com.selratec.confluence.plugins.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.selratec.confluence.plugins.actions.AbstractDiagramAttacher;

public class LucidUtil
{
    public static String getStackTrace(Throwable throwable)
    {
        return AbstractDiagramAttacher.getStackTrace(throwable);
    }

    /**
     * Confluence 4.0 and later keep pages in XHTML storage format, earlier ones in wiki markup.
     */
    public static boolean useNewConfluenceStorage()
    {
        // Only the part before the first dot counts: "3.5.13" gives 3 and "4.0" gives 4. A major
        // part that is not a number throws NumberFormatException.
        String majorVersion = GeneralUtil.getVersionNumber().split("\\.")[0];
        return Integer.parseInt(majorVersion) >= 4;
    }
}
