package com.selratec.confluence.plugins.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.ResourceAware;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.thumbnail.Dimensions;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.core.util.map.EasyMap;
import com.selratec.confluence.plugins.client.LucidClient;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Macro class.  We implement Macro for the execute method, EditorImagePlaceholder to
 *  show the diagram thumbnail in the editor, and ResourceAware.
 */
public class LucidXHtmlMacro implements Macro, EditorImagePlaceholder, ResourceAware {

    /**
     * One instance serves every call. Its state is replaced by setContext on each execute and
     * getImagePlaceholder.
     */
    private LucidMacroUtil macroUtil;
    // The default URL for the Lucid Image
    private String IMAGE_PATH = "/download/resources/com.selratec.confluence.plugins"
                    + ".lucid-confluence:lucid-images/images/lucid-large.png";
    private BandanaManager bandanaManager;

    private static final Logger log = LoggerFactory.getLogger(LucidXHtmlMacro.class);

    public LucidXHtmlMacro(SettingsManager settingsManager, AttachmentManager attachmentManager,
                               LucidClient lucidClient, PermissionManager permissionManager,
                               BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        this.macroUtil = new LucidMacroUtil(settingsManager, attachmentManager, bandanaManager,
                              lucidClient, permissionManager);
    }

    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    /**
     * Renders the macro: an insert placeholder when no document is linked yet,
     * otherwise the diagram viewer.
     */
    public String execute(Map<String, String> params, String body, ConversionContext cc)
            throws MacroExecutionException {

        // Any other conversion context renders nothing.
        if (!(cc instanceof DefaultConversionContext)) {
            return "";
        }

        // check to see if this is actually a page
        AbstractPage page = null;
        PageContext pageContext = cc.getPageContext();
        ContentEntityObject entity = pageContext.getEntity();
        // Only AbstractPage entities have attachments to read. Anything else, or a null entity,
        // gets the error span.
        if (entity != null && entity instanceof AbstractPage) {
            page = (AbstractPage) entity;
        }

        // if we have a page render
        if (page != null) {
            // Must come before hasDocId and hasName, which read the parsed parameters.
            this.macroUtil.setContext(params, page);
            // if no doc id, we need to insert a new diagram
            if (!this.macroUtil.hasDocId()) {
                // if we don't have an image name, we will attempt to save one

                if (!this.macroUtil.hasName()) {

                    // generate a random attachment id
                    String newAttachId = this.macroUtil.generateNewAttachId();

                    // set the macro data
                    if (LucidMacroStorage.updateMacroStorage(
                            page, EasyMap.build("name", newAttachId), "",
                            this.bandanaManager)) {
                        // successfully saved the data, insert the html
                        return this.macroUtil.insertDiagramHtml(newAttachId);
                    } else {
                        // the data could not be saved, prompt for save
                        return this.macroUtil.insertEditorPlaceHolder();
                    }
                } else {
                    // In preview the insert link is replaced by the save prompt.
                    if ("preview".equals(pageContext.getOutputType())) {
                        return this.macroUtil.insertEditorPlaceHolder();
                    } else {
                        return this.macroUtil.insertDiagramHtml();
                    }
                }
            } else {
                // we have a doc id, render the viewer
                Map<String, Object> context = this.macroUtil.getViewerContext();

                // add the rendering modes
                context.put("preview", "preview".equals(pageContext.getOutputType()));
                // Flags read by viewer.vm to adapt output for preview and PDF rendering.
                context.put("pdf", "pdf".equals(pageContext.getOutputType()));

                return VelocityUtils.getRenderedTemplate("templates/selratec/viewer.vm", context);
            }
        } else {
            // we don't have a page, return an error
            return "<span class=\"error\">Unable to render embedded Selratec document: "
                       + "File (" + HtmlUtil.htmlEncode(this.macroUtil.getImageName()) + ") not found.</span></p>";
        }
    }

    /**
     * Get the image placeholder for Selratec diagrams.
     * Takes the diagram from the first page.
     *
     * @param params - macro parameters
     * @param cc - conversion context
     * @return ImagePlaceholder the image placeholder for the Selratec diagram
     */
    public ImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext cc) {
        // check to see if this is actually a page, use the default image if not
        AbstractPage page = null;
        PageContext pageContext = cc.getPageContext();
        ContentEntityObject entity = pageContext.getEntity();
        if (entity != null && entity instanceof AbstractPage) {
            page = (AbstractPage) entity;

            // update the macro params
            this.macroUtil.setContext(params, page);

            // check for the attachment with '-0' at the end which denotes page 1 of the sequence
            Attachment attachment = page.getAttachmentNamed(params.get("name") + "-0.png");
            if (attachment != null) {
                String imagePath = attachment.getDownloadPathWithoutVersion();

                // The size comes from the macro parameters: at least 200 when given, 700 by
                // default.
                return new DefaultImagePlaceholder(imagePath,
                        new Dimensions(this.macroUtil.getWidth(), this.macroUtil.getHeight()), true);
            }
        }

        // return the default
        return new DefaultImagePlaceholder(
                this.IMAGE_PATH, new Dimensions(114, 114), true);
    }

    // no resource path is used, so we just return null
    public String getResourcePath() {
        return null;
    }

    // no-op in order to implement ResourceAware
    public void setResourcePath(String resourcePath) { }

}
