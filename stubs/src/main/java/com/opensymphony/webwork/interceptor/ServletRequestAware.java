/* Stand-in for the WebWork API of Confluence (the host is not served by any registry): only the members this plugin calls. */
package com.opensymphony.webwork.interceptor;

public interface ServletRequestAware
{
    void setServletRequest(javax.servlet.http.HttpServletRequest value);
}
