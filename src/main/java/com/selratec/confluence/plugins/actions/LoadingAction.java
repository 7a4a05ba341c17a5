/*
 * Runs as a Confluence action whose execute always returns "success", so the mapped view renders
 * without further work.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;

public class LoadingAction extends ConfluenceActionSupport {

    private AbstractPage page;

    @Override
    public String execute() throws Exception {
        return "success";
    }

}
