package com.selratec.confluence.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.confluence.pages.Page;
import com.atlassian.core.util.map.EasyMap;
import com.selratec.confluence.plugins.actions.RemoveDiagram;
import com.selratec.confluence.plugins.client.DataContractParser;
import com.selratec.confluence.plugins.client.DocumentResponse;
import com.selratec.confluence.plugins.client.UserResponse;
import com.selratec.confluence.plugins.datacontract.User;
import com.selratec.confluence.plugins.macros.LucidLegacyMacroStorage;
import com.selratec.confluence.plugins.macros.LucidMacroStorage;
import com.selratec.confluence.plugins.util.PageContentExtractor;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

import standin.confluence.MemoryConfluence;

/**
 * The service's XML read into responses and data contracts, and the plugin's macros kept in both
 * storage formats.
 */
public class StorageAndParsingTest
{
    private final MemoryConfluence confluence = new MemoryConfluence("http://localhost", "admin:Ada Admin:a@example.com");

    @Test
    public void responsesAndListsAreReadAndErrorBodiesGiveCodeAndMessage() throws Exception
    {
        DocumentResponse document = new DocumentResponse("<documents><document><documentId>d-1</documentId>"
            + "<version>3</version><pageCount>2</pageCount><editUrl>http://e</editUrl></document></documents>");
        assertEquals("d-1", document.getDocumentId(0));
        assertEquals("3", document.getVersion(0));
        assertEquals(2, document.getPageCount(0));
        assertEquals("http://e", document.getEditUrl(0));

        DocumentResponse error = new DocumentResponse("<error><code>NOT_FOUND</code><message>Document not found</message></error>", true);
        assertTrue(error.hasError());
        assertEquals("NOT_FOUND", error.getErrorCode(0));
        assertEquals("Document not found", error.getMessage(0));

        List<User> users = DataContractParser.parseUsers(new ByteArrayInputStream(("<users>\n<user><id>7</id><username>u</username>"
            + "<email>u@example.org</email><account_role>team-admin</account_role></user>\n</users>").getBytes("UTF-8")));
        assertEquals(1, users.size());
        assertEquals("7", users.get(0).getId());
        assertEquals("team-admin", users.get(0).getAccountRole());
        assertEquals("101", DataContractParser.parseAccounts(new ByteArrayInputStream(
            "<accounts><account><id>101</id><name>T</name></account></accounts>".getBytes("UTF-8"))).get(0).getId());
        assertEquals("7", DataContractParser.parseTokens(new ByteArrayInputStream(
            "<auth_tokens><auth_token><token>t</token><user_id>7</user_id></auth_token></auth_tokens>".getBytes("UTF-8")))
            .get(0).getUserId());
    }

    @Test
    public void aLoneAuthTokenIsReadAndAnUnreadableBodyIsKeptOutOfTheError()
    {
        UserResponse user = new UserResponse("<users><user><id>7</id><auth_tokens><auth_token><token>t</token>"
            + "<token_secret>s</token_secret></auth_token></auth_tokens></user></users>");
        assertEquals("t", user.getToken(0));
        assertEquals("s", user.getTokenSecret(0));

        try
        {
            new UserResponse("<users><user><auth_tokens><auth_token><token_secret>hidden</token_secret>");
            fail();
        }
        catch (RuntimeException e)
        {
            assertFalse(e.getMessage().contains("hidden"));
        }
    }

    @Test
    public void xhtmlStorageNamesTheUnnamedMacroMergesIntoANamedOneAndRemovesIt()
    {
        Page page = new Page(1);
        String named = "<ac:structured-macro ac:name=\"lucidchart\"><ac:parameter ac:name=\"name\">old</ac:parameter></ac:structured-macro>";
        page.setBodyAsString("<p>a</p><ac:structured-macro ac:name=\"lucidchart\" ac:schema-version=\"1\"/>" + named);

        assertTrue(LucidMacroStorage.updateMacroStorage(page, EasyMap.build("name", "lc1"), "", confluence));
        assertFalse(LucidMacroStorage.updateMacroStorage(page, EasyMap.build("name", "lc1"), "lc1", confluence));
        assertTrue(LucidMacroStorage.updateMacroStorage(page, EasyMap.build("rich-viewer", true), "old", confluence));
        String lc1 = "<ac:structured-macro ac:name=\"lucidchart\"><ac:parameter ac:name=\"name\">lc1</ac:parameter></ac:structured-macro>";
        assertEquals("<p>a</p>" + lc1 + named.replace("</ac:structured-macro>",
            "<ac:parameter ac:name=\"rich-viewer\">true</ac:parameter></ac:structured-macro>"), PageContentExtractor.getContent(page));

        LucidMacroStorage.removeMacroStorage(page, "old");
        assertEquals("<p>a</p>" + lc1, PageContentExtractor.getContent(page));
    }

    @Test
    public void wikiMarkupBeforeConfluenceFourIsUpdatedAndRemoved()
    {
        Page page = new Page(2);
        page.setContent("{lucidchart}x{lucidchart:name=old|width=300}");
        System.setProperty("confluence.version", "3.5");
        try
        {
            assertTrue(LucidLegacyMacroStorage.updateMacroStorage(page, EasyMap.build("rich-viewer", "true"), "", confluence));
            assertTrue(LucidLegacyMacroStorage.updateMacroStorage(page, EasyMap.build("name", "lc1"), "", confluence));
            assertEquals("{lucidchart:name=lc1|rich-viewer=true}x{lucidchart:name=old|width=300}",
                PageContentExtractor.getContent(page));

            RemoveDiagram remove = new RemoveDiagram(confluence);
            remove.setPage(page);
            remove.setName("old");
            remove.setRemove("true");
            assertEquals("success", remove.execute());
            assertEquals("{lucidchart:name=lc1|rich-viewer=true}x", PageContentExtractor.getContent(page));
        }
        finally
        {
            System.clearProperty("confluence.version");
        }
    }
}
