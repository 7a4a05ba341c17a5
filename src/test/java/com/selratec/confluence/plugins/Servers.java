package com.selratec.confluence.plugins;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;
import com.selratec.confluence.plugins.oauth.OauthManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

import standin.confluence.ConfluenceHost;
import standin.confluence.MemoryConfluence;
import standin.selratec.SelratecService;

/**
 * Starts the Selratec service stand-in and the Confluence host stand-in with the plugin loaded, on
 * the ports the build reserves, and plays users' browsers against them.
 */
public class Servers
{
    public static final String HOST = "http://localhost:" + System.getProperty("confluence.port");
    public static final String SERVICE = System.getProperty("selratec.url");
    public static final String CONFIGURE = HOST + "/admin/plugins/selratec/configure.action";
    public static final String USERS = HOST + "/admin/plugins/selratec/users.action";

    public static ConfluenceHost host;

    public static synchronized void start() throws Exception
    {
        if (host == null)
        {
            SelratecService.start(Integer.getInteger("selratec.port"));
            host = new ConfluenceHost(new MemoryConfluence(HOST, System.getProperty("confluence.users")));
            ConfluenceHost.start(Integer.getInteger("confluence.port"), host);
        }
    }

    public static void configure()
    {
        new Browser("admin").post(CONFIGURE, "key", "test-key", "secret", "test-secret", "viewer", "legacyViewer");
    }

    /**
     * What the plugin stored, read through its own OauthManager.
     */
    public static OauthManager stored()
    {
        return new OauthManager(host.confluence, host.confluence, host.confluence);
    }

    public static User user(String name)
    {
        return host.confluence.getUser(name);
    }

    public static Page page(long pageId, String body)
    {
        Page page = host.confluence.getOrCreatePage(pageId);
        page.setBodyAsString(body);
        return page;
    }

    public static String body(long pageId)
    {
        return host.confluence.getPage(pageId).getBodyContents().get(0).getBody();
    }

    public static void attach(long pageId, String fileName, String content) throws IOException
    {
        Attachment attachment = new Attachment(fileName, "application/octet-stream");
        host.confluence.getPage(pageId).addAttachment(attachment);
        host.confluence.saveAttachment(attachment, null, new ByteArrayInputStream(content.getBytes("UTF-8")));
    }

    public static List<String> attachmentNames(long pageId)
    {
        List<String> names = new ArrayList<String>();
        for (Attachment attachment : host.confluence.getPage(pageId).getAttachments())
        {
            names.add(attachment.getFileName());
        }
        return names;
    }

    /**
     * The parameters of the first of the plugin's macros in the page's storage.
     */
    public static Map<String, String> macro(long pageId)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        Matcher param = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\">([^<]*)<").matcher(body(pageId));
        while (param.find())
        {
            params.put(param.group(1), param.group(2));
        }
        return params;
    }

    /**
     * The first match of the pattern's group in the text, HTML entities decoded.
     */
    public static String find(String text, String regex)
    {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        return matcher.find() ? StringEscapeUtils.unescapeHtml(matcher.group(1)) : null;
    }

    public static String encode(String value) throws IOException
    {
        return URLEncoder.encode(value, "UTF-8");
    }

    public static class Response
    {
        public int status;
        public String location;
        public String body;
    }

    /**
     * A user's browser: logged in to the host with basic auth, keeping its session cookie,
     * following no redirect.
     */
    public static class Browser
    {
        private final String user;
        private String session;

        public Browser(String user)
        {
            this.user = user;
        }

        public Response get(String url)
        {
            return send(url, null);
        }

        public Response post(String url, String... namesAndValues)
        {
            StringBuilder form = new StringBuilder();
            try
            {
                for (int i = 0; i < namesAndValues.length; i += 2)
                {
                    form.append(i == 0 ? "" : "&").append(encode(namesAndValues[i])).append('=')
                        .append(encode(namesAndValues[i + 1]));
                }
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return send(url, form.toString());
        }

        private Response send(String url, String form)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                if (url.startsWith(HOST))
                {
                    connection.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes("UTF-8")));
                    if (session != null)
                    {
                        connection.setRequestProperty("Cookie", session);
                    }
                }
                if (form != null)
                {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                Response response = new Response();
                response.status = connection.getResponseCode();
                response.location = connection.getHeaderField("Location");
                String cookie = connection.getHeaderField("Set-Cookie");
                if (url.startsWith(HOST) && cookie != null)
                {
                    session = cookie.split(";")[0];
                }
                InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
                response.body = in == null ? "" : IOUtils.toString(in, "UTF-8");
                return response;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
