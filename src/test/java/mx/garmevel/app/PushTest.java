/*
 * Covers the push plugin's app-state reporting and registration, and the alerts that the messaging
 * service posts for incoming data messages. launch keeps the activity controller so that pause and
 * resume change the state the plugin reports. receive builds a fresh messaging service for every
 * message and calls onMessageReceived directly, so alerts are checked with no network involved.
 * After each message the shadow notification manager is read, looking alerts up by the id the test
 * computes from a string's hashCode.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 5 to 7: app state, push registration and the alerts that FCM messages raise. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Read after each receive to find posted alerts by id and to count what is left.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        controller = WebLayer.launch();
        activity = controller.get();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Hands a data message to the service that Robolectric made from the manifest, as FCM would. */
    private void receive(Map<String, String> data) {
        IvabMessagingService service = Robolectric.buildService(IvabMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("fcm").setData(data).build());
    }

    @Test
    public void appStateFollowsTheActivityAndIsRetained() throws Exception {
        // After launch the activity is resumed, so the plugin reports foreground.
        assertTrue(WebLayer.call(activity, "IvabPush", "getAppState", "{}").getJSONObject("data").getBoolean("foreground"));
        controller.pause();
        assertFalse(WebLayer.call(activity, "IvabPush", "getAppState", "{}").getJSONObject("data").getBoolean("foreground"));
        // Adding the listener answers at once with the current state, which is false here because
        // the activity is paused.
        String listener = WebLayer.send(activity, "IvabPush", "addListener", "{\"eventName\":\"appStateChange\"}");
        assertFalse(WebLayer.last(listener).getJSONObject("data").getBoolean("foreground"));
        controller.resume();
        // The resume event reaches the listener only after the bridge settles.
        WebLayer.settle(activity.getBridge());
        assertTrue(WebLayer.last(listener).getJSONObject("data").getBoolean("foreground"));
    }

    @Test
    public void registerAsksForNotificationsAndResolvesTheToken() throws Exception {
        // Before any register call the registration is an empty object, and no permission has been
        // asked for.
        assertEquals("{}", WebLayer.call(activity, "IvabPush", "getRegistration", "{}").getJSONObject("data").toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        String denied = WebLayer.send(activity, "IvabPush", "register", "{}");
        // Refusing the notification permission rejects the pending register.
        WebLayer.answerPermissions(activity, false);
        assertEquals("PUSH_PERMISSION_DENIED", WebLayer.code(WebLayer.last(denied)));

        // Asking again prompts again, and this time the answer grants it.
        String granted = WebLayer.send(activity, "IvabPush", "register", "{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebLayer.answerPermissions(activity, true);
        JSONObject registration = WebLayer.last(granted).getJSONObject("data");
        assertFalse(registration.getString("token").isBlank());
        assertEquals("android", registration.getString("platform"));
        assertTrue(registration.getString("deviceId").matches("android-[0-9a-f]{24}"));
        // getRegistration returns the same object that register resolved with.
        assertEquals(registration.toString(),
            WebLayer.call(activity, "IvabPush", "getRegistration", "{}").getJSONObject("data").toString());

        // With no active network, register is rejected at once with PUSH_UNAVAILABLE, even though
        // the permission is already granted.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("PUSH_UNAVAILABLE", WebLayer.code(WebLayer.call(activity, "IvabPush", "register", "{}")));
    }

    @Test
    public void eachKindPostsItsAlert() throws Exception {
        // Each row holds the kind, the expected channel, the raw sound on that channel, the title,
        // the text and the timeout in milliseconds. Every message carries an amount of 350, but
        // only the offer text shows it.
        Object[][] kinds = {
            {"offer", "ivab_offers_v2", R.raw.alerta_propuesta, "Nueva propuesta cerca de ti", "Nueva propuesta cerca de ti · $350", 65_000L},
            {"counter_offer", "ivab_counteroffers_v1", R.raw.alerta_contraoferta, "Actualización de iVA&B", "Tienes una nueva contraoferta.", 300_000L},
            {"client_ready", "ivab_ready_v1", R.raw.alerta_por_salir, "Actualización de iVA&B", "Usuario A está por salir.", 180_000L},
            {"provider_arrived", "ivab_arrival_v1", R.raw.alerta_b_llego, "Actualización de iVA&B", "Usuario B llegó al punto de encuentro.", 180_000L},
            {"trusted_contact_sos", "ivab_trusted_contact_v1", R.raw.alerta_b_llego, "Alerta de tu Contacto de Confianza", "Abre iVA&B para revisar la alerta.", 300_000L},
            {"voice_call", "ivab_calls_v1", R.raw.alerta_llamada, "Llamada privada de iVA&B", "Tienes una llamada dentro de la aplicación.", 30_000L},
            {"match_confirmed", "ivab_agreements_v1", R.raw.alerta_acuerdo, "Actualización de iVA&B", "La conexión quedó acordada.", 300_000L},
            {"connection_completed", "ivab_completed_v1", R.raw.alerta_finalizado, "Actualización de iVA&B", "La conexión finalizó correctamente.", 300_000L},
            {"connection_cancelled", "ivab_cancelled_v1", R.raw.alerta_cancelado, "Actualización de iVA&B", "La conexión fue cancelada.", 300_000L},
            {"test_alert", "ivab_offers_v2", R.raw.alerta_propuesta, "Alerta de prueba iVA&B", "Tus alertas prioritarias están activas.", 65_000L},
        };
        for (Object[] kind : kinds) {
            String requestId = "req-" + kind[0];
            receive(Map.of("kind", (String) kind[0], "requestId", requestId, "amountMxn", "350"));
            // Alerts are keyed by requestId.hashCode(), except test_alert, which always uses the
            // fixed id "ivab-test-alert".
            int id = "test_alert".equals(kind[0]) ? "ivab-test-alert".hashCode() : requestId.hashCode();
            Notification notification = notifications.getNotification(id);
            // The channel sound is the raw resource, addressed by its numeric id under the app
            // package.
            String sound = "android.resource://mx.garmevel.app/" + kind[2];
            assertEquals(kind[1], notification.getChannelId());
            // The sound is read from the channel's settings, not from the notification.
            assertEquals(sound, activity.getSystemService(NotificationManager.class)
                .getNotificationChannel((String) kind[1]).getSound().toString());
            assertEquals(kind[3], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(kind[4], notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(kind[5], notification.getTimeoutAfter());
            // Tapping any alert opens MainActivity.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void offerAmountClosingAndUnknownKinds() throws Exception {
        // With an invitationId present, the offer is keyed by "inv-1".hashCode() instead of by the
        // requestId, and with no amountMxn the text shows $0.
        receive(Map.of("kind", "offer", "invitationId", "inv-1", "requestId", "req-1"));
        Notification offer = notifications.getNotification("inv-1".hashCode());
        assertEquals("Nueva propuesta cerca de ti · $0", offer.extras.getString(Notification.EXTRA_TEXT));

        // Closing by requestId leaves the offer in place because it was posted under the
        // invitation id; closing by that invitationId removes it.
        receive(Map.of("kind", "offer_closed", "requestId", "req-1"));
        assertEquals(1, notifications.size());
        receive(Map.of("kind", "offer_closed", "invitationId", "inv-1"));
        assertEquals(0, notifications.size());

        // An unknown kind and a message with no kind post nothing.
        receive(Map.of("kind", "driver_rating", "requestId", "req-2"));
        receive(Map.of("requestId", "req-3"));
        assertEquals(0, notifications.size());
    }
}
