/*
 * Drives the location plugin through the web layer and checks both its answers and the foreground
 * service it starts. Each test begins in launch, which starts a loopback HTTPS server and reads
 * the device id. startService then grants permission, enables GPS, calls start and runs the
 * service with the intent the plugin queued. fix feeds the service GPS readings on the main
 * looper. The server's recorded requests show what the service posted, and a flag in the service's
 * shared preferences shows whether tracking is still on.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Jobs 3 and 4: device id, status and the location heartbeat. The heartbeat server is a local
 * HTTPS server on loopback; the test JVM's hosts file points heartbeat.service.example at it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * A 40-character token. The bad-configuration test shows that "short" is refused, so every
     * call that should succeed uses this value.
     */
    private static final String TOKEN = "t".repeat(40);
    /**
     * A fresh server per test instance: launch starts it and shutDown stops it, and each test
     * queues only the replies it expects the service to need.
     */
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    /**
     * Filled in launch from getDeviceId, so every start call and every body check uses the id the
     * app itself reports.
     */
    private String deviceId;

    @Before
    public void launch() throws Exception {
        // The certificate names the heartbeat host, so the TLS host check passes once that host
        // resolves to loopback.
        HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("heartbeat.service.example").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, and endpoint reads it back with getPort, so the
        // server must start before endpoint is called.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Replaces the JVM-wide default factory for HttpsURLConnection with one that trusts only
        // the test certificate, so connections made through that class accept this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        activity = WebLayer.launch().get();
        deviceId = WebLayer.call(activity, "IvabLocation", "getDeviceId", "{}").getJSONObject("data").getString("deviceId");
    }

    @After
    public void shutDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends start without waiting and returns the callback id, so callers can read a later answer
     * with WebLayer.last, as the permission-denied case needs.
     */
    private String start(String endpoint, String token, String device, String mode) throws Exception {
        return WebLayer.send(activity, "IvabLocation", "start", new JSONObject()
            .put("endpoint", endpoint).put("token", token).put("deviceId", device).put("mode", mode).toString());
    }

    /**
     * Built on each call because the port is known only after the server starts.
     */
    private String endpoint() {
        return "https://heartbeat.service.example:" + server.getPort() + "/api/driver/location-heartbeat";
    }

    /** Starts tracking as the web layer does and runs the service with the intent the plugin sent. */
    private ServiceController<IvabLocationService> startService() throws Exception {
        // Grants both location permissions and enables GPS before start, so start goes straight to
        // the service instead of asking for permission; the denied case tests that other path.
        shadowOf(activity.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(endpoint(), TOKEN, deviceId, "available");
        // start queues a service intent, and taking the next one here hands the service exactly
        // the extras the plugin set.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Uses flags 0 and start id 1; the stop test later sends start id 2 through the same
        // controller.
        return Robolectric.buildService(IvabLocationService.class, intent).create().startCommand(0, 1);
    }

    /** A fix from GPS, 10 s after the last one, as the service's request asks for. */
    private void fix(double lat, double lng, float accuracy, long ageMs) {
        // Moves the main looper's clock 10 s forward first, so each fix arrives at least that long
        // after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // ageMs sets how old the fix claims to be, and a negative value dates it in the future:
        // -60_000 stamps it one minute ahead.
        location.setTime(System.currentTimeMillis() - ageMs);
        // Elapsed realtime stays current, so only the wall-clock time carries the age under test.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the listener callbacks that simulateLocation posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean active() {
        // Reads the flag the service keeps in its own preferences file; false is the default when
        // the flag was never written.
        return activity.getSharedPreferences(IvabLocationService.PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(IvabLocationService.PREF_ACTIVE, false);
    }

    @Test
    public void deviceIdMatchesPushAndStatusFollowsTheService() throws Exception {
        // The id must be "android-" followed by 24 lowercase hex digits.
        assertTrue(deviceId.matches("android-[0-9a-f]{24}"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The push plugin must report the same id as the location plugin.
        assertEquals(deviceId, WebLayer.call(activity, "IvabPush", "getRegistration", "{}")
            .getJSONObject("data").getString("deviceId"));
        assertFalse(WebLayer.call(activity, "IvabLocation", "status", "{}").getJSONObject("data").getBoolean("active"));

        ServiceController<IvabLocationService> service = startService();
        assertTrue(WebLayer.call(activity, "IvabLocation", "status", "{}").getJSONObject("data").getBoolean("active"));

        // stop answers at once, but the service ends only when it handles the intent that stop
        // queued, delivered here as start id 2.
        WebLayer.call(activity, "IvabLocation", "stop", "{}");
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(WebLayer.call(activity, "IvabLocation", "status", "{}").getJSONObject("data").getBoolean("active"));
    }

    @Test
    public void heartbeatPostsTheFixWithTheToken() throws Exception {
        // A single 204 reply is queued for the single heartbeat this test expects.
        server.enqueue(new MockResponse().setResponseCode(204));
        ServiceController<IvabLocationService> service = startService();
        // The service must already be in the foreground with this notification id before any fix
        // arrives.
        assertEquals(6838, shadowOf(service.get()).getLastForegroundNotificationId());

        // A fix 1 s old with 12 m accuracy passes the service's checks and is posted.
        fix(19.4326, -99.1332, 12f, 1_000);
        // Waits up to 10 s because the post runs on the service's worker, not on the test thread.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/driver/location-heartbeat", request.getPath());
        assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(deviceId, body.getString("deviceId"));
        assertEquals(19.4326, body.getDouble("lat"), 1e-9);
        assertEquals(-99.1332, body.getDouble("lng"), 1e-9);
        assertEquals(12.0, body.getDouble("accuracy"), 1e-9);
        // capturedAt only has to be positive here.
        assertTrue(body.getLong("capturedAt") > 0);

        Thread.sleep(1_000); // lets the service's worker read the reply
        fix(19.5, -99.2, 10f, 0);
        // The second fix comes 10 s of looper time after the first, and the service holds it back,
        // so no request arrives within a second.
        assertNull("paced by the available interval", server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void unacceptableFixesAreNotSentAndUnauthorizedStops() throws Exception {
        // The only reply queued is a 401, which makes the service stop tracking once it has
        // posted.
        server.enqueue(new MockResponse().setResponseCode(401));
        ServiceController<IvabLocationService> service = startService();
        // Each of these four fixes breaks one rule: it is 200 s old, or has 300 m accuracy, or is
        // dated a minute ahead, or has a latitude of 95, outside -90 to 90.
        fix(19.4, -99.1, 12f, 200_000);
        fix(19.5, -99.1, 300f, 0);
        fix(19.6, -99.1, 12f, -60_000);
        fix(95.0, -99.1, 12f, 0);
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        // This is the only acceptable fix, so the queued 401 answers it.
        fix(19.7, -99.1, 12f, 0);
        assertEquals("Bearer " + TOKEN, server.takeRequest(10, TimeUnit.SECONDS).getHeader("Authorization"));
        // Polls every 50 ms for at most 100 rounds, about 5 s, giving the worker time to clear the
        // flag after it reads the 401.
        for (int wait = 0; wait < 100 && active(); wait++) Thread.sleep(50);
        assertFalse(active());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void badConfigurationAndDeniedPermissionReject() throws Exception {
        // Each row breaks one field while the others stay valid: a host that only begins with the
        // heartbeat host name, a short token, a different device id and an unknown mode.
        String[][] bad = {
            {"https://heartbeat.service.example.evil/api/driver/location-heartbeat", TOKEN, deviceId, "available"},
            {endpoint(), "short", deviceId, "available"},
            {endpoint(), TOKEN, "android-000000000000000000000000", "available"},
            {endpoint(), TOKEN, deviceId, "driving"},
        };
        for (String[] config : bad) {
            // No permission is granted and none is answered here, so each rejection arrives
            // without any permission step and is read straight from the callback id.
            JSONObject answer = WebLayer.last(start(config[0], config[1], config[2], config[3]));
            assertEquals("LOCATION_CONFIG_INVALID", answer.getJSONObject("error").getString("code"));
        }

        // A valid configuration in "connection" mode, sent without granted permission, leaves the
        // call waiting for the permission answer.
        String denied = start(endpoint(), TOKEN, deviceId, "connection");
        WebLayer.answerPermissions(activity, false);
        assertEquals("LOCATION_PERMISSION_DENIED", WebLayer.last(denied).getJSONObject("error").getString("code"));
        // A refused permission must start no service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
