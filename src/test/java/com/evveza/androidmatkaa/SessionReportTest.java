/*
 * Runs an HTTP server on the host and port of constant.prefix and checks what the app posts when a
 * session starts and when it ends. The handler parses each url-encoded form and files it by path,
 * and the tests wait until two paths have arrived. The mobile property is set for the whole class
 * and read by AppStart.Device, which only the first test uses; the second runs the plain
 * application, which has no number.
 */
package com.evveza.androidmatkaa;

import static com.evveza.androidmatkaa.Background.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SessionReportTest {
    /** Each report's form, by path, as a server on this machine at constant.prefix receives it. */
    private static final Map<String, Map<String, String>> reports = new ConcurrentHashMap<>();
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        URI prefix = URI.create(constant.prefix);
        server = HttpServer.create(new InetSocketAddress(prefix.getHost(), prefix.getPort()), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            // Splits the body into name=value pairs on & and decodes only the values.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            // A later report to the same path replaces the earlier one, which is why the map is
            // cleared between rounds.
            reports.put(exchange.getRequestURI().getPath(), form);
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("mobile", "5550100");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("mobile");
    }

    @After
    public void forget() {
        reports.clear();
    }

    @Test
    @Config(application = AppStart.Device.class)
    public void startAndLeavingAreReportedWithAStoredNumber() throws Exception {
        long before = System.currentTimeMillis();
        // Starting and stopping the activity makes one session: one start report and one end
        // report.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup().pause().stop();
        idleUntil(() -> reports.size() == 2);

        Map<String, String> start = reports.get("/session_start.php"), end = reports.get("/session_end.php");
        assertEquals("5550100", start.get("mobile"));
        assertEquals("5550100", end.get("mobile"));
        long started = Long.parseLong(start.get("session_start")), ended = Long.parseLong(end.get("session_end"));
        // The start time is no later than the moment the test began, so it was taken before the
        // activity was built, and the duration is end minus start in the same unit.
        assertTrue(started <= before && ended >= started);
        assertEquals(ended - started, Long.parseLong(end.get("session_duration")));

        // A return from the background starts a new session, and its duration counts from there.
        reports.clear();
        // Waits so that the new start time is strictly later than the previous end.
        Thread.sleep(50);
        controller.restart().resume().pause().stop();
        idleUntil(() -> reports.size() == 2);
        long restarted = Long.parseLong(reports.get("/session_start.php").get("session_start"));
        assertTrue(restarted > ended);
        assertEquals(Long.parseLong(reports.get("/session_end.php").get("session_end")) - restarted,
                Long.parseLong(reports.get("/session_end.php").get("session_duration")));
    }

    @Test
    public void nothingIsSentWithoutANumber() throws Exception {
        // The same start and stop, but with no stored number; the one-second wait gives any
        // request time to reach the server.
        Robolectric.buildActivity(ChatActivity.class).setup().pause().stop();
        Thread.sleep(1000);
        assertTrue(reports.isEmpty());
    }
}
