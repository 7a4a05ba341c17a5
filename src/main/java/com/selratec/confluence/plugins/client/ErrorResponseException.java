package com.selratec.confluence.plugins.client;

/**
 * Unchecked; thrown when the Selratec service answers with an error the caller cannot handle.
 */
public class ErrorResponseException extends RuntimeException
{
    /**
     * Keeps only the message; no cause is chained.
     */
    public ErrorResponseException(String message)
    {
        super(message);
    }
}
