package com.ralnoro.svcs.security.authentication.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cas.CasServer;

/**
 * The library's jobs, run through AuthenticationClient against the stand-in CAS server.
 */
class AuthenticationClientTest
{
    private static final String SERVICE = "https://app.example/cb";

    private static CasServer cas;
    private static String casUrl;

    @BeforeAll
    static void startCas() throws Exception
    {
        // Port 0 lets the system pick a free port, read back through getPort. Alice has no MFA
        // provider, bob uses mfa-simple, and carol and dave use mfa-gauth, so each has no device
        // at start.
        cas = new CasServer(0, "alice:secret", "bob:secret:mfa-simple", "carol:secret:mfa-gauth", "dave:secret:mfa-gauth");
        casUrl = "http://localhost:" + cas.getPort() + "/SASLogon";
    }

    @AfterAll
    static void stopCas()
    {
        cas.stop();
    }

    private static AuthenticationClient formLogon(String user)
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        // With MFA participation on, the users with a provider are left at the MFA step, which the
        // tests finish with validateMFAToken.
        client.participateMfa(true);
        client.logon(user, "secret");
        return client;
    }

    /** Deletes the client's ticket-granting ticket on the server, as another client would. */
    private static void forgetOnServer(AuthenticationClient client)
    {
        // A second client built on the same ticket-granting ticket logs out, so the server deletes
        // the ticket while the first client still holds it.
        new AuthenticationClient(casUrl, client.getTicketGrantingTicket()).logout();
    }

    private static void assertServiceTicket(AuthenticationClient client)
    {
        assertEquals(SERVICE, cas.serviceOf(client.acquireTicket(SERVICE)));
    }

    @Test
    void restLogonCreatesTicketGrantingTicket()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        client.logon("alice", "secret");
        assertTrue(client.getTicketGrantingTicket().startsWith("TGT-"));
    }

    @Test
    void restLogonRejectsBadCredentials()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        assertEquals(LogonFailureException.Status.BAD_REQUEST,
                assertThrows(LogonFailureException.class, () -> client.logon("alice", "wrong")).getStatus());
        assertEquals(LogonFailureException.Status.BAD_REQUEST,
                assertThrows(LogonFailureException.class, () -> client.logon("", "secret")).getStatus());
        // A handler that sets nothing leaves the name and password callbacks empty, so the logon
        // must fail.
        assertThrows(LogonFailureException.class, () -> client.logon(callbacks -> { }));
    }

    @Test
    void acquireTicketReturnsServiceTicket()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        client.logon("alice", "secret");
        assertServiceTicket(client);
    }

    @Test
    void acquireTicketLogsOnAgainOnlyWithCachedCredentials()
    {
        AuthenticationClient cached = new AuthenticationClient(casUrl);
        cached.logon("alice", "secret");
        forgetOnServer(cached);
        String reserved = SERVICE + "?a=1&b=2";
        assertEquals(reserved, cas.serviceOf(cached.acquireTicket(reserved)));
        forgetOnServer(cached);
        // With logging on again turned off, the forgotten ticket gives a TicketCreationException.
        assertThrows(TicketCreationException.class, () -> cached.acquireTicket(SERVICE, false));

        AuthenticationClient uncached = new AuthenticationClient(casUrl);
        // The false argument keeps the credentials from being cached, so acquireTicket cannot log
        // on again after the ticket is forgotten.
        uncached.logon("alice", "secret", false);
        forgetOnServer(uncached);
        assertThrows(TicketCreationException.class, () -> uncached.acquireTicket(SERVICE));
    }

    @Test
    void logoutDeletesTicketGrantingTicket()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        client.logon("alice", "secret");
        String ticketGrantingTicket = client.getTicketGrantingTicket();
        client.logout();
        assertNull(client.getTicketGrantingTicket());
        assertThrows(IllegalStateException.class, () -> client.acquireTicket(SERVICE));
        assertThrows(TicketCreationException.class, () -> new AuthenticationClient(casUrl, ticketGrantingTicket).acquireTicket(SERVICE));
    }

    @Test
    void existingTicketGrantingTicketNeedsNoLogon()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        client.logon("alice", "secret", false);
        assertServiceTicket(new AuthenticationClient(casUrl, client.getTicketGrantingTicket()));
    }

    @Test
    void isServerEnabledDetectsMfaProvider()
    {
        AuthenticationClient client = new AuthenticationClient(casUrl);
        // Alice has no provider, so MFA is reported off. Bob and carol report on and leave their
        // provider in getMfaProvider.
        assertFalse(client.isServerEnabled("alice", "secret"));
        assertTrue(client.isServerEnabled("bob", "secret"));
        assertEquals("mfa-simple", client.getMfaProvider());
        assertTrue(client.isServerEnabled("carol", "secret"));
        assertEquals("mfa-gauth", client.getMfaProvider());
        assertThrows(LogonFailureException.class, () -> client.isServerEnabled("alice", "wrong"));
    }

    @Test
    void formLogonWithoutMfaReadsTicketFromCookie()
    {
        assertServiceTicket(formLogon("alice"));
    }

    @Test
    void simpleMfaValidatesLastTokenSent()
    {
        AuthenticationClient client = formLogon("bob");
        String firstToken = cas.lastToken("bob");
        // A resend replaces the flow's only stored code, so the first token is now rejected and
        // just the newest one passes.
        client.resendMFAToken();
        assertThrows(LogonFailureException.class, () -> client.validateMFAToken(firstToken));
        client.validateMFAToken(cas.lastToken("bob"));
        assertServiceTicket(client);
    }

    @Test
    void gauthRegistersNewDevice()
    {
        AuthenticationClient client = formLogon("carol");
        assertTrue(client.isNeedToRegister());
        // Sixteen characters from the base32 alphabet A-Z and 2-7. The QR code is Base64 for a
        // JPEG, whose first byte is 0xFF.
        assertTrue(client.getSecretKey().matches("[A-Z2-7]{16}"));
        assertEquals((byte) 0xFF, Base64.getDecoder().decode(client.getQrCode())[0]);
        assertEquals(5, client.getScratchCodes().length);
        // Five scratch codes of eight digits each make 40 digits.
        assertTrue(String.join("", client.getScratchCodes()).matches("\\d{40}"));
        client.registerDevice("phone", cas.lastToken("carol"));
        client.validateMFAToken(cas.lastToken("carol"));
        assertServiceTicket(client);
    }

    @Test
    void gauthUsesAndDeletesRegisteredDevice()
    {
        // The first logon registers a device, so the second logon finds one and needs no
        // registration.
        formLogon("dave").registerDevice("tablet", cas.lastToken("dave"));
        AuthenticationClient client = formLogon("dave");
        assertFalse(client.isNeedToRegister());
        assertEquals("tablet", client.getDeviceName());
        assertEquals(LocalDate.now().toString(), client.getRegistrationDate());
        client.validateMFAToken(cas.lastToken("dave"));
        assertServiceTicket(client);
        // Deleting the device clears its account fields, and dave's next logon needs registration
        // again.
        client.deleteDevice(client.getAccountId());
        assertNull(client.getAccountId());
        assertNull(client.getDeviceName());
        assertNull(client.getRegistrationDate());
        assertTrue(formLogon("dave").isNeedToRegister());
    }
}
