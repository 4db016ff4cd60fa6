/*
 * Stand-in for the CAS server, not a CAS server: a small in-memory server that answers the REST
 * ticket endpoints and the form logon with mfa-simple and mfa-gauth as AuthenticationClient uses
 * them, so that the library's jobs, its tests and its example can run on this machine. It checks
 * passwords and codes and issues and forgets tickets; it plays the user's authenticator device by
 * printing each code that the user would receive as "token for USER: NNNNNN".
 *
 * Start it as: java stubs/cas/CasServer.java PORT USER:PASSWORD[:PROVIDER]...
 * where PROVIDER is mfa-simple or mfa-gauth; casUrl is then http://localhost:PORT/SASLogon
 */
package cas;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in CAS server listening on 127.0.0.1 under /SASLogon.
 */
public class CasServer
{
    private static final String LOGOUT_PAGE = "<a href=\"javascript:window.location.href='logout'\">Log out</a>";

    /** A form logon flow waiting for its MFA step: the user and the code sent to the user last. */
    private static class Flow
    {
        final String user;
        String code;

        Flow(String user)
        {
            this.user = user;
        }
    }

    private final Map<String, String[]> users = new HashMap<String, String[]>();
    /**
     * Ticket-granting tickets stay here until a DELETE removes them, unlike CAS, whose
     * ticket-granting tickets also expire after a time.
     */
    private final Map<String, String> ticketGrantingTickets = new ConcurrentHashMap<String, String>();
    /**
     * Service tickets are never removed, so serviceOf answers for them indefinitely. In CAS a
     * service ticket expires and is used up when validated, and this stub offers no validation
     * endpoint.
     */
    private final Map<String, String> serviceTickets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private final Map<String, Flow> flows = new ConcurrentHashMap<String, Flow>();
    private final Map<String, List<String[]>> devices = new ConcurrentHashMap<String, List<String[]>>();
    private final Map<String, String> lastTokens = new ConcurrentHashMap<String, String>();
    private final AtomicLong counter = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /**
     * Starts the stand-in.
     *
     * @param port port to listen on, 0 for a free one
     * @param accounts users as USER:PASSWORD[:PROVIDER]
     */
    public CasServer(int port, String... accounts) throws IOException
    {
        for (String account : accounts)
        {
            String[] parts = account.split(":", 3);
            users.put(parts[0], new String[] { parts[1], parts.length > 2 ? parts[2] : null });
            devices.put(parts[0], new CopyOnWriteArrayList<String[]>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/SASLogon", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        CasServer cas = new CasServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("CAS stand-in at http://localhost:" + cas.getPort() + "/SASLogon");
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * @return the last code sent to the user, as printed on the console
     */
    public String lastToken(String user)
    {
        return lastTokens.get(user);
    }

    /**
     * @return the service that a service ticket was issued for
     */
    public String serviceOf(String serviceTicket)
    {
        return serviceTickets.get(serviceTicket);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath().substring("/SASLogon".length());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/v1/tickets"))
            {
                createTicketGrantingTicket(exchange, form);
            }
            else if (path.startsWith("/v1/tickets/"))
            {
                String ticketGrantingTicket = path.substring("/v1/tickets/".length());
                if ("DELETE".equals(exchange.getRequestMethod()))
                {
                    respond(exchange, ticketGrantingTickets.remove(ticketGrantingTicket) != null ? 200 : 404, "");
                }
                else
                {
                    createServiceTicket(exchange, ticketGrantingTicket, form.get("service"));
                }
            }
            else if (path.equals("/login"))
            {
                login(exchange, form);
            }
            else if (path.equals("/retrieveTGT"))
            {
                retrieveTicketGrantingTicket(exchange);
            }
            else
            {
                respond(exchange, 404, "");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void createTicketGrantingTicket(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        String user = form.get("username");
        String password = form.get("password");
        if (user == null || user.isEmpty() || password == null || password.isEmpty())
        {
            respond(exchange, 400, "username and password are required");
        }
        else if (!checkPassword(user, password))
        {
            respond(exchange, 401, "bad credentials");
        }
        else
        {
            String ticketGrantingTicket = newTicketGrantingTicket(user);
            exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/SASLogon/v1/tickets/" + ticketGrantingTicket);
            respond(exchange, 201, "");
        }
    }

    private void createServiceTicket(HttpExchange exchange, String ticketGrantingTicket, String service) throws IOException
    {
        if (!ticketGrantingTickets.containsKey(ticketGrantingTicket))
        {
            respond(exchange, 404, "unknown ticket-granting ticket");
        }
        else if (service == null || service.isEmpty())
        {
            respond(exchange, 400, "service is required");
        }
        else
        {
            respond(exchange, 200, newServiceTicket(ticketGrantingTickets.get(ticketGrantingTicket), service));
        }
    }

    private void retrieveTicketGrantingTicket(HttpExchange exchange) throws IOException
    {
        String ticketGrantingTicket = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String pair : cookie.split(";"))
            {
                if (pair.trim().startsWith("TGC="))
                {
                    ticketGrantingTicket = cookies.get(pair.trim().substring(4));
                }
            }
        }
        if (ticketGrantingTicket == null)
        {
            respond(exchange, 401, "no ticket-granting cookie");
        }
        else
        {
            respond(exchange, 200, "\"" + ticketGrantingTicket + "\"");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException
    {
        if (form.containsKey("username"))
        {
            String user = form.get("username");
            if (!checkPassword(user, form.get("password")))
            {
                respond(exchange, 401, "bad credentials");
            }
            else if (users.get(user)[1] == null)
            {
                String query = exchange.getRequestURI().getRawQuery();
                logOn(exchange, user, parse(query == null ? "" : query).get("service"));
            }
            else
            {
                startMfa(exchange, user);
            }
            return;
        }
        String execution = form.get("execution");
        Flow flow = execution == null ? null : flows.get(execution);
        if (flow == null)
        {
            respond(exchange, 400, "unknown execution");
            return;
        }
        List<String[]> userDevices = devices.get(flow.user);
        String event = "Confirm".equals(form.get("_eventId_submit")) ? "confirm" : String.valueOf(form.get("_eventId"));
        if ((event.equals("confirm") || event.equals("submit")) && !form.getOrDefault("token", "").equals(flow.code))
        {
            respond(exchange, 401, "wrong code");
            return;
        }
        switch (event)
        {
            case "confirm":
                String deviceId = Long.toString(counter.incrementAndGet());
                userDevices.add(new String[] { deviceId, form.get("accountName"), LocalDate.now().toString() });
                System.out.println("device " + deviceId + " registered for " + flow.user + ": " + form.get("accountName"));
                sendToken(flow);
                respond(exchange, 200, "registered");
                break;
            case "select":
                StringBuilder list = new StringBuilder();
                for (String[] device : userDevices)
                {
                    list.append("id=" + device[0] + ", name=" + device[1] + ", registrationDate=" + device[2] + ", ");
                }
                respond(exchange, 200, "<form method=\"post\"><input type=\"hidden\" id=\"deviceList\" value=\"" + list
                        + "\"/><div class=\"button-group\">" + executionInput(newFlow(flow.user)) + "</div></form>");
                break;
            case "delete":
                boolean deleted = userDevices.removeIf(device -> device[0].equals(form.get("accountId")));
                respond(exchange, deleted ? 200 : 404, deleted ? "deleted" : "unknown device");
                break;
            case "resend":
                sendToken(flow);
                respond(exchange, 200, "sent");
                break;
            case "submit":
                flows.remove(execution);
                logOn(exchange, flow.user, null);
                break;
            default:
                respond(exchange, 400, "unknown event");
        }
    }

    /**
     * Answers the credentials step of a user with a provider with the MFA page, and sends a code.
     */
    private void startMfa(HttpExchange exchange, String user) throws IOException
    {
        String provider = users.get(user)[1];
        String flow = newFlow(user);
        StringBuilder page = new StringBuilder("<form method=\"post\">" + executionInput(flow)
                + "<div id=\"mfa-provider\"><input type=\"radio\" name=\"provider\" value=\"" + provider + "\" checked/></div>");
        if ("mfa-gauth".equals(provider) && devices.get(user).isEmpty())
        {
            StringBuilder secret = new StringBuilder();
            for (int i = 0; i < 16; i++)
            {
                secret.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(random.nextInt(32)));
            }
            page.append("<pre>" + secret + "</pre>");
            // The QR code is a blank 8x8 JPEG, unlike CAS's Google Authenticator provider, whose
            // QR code carries the secret key for an authenticator app to scan.
            page.append("<img id=\"imageQRCode\" src=\"data:image/jpeg;base64," + placeholderImage() + "\" alt=\"QR code\"/>");
            page.append("<div id=\"scratchcodes\">");
            for (int i = 0; i < 5; i++)
            {
                page.append("<span class=\"scratchcode\">" + (10000000 + random.nextInt(90000000)) + "</span>");
            }
            page.append("</div><div class=\"button-group\"><button type=\"submit\" name=\"_eventId_submit\" value=\"Confirm\">Confirm</button></div>");
        }
        sendToken(flows.get(flow));
        respond(exchange, 200, page.append("</form>").toString());
    }

    /**
     * Logs the user on: a new ticket-granting ticket and its TGC cookie, then a redirect to the
     * service with a service ticket, or a page with the logout link when no service was named.
     */
    private void logOn(HttpExchange exchange, String user, String service) throws IOException
    {
        String handle = new BigInteger(128, random).toString(36);
        cookies.put(handle, newTicketGrantingTicket(user));
        exchange.getResponseHeaders().add("Set-Cookie", "TGC=" + handle + "; Path=/SASLogon");
        if (service == null)
        {
            respond(exchange, 200, LOGOUT_PAGE);
        }
        else
        {
            exchange.getResponseHeaders().add("Location", service + "?ticket=" + newServiceTicket(user, service));
            respond(exchange, 302, "Redirecting to " + service);
        }
    }

    private boolean checkPassword(String user, String password)
    {
        return users.containsKey(user) && users.get(user)[0].equals(password);
    }

    private String newTicketGrantingTicket(String user)
    {
        String ticket = newId("TGT");
        ticketGrantingTickets.put(ticket, user);
        System.out.println("ticket-granting ticket for " + user + ": " + ticket);
        return ticket;
    }

    private String newServiceTicket(String user, String service)
    {
        String ticket = newId("ST");
        serviceTickets.put(ticket, service);
        System.out.println("service ticket for " + user + ": " + ticket + " (service " + service + ")");
        return ticket;
    }

    private String newFlow(String user)
    {
        String execution = newId("e");
        flows.put(execution, new Flow(user));
        return execution;
    }

    private void sendToken(Flow flow)
    {
        // Codes are random six-digit numbers kept per flow and printed to the console. They are
        // not time-based one-time passwords computed from the secret key, as CAS's mfa-gauth and
        // an authenticator app use, so the secret shown at registration plays no part here.
        flow.code = String.format("%06d", random.nextInt(1000000));
        lastTokens.put(flow.user, flow.code);
        System.out.println("token for " + flow.user + ": " + flow.code);
    }

    private String newId(String prefix)
    {
        return prefix + "-" + counter.incrementAndGet() + "-" + new BigInteger(80, random).toString(36);
    }

    private static String executionInput(String execution)
    {
        return "<input type=\"hidden\" name=\"execution\" value=\"" + execution + "\"/>";
    }

    private static String placeholderImage() throws IOException
    {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return Base64.getEncoder().encodeToString(jpeg.toByteArray());
    }

    private static Map<String, String> parse(String body)
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&"))
        {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
