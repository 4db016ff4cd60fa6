package com.ralnoro.svcs.security.authentication.client;

/**
 * Thrown when the server does not delete the ticket-granting ticket on logout.
 */
public class LogoutFailureException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public LogoutFailureException(String message)
    {
        super(message);
    }
}
