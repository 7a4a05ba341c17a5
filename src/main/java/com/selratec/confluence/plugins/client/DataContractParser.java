/*
 * Converts an XML response body into lists of Account, User or Token objects. Each public method
 * passes the stream to parse, which reads it whole as UTF-8 and lets UserResponse split it into
 * one key-to-value map per entry. The method then copies the keys it knows into a new object for
 * each map, keeping the order of the entries. A key that is missing from a map leaves the matching
 * field null.
 */
package com.selratec.confluence.plugins.client;

import com.selratec.confluence.plugins.datacontract.Account;
import com.selratec.confluence.plugins.datacontract.Token;
import com.selratec.confluence.plugins.datacontract.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Turns the service's account, user and token lists into data contracts, reading the XML as
 * UserResponse does.
 */
public class DataContractParser
{
    public static List<Account> parseAccounts(InputStream stream)
    {
        List<Account> accounts = new ArrayList<Account>();
        for (Map<String, Object> entry : parse(stream))
        {
            Account account = new Account();
            account.setId((String) entry.get("id"));
            accounts.add(account);
        }
        return accounts;
    }

    public static List<User> parseUsers(InputStream stream)
    {
        List<User> users = new ArrayList<User>();
        for (Map<String, Object> entry : parse(stream))
        {
            User user = new User();
            user.setId((String) entry.get("id"));
            user.setUsername((String) entry.get("username"));
            user.setEmail((String) entry.get("email"));
            // The service sends this key in snake_case as account_role; it fills accountRole.
            user.setAccountRole((String) entry.get("account_role"));
            users.add(user);
        }
        return users;
    }

    public static List<Token> parseTokens(InputStream stream)
    {
        List<Token> tokens = new ArrayList<Token>();
        for (Map<String, Object> entry : parse(stream))
        {
            Token token = new Token();
            token.setToken((String) entry.get("token"));
            token.setUserId((String) entry.get("user_id"));
            tokens.add(token);
        }
        return tokens;
    }

    private static List<Map<String, Object>> parse(InputStream stream)
    {
        try
        {
            // Reads the stream to its end without closing it, so the caller still owns it and must
            // close it.
            return new UserResponse(IOUtils.toString(stream, "UTF-8")).properties;
        }
        catch (IOException e)
        {
            // Turns the checked IOException into the unchecked LucidApiException, so none of the
            // three parsers has to declare it.
            throw new LucidApiException("Unable to read response: " + e.getMessage());
        }
    }
}
