/*
 * End-to-end diagram tests, run as alice against servers that are started and configured once for
 * the class. The insert helper builds each test's starting point. It puts a page with an empty
 * macro and follows the page's insert link through account creation and the service's document
 * picker. It then follows the callback that attaches the images and fills in the macro. Each test
 * then drives one action by URL and checks the stored macro parameters, the attachment names, or
 * the rendered HTML. Every test uses its own page id.
 */
package com.selratec.confluence.plugins;

import static com.selratec.confluence.plugins.Servers.HOST;
import static com.selratec.confluence.plugins.Servers.SERVICE;
import static com.selratec.confluence.plugins.Servers.attach;
import static com.selratec.confluence.plugins.Servers.attachmentNames;
import static com.selratec.confluence.plugins.Servers.body;
import static com.selratec.confluence.plugins.Servers.encode;
import static com.selratec.confluence.plugins.Servers.find;
import static com.selratec.confluence.plugins.Servers.macro;
import static com.selratec.confluence.plugins.Servers.page;
import static com.selratec.confluence.plugins.Servers.stored;
import static com.selratec.confluence.plugins.Servers.user;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selratec.confluence.plugins.Servers.Browser;
import com.selratec.confluence.plugins.Servers.Response;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Diagrams on pages: inserting, viewing, editing, refreshing, switching viewer, removing, the
 * editor's calls and Visio import.
 */
public class DiagramTest
{
    private static final String ACTIONS = HOST + "/plugins/selratec/";
    /**
     * JUnit makes a new instance for each test, so each test starts with a new Browser for alice.
     */
    private final Browser alice = new Browser("alice");

    @BeforeClass
    public static void start() throws Exception
    {
        Servers.start();
        Servers.configure();
    }

    /**
     * Puts a page with an empty macro, opens it, follows its insert link (making alice an account
     * the first time) and makes a document of the given pages in the service's picker.
     */
    private Map<String, String> insert(long pageId, int pages)
    {
        // A self-closing lucidchart macro with no name parameter, which the insert callback fills
        // in.
        page(pageId, "<p>Intro</p><ac:structured-macro ac:name=\"lucidchart\"/>");
        String insertLink = find(alice.get(HOST + "/pages/viewpage.action?pageId=" + pageId).body,
            "href=\"([^\"]*insertDiagram[^\"]*)\"");
        // Following the insert link with createAccount=true redirects to the picker, whose form
        // carries the token and the callback.
        String picker = alice.get(alice.get(insertLink + "&createAccount=true").location).body;
        // Creating the document at the service redirects to the callback. Following it attaches
        // the document and lands back on the page view.
        Response chosen = alice.post(SERVICE + "/documents/create", "token", find(picker, "name=\"token\" value=\"([^\"]*)\""),
            "callback", find(picker, "name=\"callback\" value=\"([^\"]*)\""), "title", "Plan", "pages", String.valueOf(pages));
        assertEquals(HOST + "/pages/viewpage.action?pageId=" + pageId, alice.get(chosen.location).location);
        return macro(pageId);
    }

    private String view(long pageId)
    {
        return alice.get(HOST + "/pages/viewpage.action?pageId=" + pageId).body;
    }

    private static List<String> images(String html)
    {
        List<String> images = new ArrayList<String>();
        // Captures the file name after the last slash of each PNG image source, in the order they
        // appear in the page.
        Matcher image = Pattern.compile("<img src=\"[^\"]*/([^/\"]*\\.png)\"").matcher(html);
        while (image.find())
        {
            images.add(image.group(1));
        }
        return images;
    }

    /**
     * Saves a new version of the document at the service, as its editor would.
     */
    private void saveNewVersion(String documentId, int pages, String callback)
    {
        // Posts the way the editor would, which raises the document's version at the service.
        alice.post(SERVICE + "/documents/edit/" + documentId, "token", stored().getStoredAccessToken(user("alice")).getToken(),
            "callback", callback, "title", "Plan", "pages", String.valueOf(pages));
    }

    @Test
    public void insertingAttachesThePagesAndPointsTheMacroAtTheDocument()
    {
        Map<String, String> macro = insert(60, 2);

        String name = macro.get("name");
        // The name's first dash part is lc plus the id without dashes, and the second part is the
        // version, so a new document is version 1.
        assertEquals("lc" + macro.get("id").replace("-", ""), name.split("-")[0]);
        assertEquals("1", name.split("-")[1]);
        // Two pages give two images numbered from 0, then the state, in that order.
        assertEquals(Arrays.asList(name + "-0.png", name + "-1.png", name + "-state"), attachmentNames(60));
        assertEquals("1200", macro.get("width"));
        assertEquals("900", macro.get("height"));
        assertEquals("false", macro.get("rich-viewer"));
    }

    @Test
    public void viewingShowsThePageImagesAndLinksAndTheEditorShowsPageOne()
    {
        Map<String, String> macro = insert(61, 2);
        String name = macro.get("name");

        String html = view(61);
        // Each page image is shown, in page order.
        assertEquals(Arrays.asList(name + "-0.png", name + "-1.png"), images(html));
        assertThat(html, containsString(ACTIONS + "editDiagram.action?pageId=61&name=" + name + "&docId=" + macro.get("id")));
        assertThat(html, containsString(ACTIONS + "removeDiagram.action?pageId=61&name=" + name));
        assertThat(html, containsString(SERVICE + "/documents/readonlychart#" + macro.get("id")));
        // A browser with no user gets no edit link.
        assertThat(new Browser(null).get(HOST + "/pages/viewpage.action?pageId=61").body, not(containsString("editDiagram")));
        // The editor shows only page 0, at the macro's width and height.
        assertThat(alice.get(HOST + "/pages/editpage.action?pageId=61").body,
            containsString("src=\"/download/attachments/61/" + name + "-0.png\" width=\"1200\" height=\"900\""));
    }

    @Test
    public void pagesToDisplayRangesAlignAndSizeFloorsShapeTheViewer()
    {
        Map<String, String> macro = insert(62, 11);
        // 2,9-11,x selects pages 2 and 9 to 11, which are images 1, 8, 9 and 10 counted from 0;
        // the malformed x is skipped.
        macro.put("pages-to-display", "2,9-11,x");
        // A width of 50 is raised to the 200 floor, and a height of 450.4 is cut to 450.
        macro.put("width", "50");
        macro.put("height", "450.4");
        // Alignment ignores case, so CENTER gives text-align:center.
        macro.put("align", "CENTER");
        page(62, LucidMacroStorage.createMacroTag(macro));

        String html = view(62);
        String name = macro.get("name");
        assertEquals(Arrays.asList(name + "-1.png", name + "-8.png", name + "-9.png", name + "-10.png"), images(html));
        assertThat(html, containsString("max-width:200px;max-height:450px"));
        assertThat(html, containsString("text-align:center"));
    }

    @Test
    public void editingReplacesTheImagesWithTheNewVersionsAndTheMacroFollows() throws Exception
    {
        Map<String, String> before = insert(63, 2);
        String id = before.get("id");

        // The edit link redirects to the service's signed editor URL. Its callback targets
        // updateDiagram with the current attachment name.
        Response editor = alice.get(find(view(63), "href=\"([^\"]*editDiagram[^\"]*)\""));
        String callback = HOST + "/plugins/selratec/updateDiagram.action?pageId=63&attachment=" + before.get("name");
        assertThat(editor.location, startsWith(SERVICE + "/documents/edit/" + id + "?callback=" + encode(callback) + "&"));
        assertThat(editor.location, containsString("oauth_signature="));
        String form = alice.get(editor.location).body;
        // Saving one page makes version 2, and fetching the callback then replaces the
        // attachments.
        saveNewVersion(id, 1, find(form, "name=\"callback\" value=\"([^\"]*)\""));
        alice.get(callback + "&documentId=" + id);

        String name = macro(63).get("name");
        assertEquals("2", name.split("-")[1]);
        // The old version's attachments are gone; only the new page image and the state remain.
        assertEquals(Arrays.asList(name + "-0.png", name + "-state"), attachmentNames(63));
    }

    @Test
    public void editingADocumentOfSomeoneElseIsDeniedNamingItsLastModifier()
    {
        insert(64, 1);
        Browser bob = new Browser("bob");
        // bob gets his own account, so alice's document is not his to edit.
        bob.get(ACTIONS + "insertDiagram.action?pageId=64&createAccount=true");

        String denied = bob.get(find(view(64), "href=\"([^\"]*editDiagram[^\"]*)\"")).body;

        assertThat(denied, containsString("Access denied"));
        assertThat(denied, containsString("<a href=\"" + HOST + "/display/~alice\">Alice Smith</a>"));
    }

    @Test
    public void refreshingFetchesTheDocumentOnlyForANewVersionOrWhenForced()
    {
        Map<String, String> macro = insert(65, 1);
        macro.put("width", "640");
        page(65, LucidMacroStorage.createMacroTag(macro));
        String updater = ACTIONS + "updater.action?pageId=65&macro=" + macro.get("name") + "&id=" + macro.get("id");

        // With no new version at the service, the updater leaves the macro unchanged.
        alice.get(updater);
        assertEquals(macro, macro(65));
        saveNewVersion(macro.get("id"), 1, "pmt");
        // After a new version is saved, the updater points the macro at version 2.
        alice.get(updater);
        String name = macro(65).get("name");
        assertEquals("2", name.split("-")[1]);
        // width is in KEPT_WHERE_SET, so the 640 set on the page survives.
        assertEquals("640", macro(65).get("width"));

        // forceUpdate=true fetches even without a new version. The new base name carries a new
        // time, so it differs from the old one.
        alice.get(ACTIONS + "updater.action?pageId=65&forceUpdate=true&macro=" + name + "&id=" + macro.get("id"));
        assertThat(macro(65).get("name"), not(name));
        // Only the attachments of the latest fetch remain.
        assertEquals(Arrays.asList(macro(65).get("name") + "-0.png", macro(65).get("name") + "-state"), attachmentNames(65));
    }

    @Test
    public void theRichViewerIsSwitchedOnInTheMacroAndShowsTheStoredState()
    {
        String name = insert(66, 1).get("name");

        alice.get(ACTIONS + "viewer.action?pageId=66&macro=" + name + "&richViewer=true");

        assertEquals("true", macro(66).get("rich-viewer"));
        // The rich viewer renders an iframe, with the ampersand escaped for HTML.
        assertThat(view(66), containsString("<iframe src=\"" + ACTIONS + "richViewer.action?pageId=66&amp;baseName=" + name));
        // The stored state is served HTML-escaped and contains the document's title, Plan.
        assertThat(alice.get(ACTIONS + "richViewer.action?pageId=66&baseName=" + name).body,
            containsString("&quot;title&quot;:&quot;Plan&quot;"));
    }

    @Test
    public void removingAsksFirstThenDeletesTheAttachmentsAndTheMacro()
    {
        String name = insert(67, 2).get("name");
        String remove = ACTIONS + "removeDiagram.action?pageId=67&name=" + name;

        // A GET only shows a confirmation with page 0's image.
        assertThat(alice.get(remove).body, containsString("<img src=\"" + HOST + "/download/attachments/67/" + name + "-0.png\""));
        assertEquals(HOST + "/pages/viewpage.action?pageId=67", alice.post(remove, "cancel", "true").location);
        // Cancelling keeps both images and the state.
        assertEquals(3, attachmentNames(67).size());
        assertEquals(HOST + "/pages/viewpage.action?pageId=67", alice.post(remove, "remove", "true").location);
        assertEquals(Collections.<String>emptyList(), attachmentNames(67));
        // Removal deletes the macro from the body and leaves the intro paragraph.
        assertEquals("<p>Intro</p>", body(67));
    }

    @Test
    public void theEditorGetsSignedUrlsAndAttachesAChosenDocumentAsJson()
    {
        String id = insert(68, 1).get("id");

        // Without documentId the editor gets the signed picker URL; with a documentId it gets the
        // signed edit URL.
        assertThat(alice.get(ACTIONS + "editModeEnsureAccess.action?pageId=68").location,
            startsWith(SERVICE + "/documents/external?callback=pmt&oauth_"));
        assertThat(alice.get(ACTIONS + "editModeEnsureAccess.action?pageId=68&documentId=" + id).location,
            startsWith(SERVICE + "/documents/edit/" + id + "?callback=pmt&oauth_"));
        assertThat(alice.get(ACTIONS + "urlBuilder.action").body.trim(),
            startsWith(SERVICE + "/documents/external?callback=pmt&oauth_"));

        // diagramAttacher answers with JSON describing the attached document instead of
        // redirecting.
        JSONObject attached = new JSONObject(alice.get(ACTIONS + "diagramAttacher.action?pageId=68&documentId=" + id).body);
        assertEquals(id, attached.getString("documentId"));
        assertEquals(1200, attached.getInt("width"));
        assertEquals(900, attached.getInt("height"));
        assertThat(attachmentNames(68), hasItem(attached.getString("baseName") + "-0.png"));
        // An unknown document gives status 500 here.
        assertEquals(500, alice.get(ACTIONS + "diagramAttacher.action?pageId=68&documentId=missing").status);
    }

    @Test
    public void attachingAnUnknownDocumentSaysSoAndKeepsTheToken()
    {
        insert(69, 1);

        String failure = alice.get(ACTIONS + "attachDiagram.action?pageId=69&documentId=missing").body;

        assertThat(failure, containsString("Document not found."));
        // The failure leaves alice's token in place.
        assertNotNull(stored().getStoredAccessToken(user("alice")));
    }

    @Test
    public void aChosenVisioAttachmentIsConvertedToASignedViewerUrl() throws Exception
    {
        insert(70, 1);
        attach(70, "floor plan.vsdx", "visio drawing");
        attach(70, "notes.txt", "notes");

        // Only the .vsdx attachment is offered.
        String select = alice.get(ACTIONS + "selectVisio.action?pageId=70").body;
        assertThat(select, containsString("floor plan.vsdx"));
        assertThat(select, not(containsString("notes.txt")));

        // fileUrl is a download path, URL-encoded again as a query value; the space is already %20
        // inside it.
        String viewer = alice.get(ACTIONS + "importVisio.action?pageId=70&fileUrl="
            + encode("/download/attachments/70/floor%20plan.vsdx")).body.trim();
        assertThat(viewer, startsWith(SERVICE + "/documents/view/"));
        // A browser with no user is refused with 403.
        assertEquals(403, new Browser(null).get(ACTIONS + "importVisio.action?pageId=70&fileUrl="
            + encode("/download/attachments/70/floor%20plan.vsdx")).status);
        assertThat(viewer, containsString("oauth_signature="));
        // The signed viewer URL opens without a session and shows the file's name.
        assertThat(new Browser(null).get(viewer).body, containsString("<h1>floor plan.vsdx</h1>"));
        Response noChoice = alice.get(ACTIONS + "importVisio.action?pageId=70");
        // Without fileUrl the answer is 400 with an empty body.
        assertEquals(400, noChoice.status);
        assertEquals("", noChoice.body.trim());
    }
}
