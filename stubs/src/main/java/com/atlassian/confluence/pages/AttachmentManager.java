/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.pages;

import java.io.IOException;
import java.io.InputStream;

public interface AttachmentManager
{
    /** Stores the bytes, saved by the current user. */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentFromServer(Attachment attachment);
}
