package com.selratec.confluence.plugins.oauth;

/**
 * Unchecked, so callers need not declare it; thrown when the OAuth consumer key or secret has not
 * been configured.
 */
public class OAuthConfigurationException extends RuntimeException
{
    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     */
    public OAuthConfigurationException()
    {
    }

    /**
     * Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param msg the detail message. The detail message is saved for
     * later retrieval by the {@link #getMessage()} method.
     */
    public OAuthConfigurationException(String msg)
    {
        super(msg);
    }
}
