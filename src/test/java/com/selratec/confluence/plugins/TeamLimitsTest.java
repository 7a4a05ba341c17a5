package com.selratec.confluence.plugins;

import static com.selratec.confluence.plugins.Servers.HOST;
import static com.selratec.confluence.plugins.Servers.USERS;
import static com.selratec.confluence.plugins.Servers.configure;
import static com.selratec.confluence.plugins.Servers.find;
import static com.selratec.confluence.plugins.Servers.page;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import com.selratec.confluence.plugins.Servers.Browser;
import com.selratec.confluence.plugins.admin.LucidUsers;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The team page's refusals, with a team that holds one user: its admin.
 */
public class TeamLimitsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        System.setProperty("selratec.userLimit", "1");
        Servers.start();
    }

    @Test
    public void addingIsRefusedForAUserOfAnotherPaidAccountAndPastTheUserLimit()
    {
        configure();
        page(50, "");
        Browser admin = new Browser("admin");
        admin.get(USERS + "?createAccount=true");
        // boss@example.org is the admin of the other app's paid account
        new Browser("gina").post(HOST + "/plugins/selratec/insertDiagram.action?pageId=50", "email", "boss@example.org");
        new Browser("bob").get(HOST + "/plugins/selratec/insertDiagram.action?pageId=50&createAccount=true");

        String users = admin.get(USERS).body;
        String xsrf = find(users, "name=\"antiXSRFToken\" value=\"([^\"]*)\"");
        assertThat(admin.post(USERS, "action", "addToTeam", "antiXSRFToken", xsrf,
            "userId", find(users, "<td>gina</td>.*?name=\"userId\" value=\"([^\"]*)\"")).body,
            containsString("already part of another paid account"));
        assertThat(admin.post(USERS, "action", "addToTeam", "antiXSRFToken", xsrf,
            "userId", find(users, "<td>bob</td>.*?name=\"userId\" value=\"([^\"]*)\"")).body,
            containsString("Your team has exceeded its user limit."));
    }

    @Test
    public void changesWithoutTheAntiXsrfTokenAreRefused()
    {
        configure();
        Browser admin = new Browser("admin");
        admin.get(USERS + "?createAccount=true");

        String answer = admin.post(USERS, "action", "autoAddToTeam", "autoProvisionAddToTeam", "1").body;

        assertThat(answer, not(containsString("successfully saved")));
        assertEquals("", LucidUsers.retrieveAutoProvisionAddToTeamSetting(Servers.host.confluence));
    }
}
