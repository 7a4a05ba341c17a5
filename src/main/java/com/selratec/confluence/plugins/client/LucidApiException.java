package com.selratec.confluence.plugins.client;

/**
 * Unchecked; thrown when a call to the Selratec service fails.
 */
public class LucidApiException extends RuntimeException
{
    public LucidApiException(String message)
    {
        super(message);
    }

    /**
     * The callers already write the status into the message.
     */
    public LucidApiException(String message, int statusCode)
    {
        // The status code is not stored, and no getter returns it.
        super(message);
    }
}
