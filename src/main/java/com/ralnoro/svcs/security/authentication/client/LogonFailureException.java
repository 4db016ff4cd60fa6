package com.ralnoro.svcs.security.authentication.client;

/**
 * Thrown when a user cannot be logged on. The status, where one is given, tells the caller why.
 */
public class LogonFailureException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Reason of a failed logon, mapped from the server's HTTP status.
     */
    public enum Status
    {
        NOT_FOUND, BAD_REQUEST, SERVER_ERROR, UNRECOGNIZED_ERROR
    }

    private final Status status;

    public LogonFailureException(String message)
    {
        this(null, message);
    }

    public LogonFailureException(String message, Throwable cause)
    {
        super(message, cause);
        this.status = null;
    }

    public LogonFailureException(Status status, String message)
    {
        super(message);
        this.status = status;
    }

    /**
     * @return the reason of the failure, or null where none was given
     */
    public Status getStatus()
    {
        return status;
    }
}
