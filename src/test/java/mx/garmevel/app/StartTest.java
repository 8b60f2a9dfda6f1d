/*
 * Launches MainActivity through WebLayer and checks three things: the activity reaches the resumed
 * state, each listed plugin is registered on the bridge and answers one call, and the offer
 * notification channel exists with its raw alert sound.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.lifecycle.Lifecycle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: MainActivity starts, its bridge answers each plugin and the offer channel exists. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithEveryPluginAndTheOfferChannel() throws Exception {
        ActivityController<MainActivity> controller = WebLayer.launch();
        MainActivity activity = controller.get();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));

        // One method per plugin, all sent the same payload; the test needs an answer of any kind,
        // success or error.
        String[][] calls = {
            {"EmergencyLock", "authenticate"}, {"IvabPush", "getAppState"},
            {"IvabLocation", "getDeviceId"}, {"IvabNavigation", "clearTripNotification"},
            {"IvabSpeech", "stop"}, {"IvabUpdate", "downloadAndInstall"},
            {"SecureStorage", "getPrefixedKeys"},
        };
        for (String[] call : calls) {
            assertNotNull(activity.getBridge().getPlugin(call[0]));
            JSONObject answer = WebLayer.call(activity, call[0], call[1], "{\"prefix\":\"\"}");
            assertNotNull(call[0] + "." + call[1] + " answered", answer);
            // Prints each answer so the test log shows what every plugin returned.
            System.out.println(call[0] + "." + call[1] + " -> " + answer);
        }

        NotificationChannel offers = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(IvabMessagingService.OFFER_CHANNEL_ID);
        assertNotNull(offers);
        // The sound URI is the app package followed by the raw resource's numeric id.
        assertEquals("android.resource://mx.garmevel.app/" + R.raw.alerta_propuesta, offers.getSound().toString());
    }
}
