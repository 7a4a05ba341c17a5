package com.selratec.confluence.plugins;

import static com.selratec.confluence.plugins.Servers.HOST;
import static com.selratec.confluence.plugins.Servers.USERS;
import static com.selratec.confluence.plugins.Servers.configure;
import static com.selratec.confluence.plugins.Servers.find;
import static com.selratec.confluence.plugins.Servers.page;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import com.selratec.confluence.plugins.Servers.Browser;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin's team page: team and non-team users, adding one, and auto-provisioning new users
 * into the team.
 */
public class TeamTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Servers.start();
    }

    @Test
    public void theAdminAddsAUserAndAutoProvisionsNewUsersIntoTheTeam()
    {
        configure();
        page(40, "");
        Browser admin = new Browser("admin");
        admin.get(USERS + "?createAccount=true");
        new Browser("alice").get(HOST + "/plugins/selratec/insertDiagram.action?pageId=40&createAccount=true");

        String users = admin.get(USERS).body;
        assertThat(users, containsString("<td>admin@example.com</td><td>account-admin</td><td>admin</td>"));
        String xsrf = find(users, "name=\"antiXSRFToken\" value=\"([^\"]*)\"");
        assertThat(find(new Browser("admin").get(USERS).body, "name=\"antiXSRFToken\" value=\"([^\"]*)\""), not(xsrf));
        String added = admin.post(USERS, "action", "addToTeam", "antiXSRFToken", xsrf,
            "userId", find(users, "<td>alice</td>.*?name=\"userId\" value=\"([^\"]*)\"")).body;
        assertThat(added, containsString("Successfully added user to your team."));
        assertThat(added, containsString("<td>alice@example.com</td><td>user</td><td>alice</td>"));

        String adminId = String.valueOf(Servers.host.confluence.getPersonalInformation(Servers.user("admin")).getId());
        admin.post(USERS, "action", "autoAddToTeam", "antiXSRFToken", xsrf, "autoProvisionAddToTeam", adminId);
        new Browser("carol").get(HOST + "/plugins/selratec/insertDiagram.action?pageId=40&createAccount=true");
        assertThat(admin.get(USERS).body, containsString("<td>carol@example.com</td><td>user</td><td>carol</td>"));
    }
}
