/*
 * Stand-in for Confluence's managers: one small in-memory implementation of each manager
 * interface the plugin is handed, plus the host's users and pages. The host stand-in and the
 * tests make it.
 */
package standin.confluence;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

public class MemoryConfluence implements BandanaManager, SettingsManager, PersonalInformationManager, UserAccessor,
    PermissionManager, AttachmentManager
{
    public static class HostUser implements User
    {
        private final String name;
        private final PersonalInformation personalInformation;

        HostUser(long id, String name, String fullName, String email)
        {
            this.name = name;
            this.personalInformation = new PersonalInformation(id, name, fullName, email);
        }

        public String getName()
        {
            return name;
        }
    }

    private final Settings settings;
    private final Map<String, HostUser> users = new HashMap<String, HostUser>();
    private final List<User> userList = new ArrayList<User>();
    private final Map<ConfluenceBandanaContext, Map<String, Object>> bandana =
        new ConcurrentHashMap<ConfluenceBandanaContext, Map<String, Object>>();
    private final Map<Long, Page> pages = new ConcurrentHashMap<Long, Page>();

    /**
     * @param users name:Full Name:e-mail of each user, comma-separated
     */
    public MemoryConfluence(String baseUrl, String users)
    {
        this.settings = new Settings(baseUrl);
        for (String user : users.split(","))
        {
            String[] fields = user.split(":");
            HostUser hostUser = new HostUser(userList.size() + 1, fields[0], fields[1], fields[2]);
            this.users.put(hostUser.name, hostUser);
            userList.add(hostUser);
        }
    }

    public Page getPage(long id)
    {
        return pages.get(id);
    }

    public Page getOrCreatePage(long id)
    {
        if (!pages.containsKey(id))
        {
            pages.put(id, new Page(id));
        }
        return pages.get(id);
    }

    public Object getValue(ConfluenceBandanaContext context, String key)
    {
        return values(context).get(key);
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value)
    {
        if (value == null)
        {
            values(context).remove(key);
        }
        else
        {
            values(context).put(key, value);
        }
    }

    public void removeValue(ConfluenceBandanaContext context, String key)
    {
        values(context).remove(key);
    }

    public Iterable<String> getKeys(ConfluenceBandanaContext context)
    {
        return new ArrayList<String>(values(context).keySet());
    }

    private Map<String, Object> values(ConfluenceBandanaContext context)
    {
        if (!bandana.containsKey(context))
        {
            bandana.put(context, new ConcurrentHashMap<String, Object>());
        }
        return bandana.get(context);
    }

    public Settings getGlobalSettings()
    {
        return settings;
    }

    public PersonalInformation getPersonalInformation(User user)
    {
        return ((HostUser) user).personalInformation;
    }

    public List<User> getUsers()
    {
        return userList;
    }

    public User getUser(String name)
    {
        return users.get(name);
    }

    /**
     * Every logged-in user may view and edit.
     */
    public boolean hasPermission(User user, Permission permission, Object target)
    {
        // Any logged-in user gets every permission on every target, and an anonymous user gets
        // none; Confluence checks the user's space and page permissions.
        return user != null;
    }

    /**
     * previousVersion is ignored and the new bytes replace the attachment's data, so no versions
     * are kept, unlike Confluence.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException
    {
        User user = AuthenticatedUserThreadLocal.getUser();
        attachment.setData(IOUtils.toByteArray(data), user == null ? null : user.getName());
    }

    public void removeAttachmentFromServer(Attachment attachment)
    {
        // The attachment stays on its page with empty data, whereas Confluence deletes it.
        attachment.setData(new byte[0], null);
    }
}
