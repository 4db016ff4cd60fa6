/*
 * Walks one user through the library from the console, with arguments CAS_URL USER PASSWORD
 * SERVICE. It asks the server first whether MFA is on, logs on, registers a device when one is
 * needed, and reads the MFA code from standard input. It then prints both tickets and logs out.
 */
package com.ralnoro.svcs.security.authentication.client;

import java.util.Scanner;

/**
 * Short example of the library: logs on, with MFA where the server asks for it, gets a service
 * ticket and logs out. Arguments: CAS_URL USER PASSWORD SERVICE.
 */
public class LogonExample
{
    public static void main(String[] args)
    {
        Scanner input = new Scanner(System.in);
        AuthenticationClient client = new AuthenticationClient(args[0]);
        // The answer sets whether the logon takes part in MFA and whether an MFA code is asked for
        // further down.
        boolean mfa = client.isServerEnabled(args[1], args[2]);
        client.participateMfa(mfa);
        client.logon(args[1], args[2]);
        if (client.isNeedToRegister())
        {
            System.out.println("Register a device with secret key " + client.getSecretKey());
            System.out.println("Scratch codes: " + String.join(" ", client.getScratchCodes()));
            System.out.print("Account name: ");
            String accountName = input.nextLine();
            System.out.print("Code: ");
            // The code typed here must be the device's current code. After registration, a further
            // code is still asked for below.
            client.registerDevice(accountName, input.nextLine());
        }
        else if (client.getAccountId() != null)
        {
            System.out.println("Device " + client.getDeviceName() + ", account id " + client.getAccountId());
        }
        if (mfa)
        {
            System.out.print("MFA code: ");
            client.validateMFAToken(input.nextLine());
        }
        System.out.println("Ticket-granting ticket: " + client.getTicketGrantingTicket());
        System.out.println("Service ticket: " + client.acquireTicket(args[3]));
        client.logout();
        System.out.println("Logged out");
    }
}
