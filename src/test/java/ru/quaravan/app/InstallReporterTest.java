/*
 * Robolectric tests open the launcher activity against a loopback HTTP server that records each
 * request body and answers with a status and body the test can change between launches. setUp
 * points the first_open_url preference at that server. Each test opens the activity, waits through
 * outcome() for the report's closing log line, then checks the recorded JSON and the preferences.
 * Reports are taken from a queue, so the test thread blocks until the server thread has stored
 * one.
 */
package ru.quaravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstallReporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled on the server's handler thread and drained by the test thread; take() blocks until a
     * report arrives.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Volatile because the handler thread reads code and reply on each request while tests change
     * them between launches.
     */
    private volatile int code = 200;
    private volatile String reply = "{\"accepted\":true}";
    private HttpServer server;
    private Application application;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when building
        // first_open_url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Passing the body length gives a fixed-length response rather than a chunked one.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        application = RuntimeEnvironment.getApplication();
        // Same name and mode as MainActivity uses, so the values written here are the ones the
        // activity reads.
        preferences = application.getSharedPreferences(
                application.getPackageName(), Context.MODE_PRIVATE);
        // commit() stores the URL synchronously, before any activity is created.
        preferences.edit().putString("first_open_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/first-open").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void openingReportsTheInstallationAndToken() throws Exception {
        // The generated APK carries a signing block whose token pair holds quaravan:1: followed by
        // the 64-character HEX, which the report must carry as its token.
        application.getApplicationInfo().sourceDir = ApkAttributionTest.apk(folder.newFile(),
                ApkAttributionTest.block(ApkAttributionTest.pair(
                        0x43484941, 79, "quaravan:1:" + ApkAttributionTest.HEX)), "");
        preferences.edit().putString("activation_token", "given").commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(outcome().contains("result=accepted"));
        JSONObject report = new JSONObject(reports.take());
        assertEquals(preferences.getString("installation_id", null),
                report.getString("installation"));
        assertEquals(ApkAttributionTest.HEX, report.getString("token"));
        assertEquals("present", report.getString("token_status"));
        // One launch must send exactly one report.
        assertTrue(reports.isEmpty());
        assertTrue(preferences.getBoolean("attribution_reported", false));
        assertFalse(preferences.contains("activation_token"));
    }

    @Test
    public void failedReplyKeepsTheInstallationForTheRetry() throws Exception {
        // Both a 500 status and an accepted:false reply must count as a retry, and the second
        // attempt must reuse the stored installation id.
        code = 500;
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(outcome().contains("result=retry"));
        String installation = new JSONObject(reports.take()).getString("installation");
        code = 200;
        reply = "{\"accepted\":false}";
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(outcome().contains("result=retry"));
        assertEquals(installation, new JSONObject(reports.take()).getString("installation"));
        assertFalse(preferences.getBoolean("attribution_reported", false));
    }

    @Test
    public void reportedInstallationSendsNothing() throws Exception {
        // With the flag already set, no request may arrive within one second.
        preferences.edit().putBoolean("attribution_reported", true).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(reports.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void unreadableTokenStillReports() throws Exception {
        // The token pair holds only "b", not a valid token, yet a report must still be sent with
        // an empty token.
        application.getApplicationInfo().sourceDir = ApkAttributionTest.apk(folder.newFile(),
                ApkAttributionTest.block(ApkAttributionTest.pair(0x43484941, 5, "b")), "");
        Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(outcome().contains("result=accepted"));
        JSONObject report = new JSONObject(reports.take());
        assertEquals("", report.getString("token"));
        assertEquals("unreadable", report.getString("token_status"));
    }

    /** Waits for the report's closing log line, and clears the log for the next one. */
    private static String outcome() throws InterruptedException {
        // 200 tries of 50 ms give about ten seconds before failing.
        for (int tries = 0; tries < 200; tries++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuaravanAttribution")) {
                if (item.msg.contains("duration_ms")) {
                    // Clearing the log keeps a second call in the same test from finding the
                    // earlier outcome line.
                    ShadowLog.reset();
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no outcome");
    }
}
