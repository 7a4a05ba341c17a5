/*
 * Refreshes a diagram macro on a page. It builds macro parameters from the request values, checks
 * canEditUser, and fetches the document. It then updates the page attachments and rewrites the
 * stored macro data. The request fields must be set before execute, which copies them into the
 * parameter map when it is called. The macro data is written through LucidMacroStorage or
 * LucidLegacyMacroStorage, as LucidUtil.useNewConfluenceStorage decides.
 */
package com.selratec.confluence.plugins.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.client.LucidClient;
import com.selratec.confluence.plugins.macros.LucidLegacyMacroStorage;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;
import com.selratec.confluence.plugins.macros.LucidMacroUtil;
import com.selratec.confluence.plugins.util.LucidUtil;

import java.util.HashMap;
import java.util.Map;

public class Updater extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;

    private String macro = "";
    private String height = "";
    private String width = "";
    private String id = "";

    private BandanaManager bandanaManager;

    /**
     * Built in the constructor rather than injected. execute calls setContext on it before any
     * other method.
     */
    private LucidMacroUtil macroUtil;
    /**
     * False by default, so the document is fetched only when a newer version is reported.
     */
    private boolean forceUpdate = false;

    public Updater(SettingsManager settingsManager, AttachmentManager attachmentManager, LucidClient lucidClient, PermissionManager permissionManager, BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        macroUtil = new LucidMacroUtil(settingsManager, attachmentManager, bandanaManager, lucidClient, permissionManager);
    }

    public String execute() throws Exception{
        // The keys are fixed strings. Parameters that were not sent go in as empty strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", macro);
        params.put("width", width);
        params.put("height", height);
        params.put("id", id);

        macroUtil.setContext(params, page);
        // A user who fails the check gets "success" with nothing changed, which is the same result
        // as a completed refresh.
        if (!macroUtil.canEditUser()) {
            return "success";
        }

        try {
            FullDocument fullDoc = null;
            // With forceUpdate the document is always fetched. Otherwise
            // getFullDocIfNewVersionAvailable may return null, which skips all writing.
            if (forceUpdate) {
                fullDoc = macroUtil.getFullDoc();
            } else {
                fullDoc = macroUtil.getFullDocIfNewVersionAvailable();
            }
            // Macro storage is written only when a document was fetched and updateAttachments
            // returned true.
            if (fullDoc != null && macroUtil.updateAttachments(fullDoc, macro, true)) {
                if (LucidUtil.useNewConfluenceStorage()) {
                    LucidMacroStorage.updateMacroStorage(page, fullDoc, macro, bandanaManager);
                } else {
                    LucidLegacyMacroStorage.updateMacroStorage(page, fullDoc, macro, bandanaManager);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors, is logged here and turned into the result string
            // below instead of propagating.
            log.error("unable to refresh diagram", t);
            return "failure!!!";
        }

        return "success";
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

    public void setMacro(String macro) {
        this.macro = macro;
    }

    public String getMacro() {
        return macro;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWidth() {
        return width;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * There is only a setter, no getter, so templates cannot read this value back.
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
