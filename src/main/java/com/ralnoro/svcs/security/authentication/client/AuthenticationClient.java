/*
 * Logs a user on to the authentication server at casUrl, keeps the ticket granting ticket (TGT),
 * trades it for single-use service tickets and deletes it on logout. The participateMfa flag picks
 * the route: doLogon posts credentials through a RestTemplate and reads the TGT from the Location
 * header, while doLogonWithMFA posts the HTML login form through Apache HttpClient, scrapes the
 * page for MFA and device data, and reads the TGT back from DECRIPTTGC_ENDPOINT. Fields filled
 * during logon, such as mfaExecution, mfaProvider and accountId, feed the later MFA calls, so
 * those must follow a logon. acquireTicket and logout act on ticketGrantingTicketUrl.
 */
package com.ralnoro.svcs.security.authentication.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

/**
 * All logon, MFA and ticket state lives in plain mutable instance fields that are read and written
 * without synchronization, and many methods depend on values an earlier call left behind, so the
 * order of calls on one instance matters.
 */
public class AuthenticationClient
{
	private static final Logger logger = LogManager.getLogger(AuthenticationClient.class);
	
    /**
     * Used twice: casUrl plus this path is where doLogon posts credentials to create a TGT, and
     * setTicketGrantingTicket builds the ticket URL as casUrl plus this path plus "/" plus the
     * ticket.
     */
    protected static final String REST_ENDPOINT = "/v1/tickets";
    /**
     * Every Apache HttpClient request in this class posts its form to casUrl plus this path, so
     * the MFA steps differ only by the form fields they send.
     */
    protected static final String LOGON_ENDPOINT = "/login";
    /**
     * doLogonWithMFA replaces this text inside casUrl with SAS_WIPSERVICES to build the service
     * parameter; if casUrl does not contain it, the service URL equals casUrl unchanged.
     */
    protected static final String SAS_LOGON = "/SASLogon";
    /**
     * Besides building the service URL, doLogonWithMFA looks for this path followed by "?ticket="
     * in a redirect Location header to decide that the logon finished.
     */
    protected static final String SAS_WIPSERVICES = "/SASWIPServices/login/cas";
    /**
     * retrieveTGT sends a GET to casUrl plus this path after a completed form logon and takes the
     * TGT from the response body.
     */
    protected static final String DECRIPTTGC_ENDPOINT = "/retrieveTGT";
    
    /**
     * Put in front of the credentials in the form body of isServerEnabled and doLogonWithMFA and
     * sent as is, without encoding. It ends with '&', which lets "username=" follow directly, so
     * any replacement value in a subclass must keep that trailing separator.
     */
    protected String LOGON_EXECUTION="execution=aa39aab1-26b2-4ef5-8f54-d2cecd33c4b9_ZXlKaGJHY2lPaUpJVXpVeE1pSXNJblI1Y0NJNklrcFhWQ0lzSW10cFpDSTZJbVkyTVRBMFl6SmxMV1V6TlRjdE5EZGpNaTA1TkRJd0xXUmtZVEZrTTJZMk5qWTBZU0o5LmtEaVQ1TTM4VXZYS1Q3dlNYUDdDX0dJck1uSGIxR1JnZy1ka3IxRDFTQ0NMRmZNMXFMeFdfUElkaWZLQnFudzdfSDhKSFRiWEhIMENFQjJWZGU2ZzNJQU9HcjV2WTV1QVFJc0pROVNybTZkN3BtaXdJaXVQWElyM1VCMkprT3lQNGp6ZlQ3Snhtd1o0cURUdjdxd0U2TFhMZUt5MVNnbDlWUklkQU8tSXJlNTNBdjV6bk82Q2FXRkNRMDdBYmJlTWtZcG5fNEpyWWt6LVRVU3pBc0ZOY1U1U2habkdublJmazRRZW9VbnpzMHg3bmc3NHNjRGl1b28xX0Y5VXg3R0wxemJndlZkbEl0ZXJncjJYX2d1VjhCRDE2TTZ0VlJGSVlCZThRb1lBY01UamdyVWhIajl0MDlVZHYwTTNkaVBEQll0TElBb2lMYVZhV3lDU09BQ19sQ2t3YTQ0dURfcmoxZWVHZndFWm9PRlVsR05xOUd3VDRka3JlQ0FKX2xnbjRRM1RSR3JuTVpSbVNGTzAtR3FlbU1hTVFtZmNUdWs2YTFnRi0weldCRFVxZmVTMGVfNUpBc1hJQ0dnR0lqeDVRcW0xa2hlanFuZDFVUE9uNm9wZXU3WHEyeWdEeC1jZ3psNE9aNUF5QWhOUlFxanpPNXpiQVhNNTJDdTBfa3BiSTJHOGlPTjh3WlJVRWtPOF9UczJxV09RN1RVVVZSRnVaeHdLN2JsNVl1NnlXWnpjN0ZubE9MRlpjTElYbzRMSkltTXVJWkpLeXpCS09sSVA0YkVIXzJ1Q2ZNOVc5NHphWDhmbWZlVWNnTGNfbWFEalN6amR6NXVHZXRoZnhMakdSZUY4TXI0a19ibVFfejZUX0Y5aEdiUC01cUtSZE5JZkhqblJsQXJQTTJfcUMwc2V3VTZ2bS16RnA3NVphUlFpTm51eUhUc01URmxCTUpMTlNHbWhzeEFackUzM2xlb1pRVnhGNnBuVW9YRTdnanZibjhVdWprMTlORjhWMWxpdGlMY3hlRVVEUU9sQy1lRFU3WUhieEV6WVlvaVJUOW5DOUF4cUI4Qm1DQzJOMDV4ckdGZXBZTF9KZVRBQUcxRkFVNnRxTzJydnNDZnNDM3p6WjBxY0NPVEZRenRkT0tfUXM4SWRfOG0zVUN5WFQyS3htRHkyUTZFYV9HQ1N1eG9oUWxpV0RsQU1LZWtmczlEMmxCcHpJMUtRV3BiYXd2djFsN29tamFYTUZNeTF3emR5UUx1LTVmbjBJalRfRm9mb0Rhcm5OOTdQN29LTGFYakJiYTdObENPTTNKNnlOanktUkVDbkFKekRsa2ljZG8wQ252am80dWZaazJhLTd3TE91a2J1TWEzV25qV1dSaUVFSVdRek1DRHRwbUZvS1lNTHk2Q1NwLWdscTFfQ2JqdlE2elBsZ3lRSUpObjlYS1h2Qm5TTENyQzZxQ0lYSFQ3dnJySEpfWWdyRnlXc0xRWHhmVU90aVl3VktXN3J5aVYzLTRFNjJMOUJ2a2tLZkVxMzEwdVlMb0xuLVNtVjRhWENfSTFNRkNOYW5mZGY4YV9wMXN6YXZMTktReUJDaU0yM2hCWXFMbmF5LWFYZTY1OVBWRnhNaDhaTU5CVXBmUU9Jb2ZQWmwzY3E4YzdvaGlFdjBGb0FrcjVLLlZqdGFEVWdnRkwwNjAybDFIQWZVQmxRX1lkV1pBdEllUlh0OG5LQ3h4a3pLTjU5enFsUjVYaU1OUmpsTm9jeUIwTS1OcHhJcnBhZ0VBdG1UdUdCa3VR&_eventId=submit&fallback=true&"; 
    
    /**
     * Read from the MFA page by readMfaExecutionId and sent as the execution field by the device
     * select, register, delete, resend and validate requests; it stays null until an MFA page has
     * been parsed or a caller sets it.
     */
    private String mfaExecution;
    /**
     * Fallback execution value that resendMFAToken and validateMFAToken copy into mfaExecution
     * when the provider is "mfa-simple" and no execution was read from a page; it is sent without
     * further encoding.
     */
    private String SIMPLEMFA_EXECUTION="5d9adf0b-d69b-40db-bf1e-310d682bf254_ZXlKaGJHY2lPaUpJVXpVeE1pSXNJblI1Y0NJNklrcFhWQ0lzSW10cFpDSTZJamN4TTJNeE56Y3lMVFV6TlRrdE5EazRZUzA1TURaakxXSm1ZbU5tTlRnd1lUVTJaU0o5LmtEaVQ1TTM4VXZYS1Q1TzhtQjM2WGk4bV8zV1hWYjFqOHhiaFhpckNuMDVFTkRfVDdUdjdzdHhONnREX2xrUzUydDhIOXlLUGFBaF9JN1FReFhienM2VlUydUdKX2tSUnNrNlVwSkRLc0dMeDltdUJHSXNjRG1wZlpuYjFvaG9wWTNCZURDT3JFRDhIX0F2SjU5QkNSRzBORGk4a3JLUFZKM3dBalJVQU5wSG5Lb3NtQjNta3dhbzBlR0xuWGRxcFI1ZE0tdTNGWkhjR3EyMXpuTmw2cXR2Qk5qeE9aSTFLUGNkSjgtYjZ4R3lTLURTcjdBUkxzN1p0OTRrVmx1SGtCaTVXMDVjeUxoRDdBVzVFYmtCM3U2YXpURGRMZ1c5WEFLNDNYVFNnd1JTamZDZklWMVlRZk5hMUpmekZ1TWdHMWFuVGRKV3pJbzV3ajEyeFA2cnJ6MlJiVDc4aFhUdHBaODBJMHJHYmkzN3NHc0pmaHdhQnhGS1BaWjBGRnBXME9Kamw2UjBaRXlJNkdWSTdENWFZcDhNOWVxODd4bzl0Uk1zVUpiWU9PWThyRWhTMzF0NmhIZWFtTnJDY0NqVFpTZWwza2JhTUl3bFAzR2pEOGpnOVpQYi1kYks5akZxajFMUGtiSFRtRXRHVWNnTHpCdEFObkk2Vy1rQzc4T1REaHQ2WmlDRGJ6TXJOVjE0dU0wOUtTTDFiUVFIajVEaVZmQUd6cUF5Y05YNkNhWnlDVjFSUU9YWUE1ZmtNakFwcXJTd0M1bF90RVhzamE4eVRxYlJBVDdPWG83THNPdlVXQkJmN1A2WE1YRms5S1pScmsxUEZfZG1sak5jR2tmYU1ZeWVtdTFzOHZrYlczYkl0WVNUV3JubEhESk1iUFRrVm5CTjVubDRpQ1ZHT05SX0lmMG1SOHg5bTV1QzJNRnJ4b3FxeENrVnJWeUNMS3NDd2RPbFEtMm9mT28xaDRXekJJeXc1eEVtS2pPT3VUUDROdWo1cVRCQ1lLV3F6NThldVFHNm0ydmZoTjYwTFFlV0d4YVFxNHE2M29FSExYc1hZZlR4UDZVSzd4WHN4ZTFOeGJCb0VpTjBNLS1Bc1ZCb0JTRkpkYjNSQXRkLVNzN2xqZGJlZ0RHWUNOZUZ4cWtKaGRMSVNXZEppR0dUTnI5a19LODFwNzF2aHVRZUlJOFl2Q1dMSzF2ZDkyTjhQc2p1d2UzYWY5VTRPV0t1SnJERDF6SDdIdGZzTlFCdmZSSmJKdDhHcG96MW5ubXNJZnZ2QzRkWmlEMkE0d2YxamdCNXhZZDN2SWF5Q3NvbDZKUUZfVUsycWhnWlBTWVVMVlJFejhFNTZySW50R2JkcHl6WXhLb1VkaVEza0xRbURabmNFTXlSdTV1WldZVjBQYXNSWXBYQTVqd3pycXdQd2xjV0lIX1JsVXZkSnYzN1NKLUZEdDFIZ09heWRTbW5yWElUMFNXd1hDbE9jOUtPcXN2MnB1bDdWSk93V2FKemlQUTlRQ3lBUlhSVS1uNVl4ZHBTVUtheUlxeTE4WHJuZU9wamhZek12NElDeVMwdmljQ0dmYzkwd2Mwb2lLWEZUOFlmWDluZG0wYnlHZ1o2T0VKMExGVHNjcUR6X1hCaFpnRG4wRDVOYjUtS1VWNlU5U0t6NGNPYnd0NkZ6UTg4LTJqWVpQdlZhQW90MnBoajdpWDc0Wl9hdHhBUHUweVBIVGFUNDZIRDZnd0Q3RmZUN1M0VWhGcDFLX3h0dEdIOHJ1cmw2cXJUMURnUENZVTR0ODBGcVFTWWM0Si1SUE0zbEdxYUFNcjlfNTlZekVscjU1UVFmTloxQy1KT2k2MUd5bUxBd2psMElsV3lnZmloaFN1TDhQaG1KZEl2Umd0NG1vc1BqenpuV29JcklxclJRQjJYb2NMYXl3WjRFbUxNYzF1MXlyaWVBdkJnWjlvTTdlSEFlOXpRSzJHWDJmQ3RYWnExUmk1WDhkNDFCVC1haElDTmdDNmtEYmxTdzRlQUJrSWxHeUFpa2RyYWV5bEtER01MVEgydlN1a0I3elMzRGFHRlA3NzhvdDUxYzY2dzZUdzEzWmNpTlVSMVJHVVFJT2U0Mk9WMHlKWHdQNXNaUWlhY28tQVFuRDlhanRqTXhVMXNsWnZzZ3NhdE4zRFJMaVhqbk53SkFKQmhZV2VxRmplNHJ3aTVacjVsWGdoamxXSkJod20tcWtlNTluaHZEVDRKTGJlOE1memxfQ28tV2pydkdHY0hPNUZKY1g3RnllUUdmVFNhZmZsS1JGWXRQM0F5M3BtTGYzbXltQXZwaW1yS0MxWkNtbnRoSmRaTE9tNk1fSlI4blVkVkZ6cmFyUEZaRmhvdGMxSXF5UEFCc0I4bzF6OGw1NlV2WWVEanJVWW9YYkFLbUFnTmZPRFNnQ2w2Ri1pazJuWFQtMXcxdWxWNGkyNmtCakZ2dkJ2TWY2UzUxQ0VpcUNuSlV2ZDN1T1NLSzAxbUU0V0tDVmhUTmxUWHU2dlFjMkpNZ1E0VjJzanFyUGJaMFhvQ3p0QTBlLWxVUkF3dXdZNHMyWExJSjdTWTZQYmI3eVh2WUkzbE1sV0ZCNFBXX1U0OFFUWUFVZ2dSUmFFRW94RjRzdTNsdEJmSmNTUGtMbEIxVzhhanQzLVAzcVEwZGlfYXBfVHYzZ2dnX1dNd0txTHhMTkM3SFZoVXVRcldtZHdRdVVzUHdWRERSUXZNMEl1cEJBSFpmNW1KckJYeDEtRW9GOTRxUGhsV0FOYVhGeVRKTmtqamVZRmd1ZEozOWI3NkpWaHg4VEdQeUo4d2R0S1JJanlaLVkybnJuSW5hN3MwVDhyUVkxSzZKZGFpQXotN1ZiY2VhNkhCcG1wYjZYcm5USkdFUkJ0SEppNm0tTjdJN3h4TGRwYXJCOTM5WTlmQWU5UlhlR2FOUnZHRFlydm5nSGsxNXNOMURaajlPVDVOYnVxd2V4aUs2ckZFRkFnOHk5WkVKdU56MnVkZXpyaWlsVHo0RzNoQjZ4aDNwS3AyVGZ2UUZhX1U1enFzLUpnU2NrdWcyamVJT0RBcGFNYjhYa0c4TFA2T0hQWk5CTU5lTkQxRnZWaE9yc0hkTkFGOHhnUXNIU3FsWlo0YWJqaWJ5aUwwVHI0ZGh6czBxNnRqellMeE9EaXhFTnlQZmhXRWE5VE1wb3hudHI4UE83MHlZS2xVN21zenlqT2NfLThVYkJGdlRILVFDNGo5d0RmTXlNNHhXSkUzZ1ZYZUpmTVFDR2pwNkt1bDJFekpZejJxVTlpbWFLZXkwYlRMZlJ0VHJUblc1VlFuaTdzWDBoS2lMaTUyNDk2NDFVZWJlX190TFcydHVqREhlYXl3Vmx6NXRDdWJrUnRUcDdETlhzeEJoeUdubG5HQzhtVmdLTDEwN01CNHh5LWc4UnZOTXVPQXlJUnVwbThpMGM4T1RmZ2ZMTUJmTkM5U2hLYjU5eWJockxFRG9NR1ZhTlA4ZDJ2dzJZUWwzc1lZdXl1WEE5SnVmaTFUQUE0MERsVGZ5WVlkN3p0dGpXTUZyT1lNZGN6Zlo2VTRKcVFQTS0zeERHcHBUQVZWOWhDY3hlWlZRV29GTFRrZ3N3NEJnd0w5RmxQLVpzY2tTd1BvWFczVGpsMnZOSElaZ0JIQzVfdFVMRlBwRHctQkZpUUstWjd3SXh6Y1NsU1dULW1IMXlHUDBhSTlKVGZHTV9sTE5jTHhzaXh0c09nYWQ2VlkzOFpNVnFmOFQ1ZG85R21zX2pkX0l3SWV0WU91a3dwTDJ2RzJ5aUp3M0ZTWVJNVXE1OXpXSl9TbEc4ZUdjcklucUZWTC02cDF1d0o4TTJtX2hackNSTldfRDVsUkl6bGJ6Qlc3RDl3MGgwYl9aaWozdk5BR1FMQlNVQUlnYXlhM3MwV3lmdlZLZ2VNWmdUbTJpaGpMR3oxMG5aRWRIZDFuWVA5N2dOZExGeVRtbE5aZzAzNFJBY1JHRDkzQUxhSlNIMnNkdlZLTk5hQjNWU1FsVTR5bmUtWllsNG5OQ2d5SGNLTnV0V01aamxYVVhFaTR6VkhaN1ZsVXR6dVZIOGFKX1BxRzRfaDd3SFBlUDk5X1NiUVlfLU9BZmltMDByVVNhSWtnUXpJczYxbzV6bWpYN3d0VG5Zcy1rVlZoX1pzX0gxeW01LVJDN2I5WkNoQ09TanhfZEhFZ3BjTHB5Tkg0SE9FbXN1LURJSXQ1b0kxbk9NckcwdFVaUUNYLU5XRHNMSXVUMkFOY2RRc0R6bTh1a1Z5TFgxc19sYkdVXzlLMG1uMF9HcmpvWXVEcGc0cUEyRWZ5UHRub29zd29HeEJqVVRPaTIzMjRlNDBCVVltQ2pXX2pRcnBSRUJueE80NUV1SVBSMDJIQTN6bDQxQUp3LXpkcW9RbnpyUFZ4RXRocDZibnZYMVRRRVp2VERhLXkyZWJqRzZUUC1CbGtCdkhyM3c1WU9sTUd3dXV1WGluaXRJdGY4RzQzMTFCNUFqd040SnoxaEpQdzVaWjBjazVMNHFiZlRweWlMZFdJaDdSSFVoc1BBc1FzNVVCbS1iRGV3RnpoakFHRlN4OXhOTGdvQVQ4SGZTd3phUFdPWTJsRnhqN0lXam5yVUhkNjJPdlpvM3FmSkk5MGJ5SjBjQ20zdml6VkMwNVJudW9XcHBBeEhLTnUxcXR0Q3NhZnlfMTBNUXh2VEk4TU9SYkNUNFY4TlVlZTVublVVZi14OUROdHNQel9SOTY2eVhEeUFxb3dYNmNqclBGdXhxcVZpYk5OZzJEZkViNjdPenhNNC1vWHV0UlNzd2tjOXdrblJkUHd5LU0yem8wUnlaX3VWTU9HQWNzSEZPSHo4ZnFoZzg3UzZsU29UV1QtQXR5N0xLSl9KTEhYRVkzY0Vid0o3c2dXRTI3VTdoNlRPQVJ3UGxUM2NPMDZRSThXdEVWckVVUEtSZDlIYjQ0OHhNT3hUWDVmSmR5bWdiaVllRGpQUWRJdm1GeTNOOG9JTWlIQUp6dG9Ha25mWklTY2NlX3RTUWJaUUZBUFp5LXZxcmlYREJVUzZIMWRtb0VlLWZ5YzZ2SHk3TkNadGJTTUJsME02QUtIUG83Z2NhdU5BcXh5emJQX0pDNU12Z1BUQ3dpbWFaM2xyRjZhRDl4WDY3TEVISHV0NDlsZlk4MnVuelFnelM3d29qejR5MU9qZWhfQmdqa0hOSGpfbnYzWVJybmVZeUtrZFc3UjVWSkRtbXNOWXVSdE5NTEtNN1RVZlhpdnNJMm81OE9sZEZwRDh3Tk1WM2NqOEVWM2xJTTFUUHFOVlkwYzFFYU9zUm9XSWFYRDFpVXYzckJWempHOVNNQU4zNUlINEF5MDY4TE1zNGtKWnRudE1xbW1HTWZvalphVU9lTWU2OHR6VkxITkJqdWNwYUFRQy1KeEduQl95d3NPbFFmakIwbVZNd1lUckRTNWlQUUphcE9ENTFCMmd5WEhIVGx1Um11ZjJVblpFTEI1M0MzM1lPZWY5aVhPLUoxX2VsTmpjQ2VBVnBlVGFscUFOVi1meVVxd0lxYWZrdDNuX3ZEVnZYOUZWLW5RdjZqOXF1eXZGclNZOW1mRXpJQURsSW5OUUFXX185NXBFaFdZMlJfdGtBTDhQSkUtRkhYOUNyR21JN3FUQzVQdC1LVXBtLUI5V09zWVUtc2pKTDdJc3lXQnQ5d2F1Sm1ZaExEY25ZdkptYWl5RUhNRnhpLTFMQ0ZuZDM5QTZINWxNVkZLYkttWGxwd1lMRHRLaHpTQjhIcThhTDMwVF9UYXlFbWdPRE90X1RlQXhQYWM5SjBQb3g2cExKSFR2QWtMTnYtemQ1T0Z3OU1mUzF6NGdQWXlPN1F0X3NOdnpmbURpVmg5SC1LNnQ2TlBDbE0wVFl0MDFyZlVUOWxBVUJLMmd0eUlfOWZmUmE2dzJvNnNKaFFsaUFESzh3ZThOSzE2aHVYek1jelRUT1YtLWpKcUYzcnRFU1QyUTZqdGd0d3Q4ck0zUDA4aE1ZM2d6OFFBYWFSUFdjZ2RqSzdjZFpDY3hWeGhUZC03QTZKc2JfUXVTSGhDTVAzUjZMRnpodTRMMU9xWU1jQjE2X3FMQmhZa0NucnNWc1hxS1Q5d3paaTBGQV92Q2pNcDE0WFAwSEVvYS1IZE9xWWhHbFBwRDJPalVmYUxYRDR0bEJfTGV3MHU5ZEItZDhjcTZYdU03REUyYXlQWEpYVm9GZGpFcl9iMGdrR3VOUUxyZlJmR2ZDdl9pX3dMQ09ZUnZ2RGFBbDY5SkJ0LVc3Ynd0SjdhNnkwQmc5X3RZMmpNaGRJVU5VOUJNNmwxQUx1eHprTTJJVlp1SW1iRlFPcVhBeUFHUUNqUTkxTVdNMF82YkhuMHBxWHMwaWh1Y1hPSnVnZndqdmR6MHUzZnNKcGFEclBnZWlFS2JCYkpLUHZHSHZETlFCMVM3ZGktcnI5VE9mOS1xRW9zQXdvVTJaa3ZiemtBQ0dJblQwQkJvdzltLUpCS0RrTklacDA1cGd4STVIQ3lTWXgwa01NbjdyNlNmMi1uRW9qbnBDNl92ZDlZN1d2WGt6TXg1SlVvbHlrY0dhZ3Voczk5WThPdFBIVkpjVklBa19ldndObndyazJRRXpqOUdyVTZUZ0phUGZ3NHJhbXNGaW42a2luUVU1MGFGZEQyNTd0LVc5WGFuX3FqZXFhdUR2OGU2NkpEb0JCVDFIbG1DSkdTZnFYY1RFYW95U2FzRU1UdWhiZENJMFFnT1RpZVl1cmJVQzA2SmRPZHl1QVI4aU0yTmIySElhN29QOEVLUEtZTmtobWFMTUFCcEQ0X1E0X2k3UkRadDE3bUVhbXQ0QUZsN2xkWFFodjBCclFyRVJkMzhqTmYteXlNWDdqVjRoOXlIa0N4Zy1lRXBKbjNRR3VFV0RxTGJWd28ySzdTbURiZ2s5UF9RclgwYWk4NDhTODhHUExGNHZYcC1hZmVxVHAwNUZvNmZSVUU0b195N3JnN2ZVTnhIcGlRMldYSXNYQ0w3UVl1Yko1ZlZ4bURkcXVmcGU3X3ZnempJdHJGRFN3Yl9MTGUxNGx0ay14TC1NbUxSMnF5bmstR3VZc1dWYllfbFp2akVXSmtkNlFMaDR1bGFMWWNjbmViNXNTREE1WjNOY2RRQnFYZjlYNy1ObzktVUV0VmtOZjRtWjhDZ0pGVzZRelFTUmI3T3JIN19GLVdIM3hnUWRmOEI5MGxJQUpFSmpCdWlYal9GWFJ3R1pSYy03R1JfZlAta216SncwR2xUMkFZX2ZibFRtbFFfbUlZeGVCOHJuRTVZTjhud3RMWkZKejdHVGtLQUU1Y25GS29nUXN2aVFFMkFIeHJjck4yczEyQ0stVFh3eTVLbklqY0xmY1JaZmtnX1NnMEhzbmZ1Xy1XelcydEJBYmdPTWpSNHVHS2tRNVh6Q1FvZkxXS012OVg0anpMeXhCTW94X1J1eVNKU3I4V2xpMmlyaXNKQkQyT2ltQWdUZy1PUl9hakpCQ3JldTAtSnViMWtqZURneWU1YzBXRlF6a2FMQzV1UlI4dWdwOWc4RmRlZUppVjVnUlZVNUNvaDhPZkJvdzB6SXNKWkg5M3pCbUw0WFJzazlmVkNBTnFLYWdIR0lTMjBpbzNCZk1BWVZZdURncXJJcXBkMkZ1aHZHN0xOXzViUTh6eTRzWTREWmlWaVVvR0NpREdIcXY2VXpJMnhKRkYwR0J0SWZSMGx5d0xGdWhaMENLanplbGNnaU1idXpQMEJQWkpfQlpyd19ocXV5Q1loajZNMndxcklnbmtERXN4YkpRc2pFUEVHeHhZQWxnWExiNENwUlY2ampLTHRRT1JpUEFqemdKZzN0QzQ2WUp1SDAyMUpjcGtzYVhjR1JCY3VLOVIwR0l1MVdLWVQwTGRvT1l2OGk5TUk0cFVzT09ua1hMemd3YU9RcnhybE1YUXIwWlpyTUhiSVF6NHpoX0MwVXU4NHZYN3U4THdiNUc5OXE0QXhVdXk1eVdsbDRtdEp1WW0tN3pNUFhjZ2l2Z1VmTWFIcllqeGZNdU42MFVDS2ZYMkxaYlhfN1VWR1hvZlZCU2N1c01Qb3lxdVk0cXFSQ1FiRXVyQjAyWTQ5RUVWN1Y3NXZtTjhGMm0zRG5feHJCc3lrUFI4ZmpmXzZzaW50d2FRbjB3UW5feXJFMlJoT0tJbTVwSmdHMGRpaGVlMjhMVTZUY2RWajJvaWdOblE1V0Q3Y25QLVZ6U2VZNFhPcVcxOXVCajRtbmtvWjd6SkJ2U2xWWndwa29ENkowMGEzRnZQTHdfQ1Ytb2xibEhzTWpkVFQ5b19sTTJmZHJuXzZEQ1B1d3RyNFBXYWpuNG1XNUpBTXJnV05lc1Y4YzEyYWZTUjFiMm5Ja1FBRHhUZ1RRZzFiVnBTVkFxbTJ1cktoMDZBd1ExZEhKYTNwMjdWekJoaklERnZxMGNCekxyMW00dW1KRkJYc2RTc1V2Skl3d1k5WTFIYTUyS2l4S08zNktMaUdrUVFfVTVnSDVRemw2aUdhTUNaNkVsRUxWSmRUbGQ1cC1rYXFiMXgwSkZUdjRvVVFDYUtoOE54cWlvQjY2VDc5UjNuZy5jcTZ0NDlaYXBaRnRadEJZNVdqZXdjZEJFd1RZQWlWYkt4UDRYTFZRVk96QWphYkFIV3R0bGdMaDlDTzdnMlI3OG5FbFBOdDJ1YTF3aUV2M3V0bXU3Zw%3D%3D"; 
            
    /**
     * Set true when a logon page shows the MFA provider element without a logout link and false
     * otherwise; isServerEnabled returns it.
     */
    private boolean serverMfaEnabled;
    /**
     * False by default; both logon overloads check it to choose doLogonWithMFA over doLogon, so it
     * must be set through participateMfa before logging on.
     */
    private boolean participateMfa;
    /**
     * Holds "mfa-gauth" or "mfa-simple" once a page offered one of them; when a page shows neither
     * value the previous content is kept, and it starts as null.
     */
    private String mfaProvider;
    /**
     * Raw text cut from the device list block of the device selection page; enabledAccountIds
     * parses accountId, deviceName and registrationDate out of it, and deleteDevice clears it.
     */
    private String registeredAccountIds;
    /**
     * Set true when the gauth page carries the Confirm submit button; this class never sets it
     * back to false except through the setter.
     */
    private boolean needToRegister;
    /**
     * Base64 image data cut from the registration page by setQrCodeForRegister.
     */
    private String qrCode;
    /**
     * Text between the first pre tags of the registration page.
     */
    private String secretKey;
    /**
     * Taken from the first "id=" entry of the device list; validateMFAToken(String) sends it, and
     * deleteDevice clears it after a successful delete.
     */
    private String accountId;
    private String deviceName;
    private String registrationDate;
    /**
     * Execution value read from the device selection page; deleteDevice prefers it over
     * mfaExecution when it is set.
     */
    private String selectDeviceExecutionId;
	
	/**
	 * Stored only after logon(CallbackHandler) succeeds. Its presence is what allows acquireTicket
	 * to log off and on again; logout() clears it, while the internal logout(true) used for that
	 * retry keeps it.
	 */
	private CallbackHandler handler;
	
    /**
     * Used only by the REST route (doLogon, acquireTicket, logout); the MFA route builds its own
     * Apache HttpClient for each call instead.
     */
    RestTemplate template;
    String casUrl;
    /**
     * Last path segment of ticketGrantingTicketUrl, or whatever retrieveTGT or
     * setTicketGrantingTicket stored; null after logout.
     */
    String ticketGrantingTicket;
    /**
     * Null means no TGT: acquireTicket then throws IllegalStateException and logout skips the
     * DELETE request.
     */
    String ticketGrantingTicketUrl;
    /**
     * True by default, so the Location URL returned on logon is rebuilt against the scheme, host
     * and port of casUrl.
     */
    boolean scrubUrl = true;
    /**
     * False by default; when true, doLogon, isServerEnabled, doLogonWithMFA and validateMFAToken
     * append "&authClientRequest=true" to their form bodies.
     */
    boolean appendAuthClientParameter;

    /**
     * Filled from the registration page by setScratchCodesForRegister, one entry per span found in
     * the scratch code block.
     */
    private String[] scratchCodes; 
    
    /**
     * Instantiate the logon action.
     * 
     * @param casUrl URL to call for session creation. Required.
     * @param requestFactory Client request factory used to build the underlying requests. May be null.
     */
    public AuthenticationClient(String casUrl, ClientHttpRequestFactory requestFactory)
    {
        // Kept as given; every endpoint URL in this class is built by appending a path to this
        // value, so it should not end with a slash.
        this.casUrl = casUrl;
        if (null != requestFactory)
        {
            template = new RestTemplate(requestFactory);  
        }
        else
        {
            template = new RestTemplate();    
        }
        // Without this handler RestTemplate would throw on 4xx responses; with it those come back
        // as ResponseEntity objects so doLogon can map the code to a failure status and
        // acquireTicket can decide to retry.
        template.setErrorHandler( new ErrorHandler() );
    }
    
    /**
     * Skips logon entirely: setTicketGrantingTicket builds ticketGrantingTicketUrl from the given
     * ticket, so acquireTicket and logout can be called right away.
     */
    public AuthenticationClient(String casUrl, String ticketGrantingTicket, ClientHttpRequestFactory requestFactory)
    {
    	this(casUrl, requestFactory);
    	setTicketGrantingTicket(ticketGrantingTicket);
    }
    
    /**
     * Instantiate the logon action.
     * 
     * @param casUrl URL to call for session creation. Required.
     */
    public AuthenticationClient(String casUrl)
    {
        // The cast is needed because a bare null would match both this(String,
        // ClientHttpRequestFactory) and this(String, String), which the compiler rejects as
        // ambiguous.
        this(casUrl, (ClientHttpRequestFactory) null);
    }
    
    /**
     * Instantiate the authentication action with the TGT already created, 
     * basically a <code>AuthenticationClient(casUrl)</code> followed by a
     * call to <code>setTicketGrantingTicket</code>.
     * 
     * @param casUrl URL to call for session creation. Required.
     * @param ticketGrantingTicket
     */
    public AuthenticationClient(String casUrl, String ticketGrantingTicket)
    {
        // Only one three-argument constructor exists, so the null here needs no cast and means the
        // default RestTemplate.
        this(casUrl, ticketGrantingTicket, null);
    }
    
    /**
     * Set or reset the request factory used to build request objects to make
     * underlying calls
     * 
     * @param requestFactory
     */
    public void setRequestFactory(ClientHttpRequestFactory requestFactory)
    {
        // Replaces the factory on the existing template; the ErrorHandler set in the constructor
        // stays in place.
        template.setRequestFactory(requestFactory);
    }

    /**
     * By default, URLs returned by the Authentication service are 'scrubbed' of all schemes, hosts, and ports, and
     * are assumed relative to the EFGW service explicitly provided. This can be changed by calling this method.
     * @param scrubUrl
     */
    public void setScrubUrl(boolean scrubUrl)
    {
        this.scrubUrl = scrubUrl;
    }
    
    /**
     * If set true, creation requests will include a request parameter: <code>authClientRequest=true</code>,
     * which signifies that the client wants an auth_client_request as a response. For some modes of 
     * authentication, such as Kerberos, or if Identity Providers are used, this will have the effect 
     * of having to browse an HTTP endpoint, and receiving a 'client_auth_request' in return. What to 
     * do with this result is left to the consumer.
     * @param appendAuthClientParameter Value to set.
     */
    public void setAppendAuthClientParameter(boolean appendAuthClientParameter)
    {
    	this.appendAuthClientParameter = appendAuthClientParameter;
    }
    
    /**
     * Log on with the provided userid and password. The credentials are cached
     * for use if the underlying session token needs to be reacquired.
     * 
     * @param userid Userid to log on.
     * @param password Password to log on.
     */
    public void logon(String userid, String password)
    {
        // Passing true wraps the credentials in a CredentialCachingCallbackHandler and routes
        // through logon(CallbackHandler), which stores the handler so acquireTicket can later log
        // on again.
        logon(userid, password, true);
    }
    
    /**
     * Log on with the provided username and password handler. Password is cached
     * in the instance, and is used if a new ticket is needed after an existing ticket expires.
     * 
     * @param handler callback handler to use for retrieving the username and password
     */
    public void logon(CallbackHandler handler)
    {
    	// The prompt strings are only labels for the handler; the values come back in these two
    	// callbacks after handle returns.
    	NameCallback name = new NameCallback("Userid");
    	PasswordCallback pwcb = new PasswordCallback("Password", false);
    	
    	try
		{
			// Both callbacks are passed in one call, so a handler that supports only one of them
			// fails with UnsupportedCallbackException and the logon stops before any request.
			handler.handle(new Callback[]{name, pwcb});
		} catch (IOException e)
		{
			logger.error("Error retrieving username/password from callback '"+handler.getClass().getName()+"'", e);
			throw new LogonFailureException("Error obtaining userid and password from handler to log on", e);
		} catch (UnsupportedCallbackException e)
		{
			logger.error("Error retrieving username/password from callback '"+handler.getClass().getName()+"'", e);
			throw new LogonFailureException("Error obtaining userid and password from handler to log on", e);
		}
    	
    	// A handler may return without filling the name, which leaves it null; that case is
    	// rejected below before any request goes out.
    	String userid = name.getName();
    	
    	if (null == userid)
    	{
			logger.error("Handler '"+handler.getClass().getName()+"' did not provide userid to log on");
			throw new LogonFailureException("Could not obtain userid to log on");
    	}
    	// The password character array is turned into a String here and handed to whichever route
    	// participateMfa selects.
    	if (whetherParticipateMfa()){
    		 doLogonWithMFA(userid, new String(pwcb.getPassword()));
    	}else{
    		doLogon(userid, new String(pwcb.getPassword()));
    	}
    	
    	// Set only after the chosen logon route returned without throwing, so a failed logon
    	// leaves any previously stored handler in place.
    	this.handler = handler;
    }
    
    /**
     * Creates a TGT through the REST endpoint: posts the encoded credentials as a form, expects
     * 201 Created, then reads the ticket URL from the Location header. Any other code ends in a
     * LogonFailureException whose Status tells the caller what kind of failure it was.
     */
    protected void doLogon(String userid, String password)
    {
    	// Both values are reassigned to their encoded form, so the failure messages below show the
    	// encoded userid; encoding keeps characters such as '&' or '=' inside a password from
    	// splitting the form fields.
    	userid = encodeQueryParameter(userid);
    	password = encodeQueryParameter(password);
    	
        String parameters = "username=" + userid + "&password=" + password;

        if (appendAuthClientParameter)
        {
        	parameters = parameters + "&authClientRequest=true";
        }
        
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType( MediaType.APPLICATION_FORM_URLENCODED );
        HttpEntity<String> request = new HttpEntity<String>(parameters, requestHeaders);
        // Because of the ErrorHandler, 4xx and 3xx responses arrive here as ordinary responses;
        // only 5xx makes the template throw before this method can inspect the code.
        ResponseEntity<String> response = template.exchange(
                casUrl + REST_ENDPOINT, 
                HttpMethod.POST, 
                request,
                String.class );
        HttpStatusCode statusCode = response.getStatusCode();
        // A status code that is not one of the standard HttpStatus constants is not an HttpStatus
        // instance and goes to the else branch at the end.
        if (statusCode instanceof HttpStatus)
        {
        	HttpStatus httpStatus = (HttpStatus) statusCode;
            // Only 201 Created counts as success; even 200 OK is treated as a failure and reaches
            // the default case.
            if (HttpStatus.CREATED != httpStatus)
            {
            	String message = "Unable to logon user: " + userid;
            	LogonFailureException.Status status;
            	// For example a 401 response adds " (bad credentials) " to the message and yields
            	// Status.BAD_REQUEST, while 503 falls to default and yields UNRECOGNIZED_ERROR
            	// with the code in the message.
            	switch (httpStatus)
            	{
	            	case NOT_FOUND:
            			message += " (server not responding) ";
            			status = LogonFailureException.Status.NOT_FOUND;
	            		break;
	            	case BAD_REQUEST://This CAS server return a result with status code 400 
	            	case UNAUTHORIZED: //This CAS server return a result with status code 401
            			message += " (bad credentials) ";
            			status = LogonFailureException.Status.BAD_REQUEST;
	            		break;
	            	case INTERNAL_SERVER_ERROR:
            			message += " (error occurred on server) ";
            			status = LogonFailureException.Status.SERVER_ERROR;
	            		break;
	            	default:
		            	message += " (unrecognized error " + response.getStatusCode() + ") ";
            			status = LogonFailureException.Status.UNRECOGNIZED_ERROR;
	            		break;
            	}
                // The response body is appended to the message so the server's own explanation
                // reaches the caller.
                throw new LogonFailureException(status,  message + response.getBody());
            }
            HttpHeaders headers = response.getHeaders();
            ticketGrantingTicketUrl = scrubUrl(headers.getLocation().toString());
            // the ticket granting ticket is the last path segment of the location
            int tgtLoc = ticketGrantingTicketUrl.lastIndexOf("/");
            // For ".../tickets/TGT-1" the last '/' is followed by "TGT-1", which becomes the
            // ticket; if the URL ends with '/', the check fails and ticketGrantingTicket keeps its
            // previous value while the URL is still replaced.
            if (tgtLoc > -1 && (tgtLoc + 1 < ticketGrantingTicketUrl.length()))
            {
            	ticketGrantingTicket = ticketGrantingTicketUrl.substring(tgtLoc + 1);
            }
            logger.debug("Created ticket granting ticket: " + ticketGrantingTicketUrl);
        }
        else
        {
            throw new LogonFailureException("Type of status code is not correct: " + statusCode + response.getBody());
        }
    }

    /**
     * Detect whether mfa is enabled on the server
     * @param userid
     * @param password
     * @return true if the logon page offers an MFA provider
     */
    public boolean isServerEnabled(String userid, String password)
    {
    	// Posts the form logon once only to learn from the returned page whether MFA is offered;
    	// the client and its cookies are discarded on return and no TGT is kept. Side effects are
    	// serverMfaEnabled, mfaExecution and mfaProvider.
    	userid = encodeQueryParameter(userid);
    	password = encodeQueryParameter(password);
    	
        String parameters = LOGON_EXECUTION+"username=" + userid + "&password=" + password;

        if (appendAuthClientParameter)
        {
        	parameters = parameters + "&authClientRequest=true";
        }
        
        // No service parameter is added here, unlike doLogonWithMFA.
        HttpPost httpPost = new HttpPost(casUrl + LOGON_ENDPOINT);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        
        // Each call builds a new client with an empty cookie store and closes it when the try
        // block ends, so no cookies from this request reach later calls.
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
			StringEntity requestEntity = new StringEntity(parameters);
			httpPost.setEntity(requestEntity);

			CloseableHttpResponse httpResponse = client.execute(httpPost);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// logonFailureException always throws; the catch at the end of this method then wraps
			// it into a new LogonFailureException without a status, keeping only its message text.
			if (statusCode != HttpStatus.OK.value())
			{
				String message = "Unable to logon user: " + userid;
				logonFailureException(statusCode, message);
			}
			org.apache.http.HttpEntity entity = httpResponse.getEntity();
			String text = EntityUtils.toString(entity, "utf-8");
			
			if (text == null)
			{
				throw new LogonFailureException(LogonFailureException.Status.UNRECOGNIZED_ERROR, "Response content is null!");
			}
			
			// Releases the response content once it has been read into text; the page is parsed
			// only from the String afterwards.
			EntityUtils.consume(entity);
			
			// MFA is enabled when the page has no logout link and shows the element with id="mfa-provider",
			// whose inputs carry the value "mfa-gauth" or "mfa-simple"
			if (text.indexOf("javascript:window.location.href='logout'")<0 && text.indexOf("id=\"mfa-provider\"")>-1){
				this.setServerMfaEnabled(true); //CAS server has mfa enabled
				// Must run before any later MFA call, since they send the execution value read
				// here.
				this.readMfaExecutionId(text);
				// The gauth value is checked first, so a page that lists both providers records
				// "mfa-gauth".
				if (text.indexOf("value=\"mfa-gauth\"")>-1){
					this.setMfaProvider("mfa-gauth");
				}else if (text.indexOf("value=\"mfa-simple\"")>-1){
					this.setMfaProvider("mfa-simple");
					logger.info("Sent out MFA token!");
				}
			}else{
				this.setServerMfaEnabled(false);
			}
        }catch(Exception e){
			throw new LogonFailureException("Unable to logon user: " + userid + "! Error messages: " + e.getLocalizedMessage());
		}
        return this.isServerMfaEnabled();
    }
    
    /**
     * Runs the form logon for the MFA route. A returned MFA page leaves state for the next step:
     * registration data when the device is new, or the device list otherwise, and the caller then
     * uses registerDevice or validateMFAToken. A page without MFA is checked for a finished logon,
     * after which the TGT is read over the same client. Every failure, including ones thrown
     * inside, leaves as a LogonFailureException built by the catch at the end.
     */
    protected void doLogonWithMFA(String userid, String password)
    {
    	userid = encodeQueryParameter(userid);
    	password = encodeQueryParameter(password);
    	 
        String parameters = LOGON_EXECUTION+"username=" + userid + "&password=" + password;

        if (appendAuthClientParameter)
        {
        	parameters = parameters + "&authClientRequest=true";
        }
        
        // One client serves the whole sequence, so cookies set by the login response are sent with
        // enabledAccountIds and retrieveTGT below.
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
        	String wipServicesUrl= this.casUrl.replace(SAS_LOGON, SAS_WIPSERVICES);
        	// The service URL is percent-encoded because it travels as a query parameter; for
        	// example ":" becomes "%3A" and "/" becomes "%2F".
        	String encodedUrl=URLEncoder.encode(wipServicesUrl, "UTF-8");
        	
        	HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT+"?service="+encodedUrl);
        	httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        	httpPost.setHeader("Accept-Encoded-Password", "Yes");
        
			StringEntity requestEntity = new StringEntity(parameters);
			httpPost.setEntity(requestEntity);

			CloseableHttpResponse httpResponse = client.execute(httpPost);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// Both 200 and 302 pass; Apache HttpClient's default redirect handling does not follow
			// a 302 answer to a POST, so the redirect status and its headers are what the checks
			// below see.
			if (statusCode != HttpStatus.OK.value() && statusCode != HttpStatus.FOUND.value())
			{
				String message = "Unable to logon user: " + userid;
				logonFailureException(statusCode, message);
			}
			org.apache.http.HttpEntity entity = httpResponse.getEntity();
			String text = EntityUtils.toString(entity, "utf-8");
			
			if (text == null)
			{
				throw new LogonFailureException(LogonFailureException.Status.UNRECOGNIZED_ERROR, "Response content is null!");
			}
			
			EntityUtils.consume(entity);
 
			if (text.indexOf("javascript:window.location.href='logout'")<0 && text.indexOf("id=\"mfa-provider\"")>-1){//has id="mfa-provider" segment!
				// Receiving a 302 together with an MFA page ends the logon with a failure before
				// any MFA state is recorded.
				if (statusCode == HttpStatus.FOUND.value()) { //a redirect together with the MFA page is treated as a failed logon
					String message = "Unable to logon user: " + userid;
					logonFailureException(statusCode, message);
				}
				this.setServerMfaEnabled(true); //CAS server has mfa enabled
				this.readMfaExecutionId(text);
				if (text.indexOf("value=\"mfa-gauth\"")>-1){
					this.setMfaProvider("mfa-gauth");
					// The Confirm submit button marks the registration page for a new device;
					// there the secret key, QR code and scratch codes are read in turn from the
					// same text, and no device list is fetched.
					if (text.indexOf("name=\"_eventId_submit\" value=\"Confirm\"")>-1){
						this.setNeedToRegister(true);
						this.setSecretKeyForRegister(text);
						this.setQrCodeForRegister(text);
						this.setScratchCodesForRegister(text);
						logger.debug("Need to register your device to user id " + userid);
					}else
					{
						// Runs with the same client, so the select request carries the session
						// cookies from this logon response.
						this.enabledAccountIds(client);
					}
				}else if (text.indexOf("value=\"mfa-simple\"")>-1){
					this.setMfaProvider("mfa-simple");
					logger.info("Sent out MFA token!");
				}
			}else {// no MFA page: check whether the logon completed
				// Starts as failed, so only the two success cases below clear it, and any other
				// status reaching here is reported through logonFailureException.
				boolean loginFailed=true;
				if (statusCode == HttpStatus.FOUND.value()) {
					//A redirect to the service ticket together with a TGC cookie means the logon is done
					if (httpResponse.containsHeader("Location") && httpResponse.containsHeader("Set-Cookie") ) {
						Header[] headers = httpResponse.getHeaders("Location");
						for (Header header:headers) {
							String value = header.getValue();
							// Success needs a Location that points back to SAS_WIPSERVICES with a
							// ticket parameter.
							if (value.indexOf(SAS_WIPSERVICES+"?ticket=")>-1) {
								loginFailed=false; //MFA auth is done
								break;
							}
						}
						headers = httpResponse.getHeaders("Set-Cookie");
						int tgcCount=0;
						for (Header header:headers) {
							String value = header.getValue();
							// This loop can only turn success back into failure: for example a
							// matching Location without any "TGC=" cookie sets tgcCount to 0 and
							// the logon fails.
							if (value.indexOf("TGC=")>-1) {
								tgcCount = 1; //MFA auth is done
								break;
							}
						}
						if (tgcCount==0) {
							loginFailed=true; 
						}
					}
				}else if (statusCode == HttpStatus.OK.value()) {//no "mfa-provider" page, logon succeeded
					loginFailed=false;
				}
				if (loginFailed) {
					String message = "Unable to logon user: " + userid;
					logonFailureException(statusCode, message);
				}
				this.setServerMfaEnabled(false);
				// Runs on the same client so the cookies from the logon response go with the GET
				// that returns the TGT.
				this.retrieveTGT(client);
			}
        }catch(Exception e){
			throw new LogonFailureException("Unable to logon user: " + userid + "! Error messages: " + e.getLocalizedMessage());
		}
    }
    
    private void readMfaExecutionId(String text){
		// Skips past name="execution" (16 characters), then past the next value=" (7 characters),
		// and keeps text up to the closing quote; for example name="execution" value="abc" yields
		// abc.
		String execution=text.substring(text.indexOf("name=\"execution\"")+16);
		execution = execution.substring(execution.indexOf("value=\"")+7);
		execution = execution.substring(0,execution.indexOf("\""));
		this.setMfaExecution(execution);
    }
    
    private void setSecretKeyForRegister(String text){
		// Takes the text between the first <pre> (5 characters skipped) and the first </pre> in
		// the page.
		String secretKey=text.substring(text.indexOf("<pre>")+5, text.indexOf("</pre>"));
		this.setSecretKey(secretKey);
    }
    
    private void setQrCodeForRegister(String text){
		// The offset 45 is the length of the marker text searched for, so the result starts right
		// after "base64," and runs up to the alt attribute quote, which leaves only the image
		// data.
		String qrCode=text.substring(text.indexOf("id=\"imageQRCode\" src=\"data:image/jpeg;base64,")+45, text.indexOf("\" alt=\"QR code\""));
		this.setQrCode(qrCode);
    }
    
    private void setScratchCodesForRegister(String text){
		List<String> scratchCodesList=new ArrayList<String>();
		// Skips the marker plus one character, then cuts the text off at the button group div so
		// later span searches stay inside the scratch code block.
		String scratchCodesString=text.substring(text.indexOf("id=\"scratchcodes\"")+18);
		scratchCodesString=scratchCodesString.substring(0, scratchCodesString.indexOf("<div class=\"button-group\">"));

		// The first code is read before the loop: skip past <span class=" (13 characters), then
		// past the next "> (2 characters), and keep text up to </span>.
		scratchCodesString = scratchCodesString.substring(scratchCodesString.indexOf("<span class=\"")+13);
		scratchCodesString = scratchCodesString.substring(scratchCodesString.indexOf("\">")+2);
		scratchCodesList.add(scratchCodesString.substring(0, scratchCodesString.indexOf("</span>")));
		  
		// Each pass steps over the previous </span> (7 characters) and reads the next code the
		// same way; for example two spans holding 111 and 222 give the array [111, 222].
		while (scratchCodesString.indexOf("<span class=\"")>-1){
			scratchCodesString =scratchCodesString.substring(scratchCodesString.indexOf("</span>")+7);
			scratchCodesString = scratchCodesString.substring(scratchCodesString.indexOf("<span class=\"")+13);
			scratchCodesString = scratchCodesString.substring(scratchCodesString.indexOf("\">")+2);
			scratchCodesList.add(scratchCodesString.substring(0, scratchCodesString.indexOf("</span>")));
		}
		
		this.setScratchCodes(scratchCodesList.toArray(new String[0]));
    }
    
    /**
     * Only runs for the gauth provider once mfaExecution is known; otherwise it returns without a
     * request. It posts the select event over the caller's client and reads the first registered
     * device and the device selection execution value from the answer.
     */
    private void enabledAccountIds(CloseableHttpClient client){
		// select the registered devices and read the account id, device name and
		// registration date from the element with id="deviceList"
		if (this.mfaProvider!=null && this.mfaProvider.equalsIgnoreCase("mfa-gauth")){
			if (this.mfaExecution != null){
				final String parameters = "execution="+this.mfaExecution+"&_eventId=select";
			    
			    HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT);
			    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			    
			    try{
					StringEntity requestEntity = new StringEntity(parameters);
					httpPost.setEntity(requestEntity);
					
					CloseableHttpResponse httpResponse = client.execute(httpPost);
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.OK.value())
					{
						throw new LogonFailureException("Failed to get Authentication IDs! " + httpResponse.getStatusLine().getReasonPhrase());
					}
					org.apache.http.HttpEntity entity = httpResponse.getEntity();
					String text = EntityUtils.toString(entity);
				
					int start=text.indexOf("id=\"deviceList\"");
					int end = text.indexOf("<div class=\"button-group\">");
					// The fixed offsets assume the page layout around the device list element and
					// the button group div; the slice between them is stored raw before its fields
					// are parsed.
					String value=text.substring(start+23,end-3);
					
					this.setRegisteredAccountIds(value);
					
					// Each field runs from its key to the next comma, so only the first entry is
					// read; for example "id=7, name=phone, registrationDate=X," gives accountId 7,
					// deviceName phone and registrationDate X.
					String id= value.substring(value.indexOf("id=")+3);
					id=id.substring(0, id.indexOf(","));
					this.setAccountId(id);
					
					String name=value.substring(value.indexOf(", name=")+7);
					name=name.substring(0, name.indexOf(","));
					this.setDeviceName(name);			
					
					String date=value.substring(value.indexOf("registrationDate=")+17);
					date=date.substring(0, date.indexOf(","));
					this.setRegistrationDate(date);
					
					//execution id for the device selection step
					String execution = text.substring(text.indexOf("name=\"execution\"")+16);
					execution = execution.substring(execution.indexOf("value=\"")+7);
					execution = execution.substring(0, execution.indexOf("\""));
					this.setSelectDeviceExecutionId(execution);
					
					EntityUtils.consume(entity);
				}catch(Exception e){
					throw new LogonFailureException("Failed to get Authentication IDs! Error messages: " + e.getLocalizedMessage());
				}
			}
		}
    }
    
    /**
     * Never returns normally: it maps the numeric code to a Status and message suffix the same way
     * doLogon maps HttpStatus values, then throws. For example 404 gives NOT_FOUND with " (server
     * not responding) ", and 302 falls to UNRECOGNIZED_ERROR.
     */
    private void logonFailureException(int statusCode, String message){
    	LogonFailureException.Status status;
    	switch (statusCode){
	    	case 404:
    			message += " (server not responding) ";
    			status = LogonFailureException.Status.NOT_FOUND;
	            break;
	        case 400://This CAS server return a result with status code 400 
	        case 401: //This CAS server return a result with status code 401
    			message += " (bad credentials) ";
    			status = LogonFailureException.Status.BAD_REQUEST;
	            break;
	        case 500:
    			message += " (error occurred on server) ";
    			status = LogonFailureException.Status.SERVER_ERROR;
	            break;
	        default:
            	message += " (unrecognized error " + statusCode + ") ";
    			status = LogonFailureException.Status.UNRECOGNIZED_ERROR;
	            break;
    	}
        throw new LogonFailureException(status, message);
    }
    
    //This is to register a new device
    public void registerDevice(String accountName, String token){
        // Needs mfaExecution from the registration page read by doLogonWithMFA; the token and
        // account name are put into the form without encoding, and the body ends with a
        // geolocation field that has no value.
        final String parameters = "_eventId_submit=Confirm&execution="+this.mfaExecution+"&token="+token+"&accountName="+accountName+"&geolocation";
        
        HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        
        // A new client with an empty cookie store is used, so no cookies from the logon request
        // are sent with this post.
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
			StringEntity requestEntity = new StringEntity(parameters);
			httpPost.setEntity(requestEntity);
			
			CloseableHttpResponse httpResponse = client.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.OK.value())
			{	
				throw new LogonFailureException("Device register failed: " + accountName+"!"+httpResponse.getStatusLine().getReasonPhrase());
			}
			EntityUtils.consume(httpResponse.getEntity());
			
			logger.info("Registered your device as "+accountName+"!");
        }catch(Exception e){
        	throw new LogonFailureException("Device register failed: " + accountName + "! Error messages: " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Uses the execution value from the device selection page when enabledAccountIds stored one,
     * otherwise the one from the logon page; the account id goes into the form without encoding.
     */
    public void deleteDevice(String accountId){
        String parameters = "execution="+this.mfaExecution+"&accountId="+accountId+"&_eventId=delete";
        if (this.selectDeviceExecutionId!=null){
        	parameters = "execution="+this.selectDeviceExecutionId+"&accountId="+accountId+"&_eventId=delete";
        }
        
        HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT);
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        
        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
			StringEntity requestEntity = new StringEntity(parameters);
			httpPost.setEntity(requestEntity);
			
			CloseableHttpResponse httpResponse = client.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.OK.value())
			{	
				throw new LogonFailureException("Failed to delete device for accountId: " + accountId+"!"+httpResponse.getStatusLine().getReasonPhrase());
			}
			EntityUtils.consume(httpResponse.getEntity());
			//clean all the objects related to the deleted device
			this.setAccountId(null);
			this.setDeviceName(null);
			this.setRegisteredAccountIds(null);
			this.setSelectDeviceExecutionId(null);
			this.setRegistrationDate(null);
			logger.info("Deleted device for accountId: "+accountId+"!");
        }catch(Exception e){
        	throw new LogonFailureException("Failed to delete device for accountId: " + accountId + "!" + e.getLocalizedMessage());
        }
    }
    /**
     * Reads the TGT after a completed form logon. A body containing a double quote yields the text
     * between the first and last quotes, for example "TGT-1" in quotes gives TGT-1; otherwise the
     * whole body is the ticket. setTicketGrantingTicket then builds ticketGrantingTicketUrl, which
     * makes acquireTicket and logout usable.
     */
    private void retrieveTGT(CloseableHttpClient client)
			throws IOException, ClientProtocolException {
		HttpGet get = new HttpGet(this.getCasUrl() + DECRIPTTGC_ENDPOINT);
		HttpResponse httpResponse = client.execute(get);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.OK.value())
		{
			String message = "Unable to retrieve TGT from TGC: ";
			// Throws, so a non-200 answer never reaches the body parsing below.
			logonFailureException(statusCode, message);
		}
		if (null != httpResponse.getEntity()){
			String responseEntityString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			if (responseEntityString.indexOf("\"")>-1){
				String ticket=responseEntityString.substring(responseEntityString.indexOf("\"")+1, responseEntityString.lastIndexOf("\""));
				this.setTicketGrantingTicket(ticket);
			}else{
				this.setTicketGrantingTicket(responseEntityString);
			}
		}
	}
    public void resendMFAToken(){
    	// Does nothing unless the provider is "mfa-simple"; for that provider a missing execution
    	// value is replaced by SIMPLEMFA_EXECUTION before the request.
    	if (this.mfaProvider.equalsIgnoreCase("mfa-simple")){
    		if (this.mfaExecution==null){
    			this.mfaExecution = this.SIMPLEMFA_EXECUTION;
    		}
    		
    		// The resend event is posted with empty token, geolocation and resend fields.
    		final String parameters = "execution="+this.mfaExecution+"&_eventId=resend&geolocation=&token=&resend=";
	        
	        HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT);
	        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        
	        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
				StringEntity requestEntity = new StringEntity(parameters);
				httpPost.setEntity(requestEntity);
	
				CloseableHttpResponse httpResponse = client.execute(httpPost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.OK.value())
				{	
					throw new LogonFailureException("Failed to resend MFA token!");
				}
	        }catch(Exception e){
	        	throw new LogonFailureException("Failed to resend MFA token! Error messages: " + e.getLocalizedMessage());
	        }
    	}
    }
    
    public void validateMFAToken(String token){
    	// Sends the accountId found by enabledAccountIds, which is null if no device list was
    	// read.
    	this.validateMFAToken(this.getAccountId(), token);
    }
    /**
     * Submits the MFA token and, on a 200 answer, reads the TGT over the same client. When
     * mfaExecution is still null and the provider is not "mfa-simple", the method returns without
     * sending anything. Only the token is encoded; accountId and execution are sent as they are.
     */
    public void validateMFAToken(String accountId, String token){
    	token = encodeQueryParameter(token);
    	String parameters = "";
    	if (this.mfaExecution==null && "mfa-simple".equalsIgnoreCase(this.mfaProvider)){//have no mfaExecution
			this.mfaExecution = this.SIMPLEMFA_EXECUTION;
    	}
    	if (this.mfaExecution!=null){
    		if (this.mfaProvider!=null && this.mfaProvider.equalsIgnoreCase("mfa-gauth")){//mfa-gauth
    			// A null accountId argument falls back to the stored one; for example
    			// validateMFAToken(null, "123456") with stored accountId 7 sends accountId=7.
    			if (accountId==null && this.getAccountId()!=null){//have no account id
    				accountId = this.getAccountId();
    			}
    			parameters = "execution="+this.mfaExecution+"&_eventId=submit&geolocation=&accountId="+accountId+"&token="+token;
    		}else{//mfa-simple
    			parameters = "execution="+this.mfaExecution+"&_eventId=submit&geolocation=&token="+token;
    		}
    		
    		if (appendAuthClientParameter)
            {
    			parameters = parameters + "&authClientRequest=true";
            }
    		
	        HttpPost httpPost = new HttpPost(this.casUrl + LOGON_ENDPOINT);
	        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

	        try (CloseableHttpClient client = HttpClientBuilder.create().setDefaultCookieStore(new BasicCookieStore()).build()){
				StringEntity requestEntity = new StringEntity(parameters);
				httpPost.setEntity(requestEntity);

				CloseableHttpResponse httpResponse = client.execute(httpPost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.OK.value())
				{	
					throw new LogonFailureException("Failed to get TGT with MFA token: " + token+"!"+httpResponse.getStatusLine().getReasonPhrase());
				}
				EntityUtils.consume(httpResponse.getEntity());
				// Runs only after the token was accepted, and on the same client, so the GET
				// carries the cookies set by the token answer.
				this.retrieveTGT(client);
	        }catch(Exception e){
	        	throw new LogonFailureException("Failed to get TGT with MFA token: " + token + "! Error messages: " + e.getLocalizedMessage());
	        }
    	}
    }
    
    /**
     * Replaces scheme, host and port of value with those of casUrl and keeps its path and query;
     * when scrubbing is off, or either URL cannot be parsed, value is returned unchanged.
     */
    private String scrubUrl(String value)
    {
        if (!scrubUrl)
        {
            return value;
        }
        try
        {
            URL cas = new URL(casUrl);
            URL locationUrl = new URL(value);
            URL returnedUrl = new URL(cas.getProtocol(), cas.getHost(), cas.getPort(), locationUrl.getFile());
            return returnedUrl.toString();
        } catch (MalformedURLException e)
        {
        	logger.error(e.getMessage(),e);
        	
            return value;
        }
    }
    
    /**
     * Log on with the provided userid and password, optionally caching credentials.
     * 
     * @param userid Userid to log on.
     * @param password Password to log on.
     * @param cacheCredentials Flag indicating whether to cache credentials for
     * use if the underlying session token needs to be reacquired.
     */
    public void logon(String userid, String password, boolean cacheCredentials)
    {
        // With caching, the credentials go through logon(CallbackHandler), which stores the
        // handler for the retry in acquireTicket; without it, the route is chosen here and no
        // handler is stored.
        if (cacheCredentials)
        {
            logon( new CredentialCachingCallbackHandler(userid, password) );
        }
        else
        {
        	if (whetherParticipateMfa()){
        		doLogonWithMFA(userid, password);
        	}else{
        		doLogon(userid, password);
        	}
        }
    }
    
    /**
     * Acquire a single-use ticket for the specified service.
     * @param service The service target. Required.
     * @return The ticket. If obtaining a ticket using the REST API failed, 
     * this method will throw an exception.
     */
    public String acquireTicket(String service)
    {
    	return acquireTicket(service, true);
    }
    
    /**
     * Acquire a single-use ticket for the specified service. If <code>retry</code> is set to 'true', 
     * and this AuthenticationClient instance was constructed with a username/password handler (which implies
     * that the class called <code>logon(CallbackHandler)</code> to logon), then if the ticket could
     * not be created, one more attempt is made to acquire the ticket after logging off then logging on
     * again. If this is not the behavior wanted (for example, if using AuthenticationClient outside
     * of a service like SAS Mobile Server or Environment Manager integration, it may be that
     * an administrator wants to log on, but not exercise behavior that would result in any
     * events indicating that a user logged on) then set <code>retry</code> to false.
     * 
     * @param service The service target. Required.
     * @param retry true to attempt to retry the operation once by logging off, then logging back
     * on again. 
     * @return The ticket. If obtaining a ticket using the REST API failed, 
     * this method will throw an exception.
     */
    public String acquireTicket(String service, boolean retry)
    {
    	// Encoded first, so the service name in the exception message below appears in encoded
    	// form. The retry below is given the service as the caller named it.
    	final String givenService = service;
    	// The encoded value is also what the error messages below show.
    	service = encodeQueryParameter(service);
    	
        // Null here means no logon has produced a TGT yet or logout already cleared it.
        if (null == ticketGrantingTicketUrl)
        {
            throw new IllegalStateException("Cannot attempt to acquire service ticket '" + service + "', user has already been logged out");
        }
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType( MediaType.APPLICATION_FORM_URLENCODED );
        HttpEntity<String> request = new HttpEntity<String>("service="+service, requestHeaders);
        // The form is posted to the TGT URL itself; because of the ErrorHandler, a 4xx answer
        // comes back as a response for the retry check rather than an exception.
        ResponseEntity<String> response = template.exchange(
                ticketGrantingTicketUrl, 
                HttpMethod.POST, 
                request,
                String.class );
        HttpStatusCode statusCode = response.getStatusCode();
        if (statusCode instanceof HttpStatus)
        {
            HttpStatus status = (HttpStatus) statusCode;
            // Only 200 OK is a success, and its body is returned as the ticket.
            if (HttpStatus.OK != status)
            {
            	if (logger.isDebugEnabled())
            	{
            		logger.debug("Non OK response encountered when acquiring ticket for service '"+service+"'");
            	}

            	// A retry needs all three: a stored handler, a 4xx status and retry set to true; a
            	// 5xx answer already made the template throw, and 3xx is reported without retry.
            	if (null != handler && (status.value() >= 400 && status.value() < 500) && retry)
            	{
            		if (logger.isDebugEnabled())
            		{
            			logger.debug("Ticket acquisition failed. Trying to log off then log on again with cached credentials");
            		}
            		
            		try
            		{
            			// Passing true keeps the handler so the logon below can use it; a failed
            			// DELETE must not stop the new logon.
            			logout(true);	// a failed log off is ignored
            		}
            		catch (Throwable t)
            		{
            			if (logger.isDebugEnabled())
            			{
            				logger.debug("Exception logging out during ticket reacquisition", t);
            			}
            		}
            		try
            		{
            			// Calls the handler again for the credentials, so a
            			// CredentialCachingCallbackHandler resends the same userid and password.
            			logon(this.handler);

            			// Only retry one time, so don't allow a retry here
            			return acquireTicket(givenService, false);
            		}
            		catch (LogonFailureException e)
            		{
            			logger.error("Error trying to log on again with cached credentials.", e);
            			// The first failed response is put into the message, and the logon failure
            			// stays attached as the cause.
            			throw new TicketCreationException("Unable to acquire ticket, and could not log on again with cached credentials: " + response, e);
            		}
            	}
            	
            	throw new TicketCreationException("Unable to acquire ticket: " + response);
            }
            return response.getBody();
        }
        else
        {
        	if (logger.isDebugEnabled())
        	{
        		logger.debug("Type of status code is not correct:" + statusCode);
        	}
            throw new TicketCreationException("Unable to acquire ticket: " + response);
        }
    }
    
    /**
     * Log the current user out.
     */
    public void logout()
    {
    	// Clears the handler as well, so after this call acquireTicket can no longer log on again
    	// by itself.
    	logout(false);
    }
    
    /**
     * Deletes the TGT on the server when one is known, then clears the local ticket state. 200 and
     * 404 both count as success, so a ticket already gone on the server is not an error; for any
     * other code the exception is thrown before the fields are cleared, so the ticket URL stays
     * set. A 5xx answer makes the template throw before the code is checked.
     */
    private void logout(boolean preserveHandler)
    {
        if (null != ticketGrantingTicketUrl)
        {
            ResponseEntity<Object> response = template.exchange(
                ticketGrantingTicketUrl, 
                HttpMethod.DELETE, 
                null, // no request entity
                Object.class ); // don't expect a response
            HttpStatusCode statusCode = response.getStatusCode();
            if (statusCode instanceof HttpStatus)
            {
                HttpStatus status = (HttpStatus) statusCode;
                if (HttpStatus.OK != status && HttpStatus.NOT_FOUND != status)
                {
                    throw new LogoutFailureException("Failed to logout: " + response);
                }
            }
            else
            {
                throw new LogoutFailureException("Failed to logout: " + response);
            }
        }
        
        if (!preserveHandler)
        {
        	handler = null;
        }
        
        // Cleared even when no request was sent, so calling logout twice is harmless.
        ticketGrantingTicketUrl = null;
        ticketGrantingTicket = null;
    }
    
    /**
     * Get the ticket granting ticket value.
     * 
     * @return The ticket granting ticket, or null when logged out.
     */
    public String getTicketGrantingTicket()
    {
        return ticketGrantingTicket;
    }
    
    /**
     * Set the ticket granting ticket to use. 
     * @param ticketGrantingTicket Ticket granting ticket; the ticket URL is built from it.
     */
    public void setTicketGrantingTicket(String ticketGrantingTicket)
    {
        // The URL is built from casUrl, so scrubUrl does not apply, and the value is not checked
        // against the server.
        this.ticketGrantingTicket = ticketGrantingTicket;
        ticketGrantingTicketUrl = casUrl + REST_ENDPOINT + "/" + ticketGrantingTicket;
    }
    
    
    /**
     * Return the base URL to the CAS service root.
     * @return the CAS base URL
     */
    public String getCasUrl()
    {
    	return casUrl;
    }
    
    /*
     * There are special characters for some passwords such as '&' or '@'. When the parameters is sent out, the special characters need be
     * encoded.
     */
    private String encodeQueryParameter(String parameter)
    {
    	// UriUtils leaves '+' as is because it is legal in a query, but a form decoder would read
    	// it as a space; for example "a+b&c" becomes "a%2Bb%26c".
    	String encodedValue = UriUtils.encodeQueryParam(parameter, "UTF-8"); 	
    	if (encodedValue!=null){
    		if (encodedValue.indexOf("+")>-1){//a plain '+' would be read as a space, so encode it
    			encodedValue=encodedValue.replace("+", "%2B");
    		}
    	}
    	return encodedValue;
    }
    
    /**
     * Synchronous utility for 300-level responses. By default, these requests result in
     * an error indicating that something is wrong. This handler helps immediate requests
     * to EFGW by requiring only 500-level codes to terminate the processing of the request.
     */
    static class ErrorHandler extends DefaultResponseErrorHandler
    {
        /**
         * Overrides the default rule that every 4xx and 5xx is an error; for example a 404 now
         * returns as a response while a 500 makes the template throw.
         */
        @Override
		protected boolean hasError(HttpStatusCode statusCode) {
			return (statusCode.value()>=500);
		}
    }

	public String getMfaExecution() {
		return mfaExecution;
	}

	public void setMfaExecution(String mfaExecution) {
		this.mfaExecution = mfaExecution;
	}

	/**
	 * Read by both logon overloads to choose between doLogonWithMFA and doLogon.
	 */
	public boolean whetherParticipateMfa() {
		return participateMfa;
	}

	/**
	 * Must be called before logon to take effect; it changes no state other than the flag.
	 */
	public void participateMfa(boolean participateMfa) {
		this.participateMfa = participateMfa;
	}
	public boolean isServerMfaEnabled() {
		return serverMfaEnabled;
	}
	/**
	 * Also set by isServerEnabled and doLogonWithMFA, which overwrite any value set here.
	 */
	public void setServerMfaEnabled(boolean serverMfaEnabled) {
		this.serverMfaEnabled = serverMfaEnabled;
	}
	public String getMfaProvider() {
		return mfaProvider;
	}
	/**
	 * validateMFAToken and resendMFAToken compare this value ignoring case against "mfa-gauth" and
	 * "mfa-simple".
	 */
	public void setMfaProvider(String mfaProvider) {
		this.mfaProvider = mfaProvider;
	}
	public String getRegisteredAccountIds() {
		return registeredAccountIds;
	}
	public void setRegisteredAccountIds(String registeredAccountIds) {
		this.registeredAccountIds = registeredAccountIds;
	}
	public boolean isNeedToRegister() {
		return needToRegister;
	}
	public void setNeedToRegister(boolean needToRegister) {
		this.needToRegister = needToRegister;
	}
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	public String getQrCode() {
		return qrCode;
	}
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String[] getScratchCodes() {
		return scratchCodes;
	}
	/**
	 * The array is stored as passed, without a copy.
	 */
	public void setScratchCodes(String[] scratchCodes) {
		this.scratchCodes = scratchCodes;
	}
	public String getSelectDeviceExecutionId() {
		return selectDeviceExecutionId;
	}
	public void setSelectDeviceExecutionId(String selectDeviceExecutionId) {
		this.selectDeviceExecutionId = selectDeviceExecutionId;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getRegistrationDate() {
		return registrationDate;
	}
	public void setRegistrationDate(String registrationDate) {
		this.registrationDate = registrationDate;
	}
}
