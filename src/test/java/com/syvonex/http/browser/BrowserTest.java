/*
 * Tests Browser against an in-process HTTP server that echoes each request back as one line of
 * text, so every assertion checks exactly what the Browser sent: method, path, cookie, user agent
 * and body. startServer runs once before all tests and stores the base URL in sUrl, which each
 * test puts in front of its path. stopServer shuts the server down after all tests. The tests
 * cover redirects and cookies kept across calls, error statuses, UTF-8 form encoding, user-agent
 * changes, debug tracing to standard output and use from several threads.
 */
package com.syvonex.http.browser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class BrowserTest
{
    private static HttpServer sServer;
    private static String sUrl;

    // Answers "METHOD path cookie user-agent body"; /login sets a cookie and redirects to /page,
    // /missing answers 404 and /broken 500.
    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when sUrl is built.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The redirect has no body (length -1), so Browser must follow Location itself and
            // send the cookie on to /page.
            if (path.equals("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
                exchange.getResponseHeaders().add("Location", "/page");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // When a header is absent, getFirst returns null, which becomes the text "null", so
            // expected strings contain "null" when no cookie was sent. An empty GET body leaves a
            // trailing space.
            byte[] body = (exchange.getRequestMethod() + " " + path + " "
                    + exchange.getRequestHeaders().getFirst("Cookie") + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : path.equals("/broken") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool lets the eight concurrent requests in oneBrowserServesSeveralThreads be served in
        // parallel.
        sServer.setExecutor(Executors.newFixedThreadPool(4));
        sServer.start();
        sUrl = "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer()
    {
        sServer.stop(0);
    }

    @Test
    public void getFollowsRedirectsKeepsCookiesAndSendsDefaultAgent() throws Exception
    {
        Browser browser = new Browser(false);
        String agent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.71 Safari/534.24";
        assertEquals("GET /page session=42 " + agent + " ", browser.doHttpGet(sUrl + "/login"));
        // /next was never redirected to, yet it still carries session=42. This shows one Browser
        // keeps its cookies between calls, and Path=/ makes the cookie apply to any path.
        assertEquals("GET /next session=42 " + agent + " ", browser.doHttpGet(sUrl + "/next"));
    }

    @Test(expected = ClientProtocolException.class)
    public void getOfErrorStatusThrows() throws Exception
    {
        new Browser(false).doHttpGet(sUrl + "/missing");
    }

    @Test
    public void postSendsUtf8FormPairsOrReturnsNull()
    {
        Browser browser = new Browser(false);
        List<NameValuePair> pairs = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y \u00e9"));
        // "x y é" is sent as x+y+%C3%A9: spaces become +, and é becomes its two UTF-8 bytes,
        // percent-encoded. The cookie is null because this Browser is new.
        assertEquals("POST /form null " + browser.getUserAgent() + " a=1&b=x+y+%C3%A9", browser.doHttpPost(sUrl + "/form", pairs));
        // A 500 on POST gives null, while an error status on GET throws, as the test above checks.
        assertNull(browser.doHttpPost(sUrl + "/broken", pairs));
    }

    @Test
    public void setUserAgentReachesTheNextRequest() throws Exception
    {
        Browser browser = new Browser(false);
        browser.setUserAgent("MyAgent/1.0");
        assertEquals("GET /ua null MyAgent/1.0 ", browser.doHttpGet(sUrl + "/ua"));
    }

    @Test
    public void traceIsPrintedOnlyWhileDebugIsOn() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes trace output appear in the buffer at once. The finally block puts
        // System.out back even if an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            new Browser(true);
            assertTrue(printed.toString().contains("Browser : Default User Agent => Mozilla/5.0"));
            assertTrue(printed.toString().contains("Browser : Initializing"));
            // Clearing the buffer leaves only the quiet Browser's output to check, and that output
            // must be empty.
            printed.reset();
            Browser browser = new Browser(false);
            browser.doHttpGet(sUrl + "/quiet");
            assertEquals("", printed.toString());
            browser.setDebug(true);
            browser.doHttpGet(sUrl + "/loud");
            assertTrue(printed.toString().contains("Browser : doHttpGet"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void oneBrowserServesSeveralThreads() throws Exception
    {
        final Browser browser = new Browser(false);
        List<Callable<String>> gets = new ArrayList<Callable<String>>();
        for (int i = 0; i < 8; i++) {
            final String path = "/thread" + i;
            gets.add(() -> browser.doHttpGet(sUrl + path));
        }
        ExecutorService threads = Executors.newFixedThreadPool(8);
        // invokeAll returns futures in list order, so future i matches /thread i, and get()
        // rethrows any failure from that request.
        List<Future<String>> bodies = threads.invokeAll(gets);
        threads.shutdown();
        for (int i = 0; i < 8; i++)
            assertTrue(bodies.get(i).get().startsWith("GET /thread" + i + " "));
    }
}
