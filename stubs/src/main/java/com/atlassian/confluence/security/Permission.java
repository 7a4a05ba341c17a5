/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.security;

public enum Permission
{
    VIEW,
    EDIT
}
