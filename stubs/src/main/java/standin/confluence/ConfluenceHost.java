/*
 * Stand-in for Confluence, the host that loads the plugin: embedded Jetty that reads the plugin's
 * atlassian-plugin.xml from the classpath, makes its components, macro and actions by constructor
 * injection, runs actions as WebWork does and renders their Velocity views, and shows pages with
 * the plugin's macro in them. It plays Confluence's part and no more.
 *
 * Settings (system properties): confluence.port (8090), confluence.baseUrl
 * (http://localhost:PORT), confluence.users (name:Full Name:e-mail,...), confluence.version
 * (read through GeneralUtil).
 */
package standin.confluence;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.user.User;
import com.opensymphony.webwork.interceptor.ParameterAware;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfluenceHost extends HttpServlet
{
    private static final Pattern MACRO = Pattern.compile(
        "<ac:structured-macro ac:name=\"([^\"]+)\"[^>]*?(?:/>|>(.*?)</ac:structured-macro>)", Pattern.DOTALL);
    private static final Pattern PARAMETER = Pattern.compile(
        "<ac:parameter ac:name=\"([^\"]*)\">(.*?)</ac:parameter>", Pattern.DOTALL);
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([\\w.]+)\\}");

    public final MemoryConfluence confluence;
    private final Element plugin;
    private final List<Object> components = new ArrayList<Object>();
    private final Map<String, Object> macros = new HashMap<String, Object>();
    private final Map<String, Element> actions = new HashMap<String, Element>();

    public ConfluenceHost(MemoryConfluence confluence) throws Exception
    {
        this.confluence = confluence;
        ConfluenceActionSupport.setHostComponents(confluence, confluence);
        components.add(confluence);

        InputStream descriptor = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml");
        plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getDocumentElement();
        for (Element component : elements(plugin, "component"))
        {
            components.add(create(component.getAttribute("class")));
        }
        for (Element macro : elements(plugin, "xhtml-macro"))
        {
            macros.put(macro.getAttribute("name"), create(macro.getAttribute("class")));
        }
        for (Element xworkPackage : elements(plugin, "package"))
        {
            for (Element action : elements(xworkPackage, "action"))
            {
                actions.put(xworkPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action",
                    action);
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        start(Integer.getInteger("confluence.port", 8090)).join();
    }

    public static Server start(int port) throws Exception
    {
        return start(port, new ConfluenceHost(new MemoryConfluence(
            System.getProperty("confluence.baseUrl", "http://localhost:" + port),
            System.getProperty("confluence.users", "admin:Ada Admin:admin@example.com"))));
    }

    public static Server start(int port, ConfluenceHost host) throws Exception
    {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(host), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * The plugin's class, made with the first public constructor whose parameters the host's
     * managers and the plugin's components answer.
     */
    private Object create(String className) throws Exception
    {
        for (Constructor<?> constructor : Class.forName(className).getConstructors())
        {
            Object[] args = new Object[constructor.getParameterTypes().length];
            for (int i = 0; i < args.length; i++)
            {
                for (Object component : components)
                {
                    if (constructor.getParameterTypes()[i].isInstance(component))
                    {
                        args[i] = component;
                    }
                }
            }
            if (!Arrays.asList(args).contains(null))
            {
                return constructor.newInstance(args);
            }
        }
        throw new IllegalStateException("Nothing to inject into " + className);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        AuthenticatedUserThreadLocal.setUser(login(req));
        String path = req.getRequestURI();
        try
        {
            if (actions.containsKey(path))
            {
                runAction(actions.get(path), req, resp);
            }
            else if (path.equals("/pages/viewpage.action") || path.equals("/pages/editpage.action"))
            {
                showPage(req, resp);
            }
            else if (path.equals("/pages/attachfile.action"))
            {
                // The raw request body becomes the attachment and its name comes from a query
                // parameter, with no permission check; Confluence's attach action takes a
                // multipart upload and checks that the user may attach to the page.
                Page page = confluence.getOrCreatePage(Long.parseLong(req.getParameter("pageId")));
                Attachment attachment = new Attachment(req.getParameter("filename"), req.getContentType());
                page.addAttachment(attachment);
                confluence.saveAttachment(attachment, null, req.getInputStream());
                resp.sendRedirect(page.getUrlPath());
            }
            else if (path.startsWith("/download/"))
            {
                download(path, resp);
            }
            else
            {
                resp.sendError(404, "No such page: " + path);
            }
        }
        catch (Exception e)
        {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            StringWriter trace = new StringWriter();
            cause.printStackTrace(new PrintWriter(trace));
            // an action that set an error status keeps it
            resp.setStatus(resp.getStatus() >= 400 ? resp.getStatus() : 500);
            resp.setContentType("text/plain;charset=UTF-8");
            resp.getWriter().write(trace.toString());
        }
        finally
        {
            AuthenticatedUserThreadLocal.setUser(null);
        }
    }

    /**
     * The user from os_username or HTTP basic auth, kept in the session for later requests.
     */
    private User login(HttpServletRequest req)
    {
        // Any name given in os_username logs in without a password, and the password part of a
        // Basic header is ignored as well; Confluence checks the password in both cases.
        String name = req.getParameter("os_username");
        String authorization = req.getHeader("Authorization");
        if (name == null && authorization != null && authorization.startsWith("Basic "))
        {
            name = new String(Base64.getDecoder().decode(authorization.substring(6))).split(":")[0];
        }
        if (name != null)
        {
            req.getSession().setAttribute("user", confluence.getUser(name));
        }
        return req.getSession(false) == null ? null : (User) req.getSession().getAttribute("user");
    }

    /**
     * As WebWork does: the page for PageAware (with its view permission where asked), the request
     * parameters into the action's setters, the servlet objects for the *Aware interfaces, then
     * execute and the result's view or redirect.
     */
    private void runAction(Element definition, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        Object action = create(definition.getAttribute("class"));
        if (action instanceof PageAware)
        {
            PageAware pageAware = (PageAware) action;
            String pageId = req.getParameter("pageId");
            pageAware.setPage(pageId == null ? null : confluence.getPage(Long.parseLong(pageId)));
            if (pageAware.isPageRequired() && pageAware.getPage() == null)
            {
                resp.sendError(404, "Page not found");
                return;
            }
            if (pageAware.isViewPermissionRequired() && pageAware.getPage() != null
                && !confluence.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, pageAware.getPage()))
            {
                resp.sendError(403, "Not permitted to view this page");
                return;
            }
        }
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet())
        {
            String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
            for (Method method : action.getClass().getMethods())
            {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(setter) && types.length == 1)
                {
                    String value = param.getValue()[0];
                    // Only the first value of each parameter is set, and any setter whose type is
                    // not String gets Boolean.valueOf of the text; WebWork converts the value to
                    // the setter's declared type, such as long or int.
                    method.invoke(action, types[0] == String.class ? value : Boolean.valueOf(value));
                    break;
                }
            }
        }
        if (action instanceof ServletRequestAware)
        {
            ((ServletRequestAware) action).setServletRequest(req);
        }
        if (action instanceof ServletResponseAware)
        {
            ((ServletResponseAware) action).setServletResponse(resp);
        }
        if (action instanceof ParameterAware)
        {
            ((ParameterAware) action).setParameters(new HashMap<String, String[]>(req.getParameterMap()));
        }

        String resultName = (String) action.getClass().getMethod("execute").invoke(action);
        Element result = result(definition, resultName);
        if (result == null)
        {
            result = result((Element) elements((Element) definition.getParentNode(), "global-results").get(0), resultName);
        }
        if (result == null)
        {
            throw new IllegalStateException("No result " + resultName + " for action " + definition.getAttribute("name"));
        }
        if ("redirect".equals(result.getAttribute("type")))
        {
            Matcher expression = EXPRESSION.matcher(result.getTextContent().trim());
            StringBuffer location = new StringBuffer();
            while (expression.find())
            {
                Object value = action;
                for (String property : expression.group(1).split("\\."))
                {
                    value = value.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0))
                        + property.substring(1)).invoke(value);
                }
                expression.appendReplacement(location, Matcher.quoteReplacement(String.valueOf(value)));
            }
            resp.sendRedirect(expression.appendTail(location).toString());
            return;
        }
        resp.setContentType("text/html;charset=UTF-8");
        VelocityContext context = new VelocityContext();
        context.put("action", action);
        context.put("req", req);
        StringWriter view = new StringWriter();
        VelocityUtils.getEngine().mergeTemplate(result.getTextContent().trim(), "UTF-8", context, view);
        resp.getWriter().write(view.toString());
    }

    private Element result(Element parent, String name)
    {
        for (Element result : elements(parent, "result"))
        {
            if (result.getParentNode() == parent && result.getAttribute("name").equals(name))
            {
                return result;
            }
        }
        return null;
    }

    /**
     * The page with each of the plugin's macros run (output type display, or preview when asked),
     * or in the editor (editpage) with each macro's placeholder image; posting to editpage stores
     * a new body, making the page where it is new.
     */
    private void showPage(HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
        long pageId = Long.parseLong(req.getParameter("pageId"));
        boolean editor = req.getRequestURI().equals("/pages/editpage.action");
        if (editor && "POST".equals(req.getMethod()))
        {
            confluence.getOrCreatePage(pageId).setBodyAsString(req.getParameter("content"));
            resp.sendRedirect("/pages/viewpage.action?pageId=" + pageId);
            return;
        }
        Page page = confluence.getPage(pageId);
        if (page == null)
        {
            resp.sendError(404, "Page not found");
            return;
        }
        String body = page.getBodyContents().get(0).getBody();
        String outputType = "preview".equals(req.getParameter("outputType")) ? "preview" : "display";
        DefaultConversionContext context = new DefaultConversionContext(new PageContext(page, outputType));
        Matcher macro = MACRO.matcher(body);
        StringBuffer rendered = new StringBuffer();
        while (macro.find())
        {
            Object plugin = macros.get(macro.group(1));
            Map<String, String> params = new LinkedHashMap<String, String>();
            Matcher parameter = PARAMETER.matcher(macro.group(2) == null ? "" : macro.group(2));
            while (parameter.find())
            {
                params.put(parameter.group(1), StringEscapeUtils.unescapeXml(parameter.group(2)));
            }
            String output = "<span class=\"error\">Unknown macro: " + macro.group(1) + "</span>";
            if (plugin != null && editor)
            {
                ImagePlaceholder placeholder = ((EditorImagePlaceholder) plugin).getImagePlaceholder(params, context);
                output = "<img class=\"editor-inline-macro\" src=\"" + placeholder.getUrl() + "\" width=\""
                    + placeholder.getDimensions().getWidth() + "\" height=\""
                    + placeholder.getDimensions().getHeight() + "\">";
            }
            else if (plugin != null)
            {
                // The macro body is always passed as null, even for a macro written with a body;
                // Confluence hands the macro its body.
                output = ((Macro) plugin).execute(params, null, context);
            }
            macro.appendReplacement(rendered, Matcher.quoteReplacement(output));
        }
        macro.appendTail(rendered);
        if (editor)
        {
            rendered.append("<form method=\"post\"><textarea name=\"content\" rows=\"10\" cols=\"100\">")
                .append(StringEscapeUtils.escapeHtml(page.getBodyContents().get(0).getBody()))
                .append("</textarea><button type=\"submit\">Save</button></form>");
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>Page " + pageId + "</title></head><body>"
            + rendered + "</body></html>");
    }

    /**
     * /download/attachments/PAGE/FILE, and /download/resources/PLUGIN:WEB-RESOURCE/NAME as the
     * plugin's descriptor maps it.
     */
    private void download(String path, HttpServletResponse resp) throws IOException
    {
        String[] parts = path.split("/", 5);
        InputStream data = null;
        if (parts.length == 5 && parts[2].equals("attachments"))
        {
            // Attachments are served to any caller, logged in or not; Confluence requires view
            // permission on the page.
            AbstractPage page = confluence.getPage(Long.parseLong(parts[3]));
            Attachment attachment = page == null ? null : page.getAttachmentNamed(URLDecoder.decode(parts[4], "UTF-8"));
            if (attachment != null)
            {
                resp.setContentType(attachment.getContentType());
                data = attachment.getContentsAsStream();
            }
        }
        else if (parts.length == 5 && parts[3].startsWith(plugin.getAttribute("key") + ":"))
        {
            String webResource = parts[3].substring(parts[3].indexOf(':') + 1);
            for (Element resource : elements(plugin, "resource"))
            {
                if (((Element) resource.getParentNode()).getAttribute("key").equals(webResource)
                    && resource.getAttribute("name").equals(parts[4]))
                {
                    data = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location"));
                }
            }
        }
        if (data == null)
        {
            resp.sendError(404, "Not found: " + path);
            return;
        }
        IOUtils.copy(data, resp.getOutputStream());
    }

    private static List<Element> elements(Element parent, String tagName)
    {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(tagName);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
