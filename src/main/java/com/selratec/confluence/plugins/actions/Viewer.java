/*
 * Turns the rich viewer on or off for one macro on a page by writing a "rich-viewer" flag into
 * that macro's stored data. It picks the storage class through LucidUtil.useNewConfluenceStorage.
 * The boolean the storage call returns becomes the "success" or "failure" result.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.selratec.confluence.plugins.macros.LucidLegacyMacroStorage;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;
import com.selratec.confluence.plugins.util.LucidUtil;

import java.util.HashMap;
import java.util.Map;

public class Viewer extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;
    /**
     * Boxed, so a request without the parameter leaves it null. execute treats null as false.
     */
    private Boolean richViewer;
    private String macro = "";
    private BandanaManager bandanaManager;

    public Viewer(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public String execute() throws Exception {
        Map params = new HashMap();
        // The null check comes first so the unboxing cannot throw. An unset flag and false both
        // store false.
        if((richViewer != null) && richViewer) {
            params.put("rich-viewer", true);
        } else {
            params.put("rich-viewer", false);
        }
        boolean success = false;
        if (LucidUtil.useNewConfluenceStorage()) {
            success = LucidMacroStorage.updateMacroStorage(getPage(), params, macro, bandanaManager);
        } else {
            // Only the legacy path also puts the macro name into the map, in addition to passing
            // it as an argument.
            params.put("name", macro);
            success = LucidLegacyMacroStorage.updateMacroStorage(getPage(), params, macro, bandanaManager);
        }

        if (success) {
            return "success";
        } else {
            return "failure";
        }
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public boolean isPageRequired() {
        return true;
    }

    public boolean isLatestVersionRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setRichViewer(Boolean richViewer) {
        this.richViewer = richViewer;
    }

    public Boolean getRichViewer() {
        return richViewer;
    }

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public String getMacro() {
        return macro;
    }
}
