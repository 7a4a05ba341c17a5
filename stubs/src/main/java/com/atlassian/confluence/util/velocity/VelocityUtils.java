/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Renders templates from the classpath with Velocity 1.7. */
public class VelocityUtils
{
    private static VelocityEngine engine;

    public static synchronized VelocityEngine getEngine()
    {
        if (engine == null)
        {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine = new VelocityEngine(properties);
        }
        return engine;
    }

    public static String getRenderedTemplate(String templatePath, Map<String, Object> context)
    {
        StringWriter writer = new StringWriter();
        getEngine().mergeTemplate(templatePath, "UTF-8", new VelocityContext(context), writer);
        return writer.toString();
    }
}
