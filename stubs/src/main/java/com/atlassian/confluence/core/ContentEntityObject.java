/* Stand-in for Confluence's API (the host is not served by any registry): only the members this plugin calls. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Content with one body (storage format, or wiki markup before 4.0) and its attachments. */
public abstract class ContentEntityObject
{
    private final long id;
    private String body = "";
    private final List<Attachment> attachments = new ArrayList<Attachment>();

    protected ContentEntityObject(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public List<BodyContent> getBodyContents()
    {
        return Collections.singletonList(new BodyContent(body));
    }

    public void setBodyAsString(String body)
    {
        this.body = body;
    }

    public void setContent(String content)
    {
        this.body = content;
    }

    public synchronized List<Attachment> getAttachments()
    {
        return new ArrayList<Attachment>(attachments);
    }

    public synchronized Attachment getAttachmentNamed(String fileName)
    {
        for (Attachment attachment : attachments)
        {
            if (attachment.getFileName().equals(fileName))
            {
                return attachment;
            }
        }
        return null;
    }

    public synchronized void addAttachment(Attachment attachment)
    {
        attachments.remove(getAttachmentNamed(attachment.getFileName()));
        attachments.add(attachment);
        attachment.setContent(this);
    }

    public synchronized void removeAttachment(Attachment attachment)
    {
        attachments.remove(attachment);
    }
}
