/*
 * Finds the plugin's macros in a page body with regular expressions, reads each macro's parameters
 * into an ordered map, and writes back a rebuilt macro. updateMacro walks every macro and rewrites
 * those whose name parameter equals attachmentName, until one of them actually changes; it saves
 * the body only in that case. removeMacroStorage drops every XHTML macro with the given name.
 * formatMacro writes both the XHTML and the wiki form, so parseParameters and formatMacro must
 * agree on the syntax.
 */
package com.selratec.confluence.plugins.macros;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.selratec.confluence.plugins.client.FullDocument;
import com.selratec.confluence.plugins.util.PageContentExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Updates the plugin's macros in a page kept in XHTML storage format (Confluence 4.0 and later):
 * &lt;ac:structured-macro ac:name="lucidchart"&gt;&lt;ac:parameter ac:name="KEY"&gt;VALUE&lt;/ac:parameter&gt;...
 * The wiki markup of earlier versions goes through the same code with wiki set.
 */
public class LucidMacroStorage
{
    public static final String MACRO_NAME = "lucidchart";

    /**
     * Matches both the self-closing form and the open-and-close form. Group 1 holds the inner
     * parameters and is null for the self-closing form. DOTALL lets the body span lines, and the
     * lazy .*? stops at the first closing tag.
     */
    private static final Pattern MACRO = Pattern.compile(
        "<ac:structured-macro ac:name=\"" + MACRO_NAME + "\"[^>]*?(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
    /**
     * Group 1 is the key and group 2 the value, still XML-escaped.
     */
    private static final Pattern PARAMETER = Pattern.compile(
        "<ac:parameter ac:name=\"([^\"]*)\">(.*?)</ac:parameter>", Pattern.DOTALL);
    /**
     * Group 1 is everything after the colon, for example name=lc1-2-3|id=ab in
     * {lucidchart:name=lc1-2-3|id=ab}; it is null for a bare {lucidchart}.
     */
    private static final Pattern WIKI_MACRO = Pattern.compile("\\{" + MACRO_NAME + "(?::([^}]*))?\\}");

    /**
     * A macro pointed at a new version of its document keeps these where it has them.
     */
    static final List<String> KEPT_WHERE_SET = Arrays.asList("width", "height", "rich-viewer");

    /**
     * Merges params into the macro named attachmentName ("" for the macro with no name yet).
     *
     * @return true only where a macro changed and the page body was written back
     */
    public static boolean updateMacroStorage(AbstractPage page, Map params, String attachmentName,
        BandanaManager bandanaManager)
    {
        return updateMacro(page, false, params, attachmentName, Collections.<String>emptyList());
    }

    /**
     * Points the macro named attachmentName at the document.
     */
    public static boolean updateMacroStorage(AbstractPage page, FullDocument document, String attachmentName,
        BandanaManager bandanaManager)
    {
        return updateMacro(page, false, document.getMacroParameters(bandanaManager), attachmentName, KEPT_WHERE_SET);
    }

    public static void removeMacroStorage(AbstractPage page, String name)
    {
        Matcher macro = MACRO.matcher(PageContentExtractor.getContent(page));
        StringBuffer content = new StringBuffer();
        while (macro.find())
        {
            // A macro with no name parameter never matches, because equals(null) is false.
            boolean named = name.equals(parseParameters(macro.group(1), false).get("name"));
            // $0 puts the match back unchanged, and an empty replacement deletes it.
            macro.appendReplacement(content, named ? "" : "$0");
        }
        macro.appendTail(content);
        page.setBodyAsString(content.toString());
    }

    public static String createMacroTag(Map<String, String> params)
    {
        return formatMacro(params, false);
    }

    static boolean updateMacro(AbstractPage page, boolean wiki, Map params, String attachmentName, List<String> kept)
    {
        Matcher macro = (wiki ? WIKI_MACRO : MACRO).matcher(PageContentExtractor.getContent(page));
        StringBuffer content = new StringBuffer();
        boolean changed = false;
        while (macro.find())
        {
            String replacement = macro.group();
            Map<String, String> current = parseParameters(macro.group(1), wiki);
            String name = current.containsKey("name") ? current.get("name") : "";
            // Once one macro has changed, later macros with the same name are copied without
            // change.
            if (!changed && name.equals(attachmentName))
            {
                Map<String, String> merged = new LinkedHashMap<String, String>(current);
                for (Object key : params.keySet())
                {
                    // A kept key is written only when the macro lacks it. If the macro already has
                    // width 640, a new document's width of 1200 is ignored; a macro with no width
                    // takes 1200.
                    if (!(kept.contains(key) && current.containsKey(key)))
                    {
                        merged.put(String.valueOf(key), String.valueOf(params.get(key)));
                    }
                }
                // Map equality ignores order, so sending the same values again leaves changed
                // false and the page is not saved.
                changed = !merged.equals(current);
                replacement = formatMacro(merged, wiki);
            }
            // quoteReplacement stops a $ or a backslash in a parameter value from being read as a
            // group reference.
            macro.appendReplacement(content, Matcher.quoteReplacement(replacement));
        }
        macro.appendTail(content);

        // Wiki pages are saved through setContent and XHTML pages through setBodyAsString; when
        // nothing changed, nothing is saved.
        if (changed && wiki)
        {
            page.setContent(content.toString());
        }
        else if (changed)
        {
            page.setBodyAsString(content.toString());
        }
        return changed;
    }

    private static Map<String, String> parseParameters(String body, boolean wiki)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // A self-closing or bare macro has no body and so no parameters.
        if (body == null)
        {
            return params;
        }
        if (wiki)
        {
            for (String param : body.split("\\|"))
            {
                // Splits only at the first =, so a value may contain =; a piece with no = maps to
                // an empty value.
                String[] keyAndValue = param.split("=", 2);
                params.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
            }
            return params;
        }
        Matcher parameter = PARAMETER.matcher(body);
        while (parameter.find())
        {
            // Values are unescaped here and escaped again in formatMacro, so the map holds plain
            // text.
            params.put(parameter.group(1), StringEscapeUtils.unescapeXml(parameter.group(2)));
        }
        return params;
    }

    /**
     * Wiki markup puts the name first, where RemoveDiagram looks for it.
     */
    static String formatMacro(Map<String, String> params, boolean wiki)
    {
        if (wiki)
        {
            List<String> wikiParams = new ArrayList<String>();
            for (Map.Entry<String, String> param : params.entrySet())
            {
                // Inserting at index 0 moves name to the front. A map of id=b then name=a first
                // gives the list [id=b], then [name=a, id=b].
                wikiParams.add("name".equals(param.getKey()) ? 0 : wikiParams.size(), param.getKey() + "=" + param.getValue());
            }
            return "{" + MACRO_NAME + (wikiParams.isEmpty() ? "" : ":" + StringUtils.join(wikiParams, "|")) + "}";
        }
        StringBuilder macro = new StringBuilder();
        macro.append("<ac:structured-macro ac:name=\"").append(MACRO_NAME).append("\">");
        for (Map.Entry<String, String> param : params.entrySet())
        {
            macro.append("<ac:parameter ac:name=\"").append(param.getKey()).append("\">")
                .append(StringEscapeUtils.escapeXml(param.getValue())).append("</ac:parameter>");
        }
        // Always writes the open-and-close form, even when there are no parameters.
        return macro.append("</ac:structured-macro>").toString();
    }
}
