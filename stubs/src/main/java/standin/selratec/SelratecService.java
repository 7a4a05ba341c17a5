/*
 * Stand-in for the Selratec web service, which cannot be had here: a small working replacement of
 * the calls and pages the plugin uses, with every OAuth 1.0a call checked and all data (users,
 * tokens, documents) kept in memory, made through use.
 *
 * Settings (system properties): selratec.port (8091), selratec.url (its public address, the one
 * the plugin's LucidApi.BASE_URL reads), selratec.apps (key:secret:admin-email,... the registered
 * apps, each with one team account whose admin is whoever signs up with that e-mail) and
 * selratec.userLimit (users a team account may hold).
 */
package standin.selratec;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.scribe.model.ParameterList;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

public class SelratecService extends HttpServlet
{
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern DOCUMENT_PATH = Pattern.compile("/documents/(describe|image|edit|view)/([^/]+)(?:/(\\d+))?(?:/(\\d+))?");

    static class Account
    {
        String id;
        String appKey;
        String adminEmail;
    }

    static class User
    {
        String id;
        String email;
        String firstName;
        String lastName;
        String accountId;
        String role = "user";
    }

    static class Token
    {
        String token = newId();
        String secret = newId();
        String appKey;
        String userId;
        String callback;
        String verifier;
        boolean access;
    }

    static class Document
    {
        String id = UUID.randomUUID().toString();
        String title;
        String ownerId;
        int version = 1;
        int pageCount;
    }

    private final String publicUrl;
    private final int userLimit = Integer.getInteger("selratec.userLimit", 5);
    private final Map<String, String> appSecrets = new LinkedHashMap<String, String>();
    private final Map<String, Account> accountsByApp = new LinkedHashMap<String, Account>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
    private final Map<String, Document> documents = new LinkedHashMap<String, Document>();

    public SelratecService(String publicUrl, String apps)
    {
        this.publicUrl = publicUrl;
        for (String app : apps.split(","))
        {
            String[] keySecretAndAdmin = app.split(":");
            appSecrets.put(keySecretAndAdmin[0], keySecretAndAdmin[1]);
            Account account = new Account();
            account.id = String.valueOf(100 + accountsByApp.size());
            account.appKey = keySecretAndAdmin[0];
            account.adminEmail = keySecretAndAdmin[2];
            accountsByApp.put(account.appKey, account);
        }
    }

    public static void main(String[] args) throws Exception
    {
        start(Integer.getInteger("selratec.port", 8091)).join();
    }

    public static Server start(int port) throws Exception
    {
        String publicUrl = System.getProperty("selratec.url", "http://localhost:" + port);
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new SelratecService(publicUrl,
            System.getProperty("selratec.apps", "demo-key:demo-secret:admin@example.com"))), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String path = req.getRequestURI();
        String call = req.getMethod() + " " + path;
        Matcher document = DOCUMENT_PATH.matcher(path);
        if (path.startsWith("/oauth/authorize"))
        {
            authorize(req, resp);
        }
        else if (path.equals("/documents/readonlychart"))
        {
            html(resp, "Read-only view", "<script>location.replace('" + publicUrl
                + "/documents/view/' + location.hash.substring(1));</script>");
        }
        else if (call.equals("POST /documents/create") || call.matches("POST /documents/edit/[^/]+"))
        {
            saveDocument(req, resp);
        }
        else if (document.matches() && document.group(1).equals("view"))
        {
            view(resp, documents.get(document.group(2)), document.group(3));
        }
        else
        {
            Token caller = verify(req, resp, call.equals("POST /visio/conversions"));
            if (caller != null)
            {
                api(req, resp, call, caller, document);
            }
        }
    }

    /**
     * The calls signed with OAuth; caller is the token, or a token with no user for the app alone.
     */
    private void api(HttpServletRequest req, HttpServletResponse resp, String call, Token caller, Matcher document)
        throws IOException
    {
        User user = users.get(caller.userId);
        Account account = accountsByApp.get(caller.appKey);
        Map<?, ?> oauth = (Map<?, ?>) req.getAttribute("oauth");
        if (call.equals("POST /visio/conversions"))
        {
            convertVisio(req, resp, user);
        }
        else if (call.equals("POST /oauth/request_token"))
        {
            Token requestToken = new Token();
            requestToken.appKey = caller.appKey;
            requestToken.callback = (String) oauth.get("oauth_callback");
            tokens.put(requestToken.token, requestToken);
            text(resp, 200, "oauth_token=" + requestToken.token + "&oauth_token_secret=" + requestToken.secret
                + "&oauth_callback_confirmed=true");
        }
        else if (call.equals("POST /oauth/access_token"))
        {
            if (caller.access || caller.userId == null || !caller.verifier.equals(oauth.get("oauth_verifier")))
            {
                error(resp, 401, "INVALID_VERIFIER", "The request token is not authorized");
                return;
            }
            tokens.remove(caller.token);
            Token accessToken = issueAccessToken(caller.appKey, caller.userId);
            text(resp, 200, "oauth_token=" + accessToken.token + "&oauth_token_secret=" + accessToken.secret);
        }
        else if (call.equals("GET /api/accounts"))
        {
            boolean ownApp = caller.appKey.equals(req.getParameter("app_id"));
            xml(resp, 200, "<accounts>" + (ownApp ? "<account><id>" + account.id + "</id><name>Team of "
                + escape(account.appKey) + "</name></account>" : "") + "</accounts>");
        }
        else if (call.equals("GET /api/users") && account.id.equals(req.getParameter("account_id")))
        {
            StringBuilder list = new StringBuilder("<users>");
            for (User member : users.values())
            {
                if (account.id.equals(member.accountId))
                {
                    list.append(userXml(member, null));
                }
            }
            xml(resp, 200, list.append("</users>").toString());
        }
        else if (call.equals("GET /api/auth_tokens") && caller.appKey.equals(req.getParameter("app_id")))
        {
            StringBuilder list = new StringBuilder("<auth_tokens>");
            for (Token token : tokens.values())
            {
                if (token.access && token.appKey.equals(caller.appKey))
                {
                    list.append("<auth_token><token>").append(token.token).append("</token><user_id>")
                        .append(token.userId).append("</user_id></auth_token>");
                }
            }
            xml(resp, 200, list.append("</auth_tokens>").toString());
        }
        else if (call.equals("POST /api/accounts/" + account.id + "/users"))
        {
            addToAccount(resp, account, users.get(req.getParameter("user_id")));
        }
        else if (call.equals("POST /api/users"))
        {
            provision(req, resp, account, user);
        }
        else if (call.equals("POST /api/access"))
        {
            text(resp, caller.access ? 200 : 401, caller.access ? "valid" : "not an access token");
        }
        else if (call.startsWith("GET /api/docState/"))
        {
            Document doc = readable(resp, user, call.substring("GET /api/docState/".length()));
            if (doc != null)
            {
                resp.setContentType("application/json");
                resp.getWriter().write(new JSONObject().put("documentId", doc.id).put("title", doc.title)
                    .put("version", doc.version).put("pageCount", doc.pageCount).toString());
            }
        }
        else if (call.equals("GET /documents/external"))
        {
            pickDocument(resp, caller, req.getParameter("callback"));
        }
        else if (document.matches() && call.startsWith("GET "))
        {
            Document doc = readable(resp, user, document.group(2));
            if (doc == null)
            {
                return;
            }
            if (document.group(1).equals("describe"))
            {
                xml(resp, 200, "<documents><document><documentId>" + doc.id + "</documentId><title>"
                    + escape(doc.title) + "</title><version>" + doc.version + "</version><pageCount>"
                    + doc.pageCount + "</pageCount><editUrl>" + publicUrl + "/documents/edit/" + doc.id
                    + "</editUrl></document></documents>");
            }
            else if (document.group(1).equals("image"))
            {
                image(resp, doc, document.group(3), document.group(4));
            }
            else
            {
                html(resp, "Edit " + escape(doc.title),
                    documentForm("/documents/edit/" + doc.id, caller, req.getParameter("callback"), doc));
            }
        }
        else
        {
            error(resp, 404, "NOT_FOUND", "No such call: " + call);
        }
    }

    /**
     * Checks the call's OAuth 1.0a signature with scribe's own classes. The open endpoint takes
     * any consumer key, checking the signature only for a registered one.
     */
    private Token verify(HttpServletRequest req, HttpServletResponse resp, boolean open) throws IOException
    {
        Map<String, String> oauth = new HashMap<String, String>();
        String header = req.getHeader("Authorization");
        if (header != null && header.startsWith("OAuth "))
        {
            Matcher param = HEADER_PARAM.matcher(header);
            while (param.find())
            {
                oauth.put(param.group(1), OAuthEncoder.decode(param.group(2)));
            }
        }
        ParameterList params = new ParameterList();
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet())
        {
            for (String value : param.getValue())
            {
                if (param.getKey().startsWith("oauth_"))
                {
                    oauth.put(param.getKey(), value);
                }
                else
                {
                    params.add(param.getKey(), value);
                }
            }
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        for (Map.Entry<String, String> param : oauth.entrySet())
        {
            params.add(param.getKey(), param.getValue());
        }

        req.setAttribute("oauth", oauth);
        String key = oauth.get("oauth_consumer_key");
        String secret = appSecrets.get(key);
        Token token = tokens.get(oauth.get("oauth_token"));
        if (signature == null || key == null || !oauth.containsKey("oauth_nonce")
            || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
        {
            error(resp, 401, "INVALID_REQUEST", "Not a signed OAuth 1.0a request");
            return null;
        }
        if (oauth.containsKey("oauth_token") && (token == null || !token.appKey.equals(key)))
        {
            error(resp, 401, "INVALID_TOKEN", "Invalid or expired token");
            return null;
        }
        if (secret != null)
        {
            String baseString = OAuthEncoder.encode(req.getMethod()) + "&"
                + OAuthEncoder.encode(publicUrl + req.getRequestURI()) + "&" + params.sort().asOauthBaseString();
            if (!new HMACSha1SignatureService().getSignature(baseString, secret, token == null ? "" : token.secret)
                .equals(signature))
            {
                secret = null;
            }
        }
        if (secret == null && !open)
        {
            error(resp, 401, "INVALID_CONSUMER", "Invalid consumer key or signature");
            return null;
        }
        if (token == null)
        {
            // the app alone: a token of no user
            token = new Token();
            token.appKey = key;
        }
        return token;
    }

    /**
     * The approval page of the OAuth dance: the user gives their e-mail, signing up if new.
     */
    private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        Token requestToken = tokens.get(req.getParameter("oauth_token"));
        String email = req.getParameter("email");
        if (requestToken == null || requestToken.access)
        {
            error(resp, 404, "INVALID_TOKEN", "Unknown request token");
        }
        else if ("POST".equals(req.getMethod()) && email != null && !email.isEmpty())
        {
            User user = findUser(email);
            requestToken.userId = (user != null ? user : createUser(email, email, "", null)).id;
            requestToken.verifier = newId();
            String callback = requestToken.callback;
            resp.sendRedirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + requestToken.token
                + "&oauth_verifier=" + requestToken.verifier);
        }
        else
        {
            html(resp, "Authorize", "<form method=\"post\" action=\"" + publicUrl + "/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + requestToken.token + "\">"
                + "<p>Give your Selratec e-mail to let Confluence use your documents (new e-mails sign up)."
                + "</p><input name=\"email\"> <button type=\"submit\">Approve</button></form>");
        }
    }

    private void provision(HttpServletRequest req, HttpServletResponse resp, Account account, User caller)
        throws IOException
    {
        String email = req.getParameter("email");
        String accountId = req.getParameter("account_id");
        if (findUser(email) != null)
        {
            error(resp, 400, "EMAIL_ALREADY_IN_USE", "The e-mail " + email + " is already in use");
            return;
        }
        if (accountId != null)
        {
            if (caller == null || !accountId.equals(caller.accountId) || "user".equals(caller.role))
            {
                error(resp, 403, "NOT_ACCOUNT_ADMIN", "Only an admin of the account may add users to it");
                return;
            }
            if (memberCount(accountId) >= userLimit)
            {
                error(resp, 403, "ACCOUNT_USER_LIMIT_EXCEEDED", "The account has reached its user limit");
                return;
            }
        }
        User user = createUser(email, req.getParameter("first_name"), req.getParameter("last_name"), accountId);
        xml(resp, 201, "<users>\n" + userXml(user, issueAccessToken(account.appKey, user.id)) + "\n</users>");
    }

    private void addToAccount(HttpServletResponse resp, Account account, User user) throws IOException
    {
        if (user == null)
        {
            error(resp, 404, "USER_NOT_FOUND", "No such user");
        }
        else if (user.accountId != null && !user.accountId.equals(account.id))
        {
            error(resp, 403, "CANNOT_ADD_USER_TO_ACCOUNT", "The user belongs to another paid account");
        }
        else if (user.accountId == null && memberCount(account.id) >= userLimit)
        {
            error(resp, 403, "ACCOUNT_USER_LIMIT_EXCEEDED", "The account has reached its user limit");
        }
        else
        {
            user.accountId = account.id;
            resp.setStatus(201);
        }
    }

    /**
     * The document picker: each of the user's and their team's documents links to the callback;
     * with callback=pmt the choice is posted to the parent window instead.
     */
    private void pickDocument(HttpServletResponse resp, Token caller, String callback) throws IOException
    {
        StringBuilder list = new StringBuilder("<ul>");
        for (Document doc : documents.values())
        {
            if (canRead(users.get(caller.userId), doc))
            {
                list.append("<li><a ").append(chosenLink(callback, doc.id)).append(">").append(escape(doc.title))
                    .append("</a> (version ").append(doc.version).append(", ").append(doc.pageCount)
                    .append(" pages)</li>");
            }
        }
        html(resp, "Your documents", list + "</ul><h2>New document</h2>"
            + documentForm("/documents/create", caller, callback, null));
    }

    private String documentForm(String action, Token caller, String callback, Document doc)
    {
        return "<form method=\"post\" action=\"" + publicUrl + action + "\">"
            + "<input type=\"hidden\" name=\"token\" value=\"" + caller.token + "\">"
            + "<input type=\"hidden\" name=\"callback\" value=\"" + escape(callback) + "\">"
            + "Title <input name=\"title\" value=\"" + (doc == null ? "" : escape(doc.title)) + "\"> "
            + "Pages <input name=\"pages\" value=\"" + (doc == null ? 1 : doc.pageCount) + "\"> "
            + "<button type=\"submit\">Save</button></form>";
    }

    /**
     * Saves a new document, or a new version of one, from the picker's and the editor's forms,
     * then hands the document to the callback.
     */
    private void saveDocument(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        Token token = tokens.get(req.getParameter("token"));
        User user = token == null || !token.access ? null : users.get(token.userId);
        boolean create = req.getRequestURI().equals("/documents/create");
        Document doc = create ? new Document() : documents.get(req.getRequestURI().substring("/documents/edit/".length()));
        if (user == null || (!create && doc != null && !canRead(user, doc)))
        {
            error(resp, 403, "ACCESS_DENIED", "Access Denied");
            return;
        }
        if (doc == null)
        {
            error(resp, 404, "NOT_FOUND", "Document not found");
            return;
        }
        if (create)
        {
            doc.ownerId = user.id;
            documents.put(doc.id, doc);
        }
        else
        {
            doc.version++;
        }
        doc.title = req.getParameter("title");
        doc.pageCount = Math.max(1, Integer.parseInt(req.getParameter("pages")));
        String callback = req.getParameter("callback");
        if ("pmt".equals(callback))
        {
            html(resp, "Chosen", "<a " + chosenLink(callback, doc.id) + ">Use " + escape(doc.title) + "</a><script>"
                + "window.parent.postMessage(JSON.stringify({documentId: '" + doc.id + "'}), '*');</script>");
        }
        else
        {
            resp.sendRedirect(callback + (callback.contains("?") ? "&" : "?") + "documentId=" + doc.id);
        }
    }

    private String chosenLink(String callback, String documentId)
    {
        if ("pmt".equals(callback))
        {
            return "href=\"#\" onclick=\"window.parent.postMessage(JSON.stringify({documentId: '" + documentId
                + "'}), '*'); return false;\"";
        }
        return "href=\"" + escape(callback + (callback.contains("?") ? "&" : "?") + "documentId=" + documentId) + "\"";
    }

    /**
     * Makes a document from the uploaded file, named after it, and answers its viewer URL.
     */
    private void convertVisio(HttpServletRequest req, HttpServletResponse resp, User user) throws IOException
    {
        // the multipart body is read by Jetty's own parser, which refuses a Content-Type it cannot read
        req.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        Part file;
        try
        {
            file = req.getPart("file");
        }
        catch (Exception e)
        {
            error(resp, 400, "BAD_REQUEST", "Not a multipart form: " + e.getMessage());
            return;
        }
        if (file == null || file.getSubmittedFileName() == null)
        {
            error(resp, 400, "NO_FILE", "No file to convert");
            return;
        }
        Document doc = new Document();
        doc.title = file.getSubmittedFileName();
        doc.ownerId = user == null ? null : user.id;
        doc.pageCount = 1;
        documents.put(doc.id, doc);
        resp.setContentType("application/json");
        resp.getWriter().write(new JSONObject().put("viewer", publicUrl + "/documents/view/" + doc.id).toString());
    }

    /**
     * The read-only view, open to whoever has its address: the page, or one page's image.
     */
    private void view(HttpServletResponse resp, Document doc, String page) throws IOException
    {
        if (doc == null)
        {
            error(resp, 404, "NOT_FOUND", "Document not found");
        }
        else if (page != null)
        {
            image(resp, doc, page, "800");
        }
        else
        {
            StringBuilder pages = new StringBuilder("<p>Version " + doc.version + "</p>");
            for (int i = 0; i < doc.pageCount; i++)
            {
                pages.append("<img src=\"").append(publicUrl).append("/documents/view/").append(doc.id).append('/')
                    .append(i).append("\" alt=\"page ").append(i + 1).append("\"><br>");
            }
            html(resp, escape(doc.title), pages.toString());
        }
    }

    /**
     * A PNG of the page drawn at the width asked for, with the title, page number and version on it.
     */
    private void image(HttpServletResponse resp, Document doc, String pageText, String widthText) throws IOException
    {
        int page = Integer.parseInt(pageText);
        if (page >= doc.pageCount)
        {
            error(resp, 404, "NOT_FOUND", "No page " + page);
            return;
        }
        int width = Math.max(100, Math.min(Integer.parseInt(widthText), 2000));
        int height = width * 3 / 4;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.DARK_GRAY);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, width / 24));
        graphics.drawString(doc.title, width / 20, height / 4);
        graphics.drawString("Page " + (page + 1) + " of " + doc.pageCount, width / 20, height / 2);
        graphics.drawString("Version " + doc.version, width / 20, height * 3 / 4);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        resp.setContentType("image/png");
        resp.getOutputStream().write(png.toByteArray());
    }

    /**
     * The document where the user owns it or is on its owner's team; else answers 404 or 403.
     */
    private Document readable(HttpServletResponse resp, User user, String documentId) throws IOException
    {
        Document doc = documents.get(documentId);
        if (doc == null)
        {
            error(resp, 404, "NOT_FOUND", "Document not found");
            return null;
        }
        if (!canRead(user, doc))
        {
            error(resp, 403, "ACCESS_DENIED", "Access Denied");
            return null;
        }
        return doc;
    }

    private boolean canRead(User user, Document doc)
    {
        User owner = users.get(doc.ownerId);
        return user != null && owner != null
            && (owner == user || (owner.accountId != null && owner.accountId.equals(user.accountId)));
    }

    private User findUser(String email)
    {
        for (User user : users.values())
        {
            if (user.email.equalsIgnoreCase(email))
            {
                return user;
            }
        }
        return null;
    }

    private User createUser(String email, String firstName, String lastName, String accountId)
    {
        User user = new User();
        user.id = String.valueOf(1000 + users.size());
        user.email = email;
        user.firstName = firstName;
        user.lastName = lastName;
        user.accountId = accountId;
        for (Account account : accountsByApp.values())
        {
            if (email.equalsIgnoreCase(account.adminEmail))
            {
                user.accountId = account.id;
                user.role = "account-admin";
            }
        }
        users.put(user.id, user);
        return user;
    }

    private int memberCount(String accountId)
    {
        int count = 0;
        for (User user : users.values())
        {
            count += accountId.equals(user.accountId) ? 1 : 0;
        }
        return count;
    }

    private Token issueAccessToken(String appKey, String userId)
    {
        Token token = new Token();
        token.appKey = appKey;
        token.userId = userId;
        token.access = true;
        tokens.put(token.token, token);
        return token;
    }

    private String userXml(User user, Token token)
    {
        String xml = "<user>\n<id>" + user.id + "</id>\n<username>" + escape(user.email) + "</username>\n<email>"
            + escape(user.email) + "</email>\n<first_name>" + escape(user.firstName) + "</first_name>\n<last_name>"
            + escape(user.lastName) + "</last_name>\n<account_role>" + user.role + "</account_role>\n";
        if (token != null)
        {
            xml += "<auth_tokens>\n<auth_token>\n<token>" + token.token + "</token>\n<token_secret>" + token.secret
                + "</token_secret>\n</auth_token>\n</auth_tokens>\n";
        }
        return xml + "</user>";
    }

    private static String newId()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String escape(String text)
    {
        return StringEscapeUtils.escapeXml(text);
    }

    private static void error(HttpServletResponse resp, int status, String code, String message) throws IOException
    {
        xml(resp, status, "<error><code>" + code + "</code><message>" + escape(message) + "</message></error>");
    }

    private static void xml(HttpServletResponse resp, int status, String xml) throws IOException
    {
        resp.setContentType("application/xml;charset=UTF-8");
        text(resp, status, xml);
    }

    private static void text(HttpServletResponse resp, int status, String text) throws IOException
    {
        resp.setStatus(status);
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(text);
    }

    private static void html(HttpServletResponse resp, String title, String body) throws IOException
    {
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>Selratec</title></head><body><h1>" + title
            + "</h1>" + body + "</body></html>");
    }
}
