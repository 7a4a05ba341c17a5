/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro
{
    enum BodyType
    {
        NONE
    }

    enum OutputType
    {
        BLOCK
    }

    String execute(Map<String, String> params, String body, ConversionContext conversionContext)
            throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
