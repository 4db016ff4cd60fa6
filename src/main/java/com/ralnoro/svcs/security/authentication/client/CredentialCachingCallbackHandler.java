package com.ralnoro.svcs.security.authentication.client;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Callback handler that holds a userid and password, so that a client can log on again with them
 * when its ticket-granting ticket is no longer known.
 */
public class CredentialCachingCallbackHandler implements CallbackHandler
{
    private final String userid;
    private final String password;

    public CredentialCachingCallbackHandler(String userid, String password)
    {
        this.userid = userid;
        this.password = password;
    }

    /**
     * Fills each name callback with the userid and each password callback with the password.
     */
    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback) callback).setName(userid);
            }
            else if (callback instanceof PasswordCallback)
            {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
