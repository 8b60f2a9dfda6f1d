/*
 * Checks EmergencyLock.authenticate against the shadow keyguard. On a secured device, authenticate
 * opens the credential screen for a result, keeps the call open until that result comes back and
 * refuses a second call in the meantime. Results are fed back with receiveResult and read after
 * WebLayer.settle.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: EmergencyLock.authenticate against the phone's credential screen. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = WebLayer.launch().get();
    }

    @Test
    public void confirmedCredentialResolvesAuthenticated() throws Exception {
        // Marks the device as secured, so authenticate has a credential to confirm.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        String callbackId = WebLayer.send(activity, "EmergencyLock", "authenticate", "{}");
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());
        // The call stays unanswered while the prompt is open.
        assertEquals(null, WebLayer.last(callbackId));

        JSONObject busy = WebLayer.call(activity, "EmergencyLock", "authenticate", "{}");
        assertEquals("AUTH_BUSY", busy.getJSONObject("error").getString("code"));

        // RESULT_OK from the prompt resolves the waiting call, and the bridge must settle before
        // the answer can be read.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent());
        WebLayer.settle(activity.getBridge());
        assertTrue(WebLayer.last(callbackId).getJSONObject("data").getBoolean("authenticated"));
    }

    @Test
    public void dismissedPromptRejectsAndFreesTheNextCall() throws Exception {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        String callbackId = WebLayer.send(activity, "EmergencyLock", "authenticate", "{}");
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, new Intent());
        WebLayer.settle(activity.getBridge());
        assertEquals("AUTH_CANCELLED", WebLayer.last(callbackId).getJSONObject("error").getString("code"));

        // After the cancel, a new call opens a prompt again and gets no immediate answer, as the
        // first call did, instead of AUTH_BUSY.
        assertEquals(null, WebLayer.call(activity, "EmergencyLock", "authenticate", "{}"));
    }

    @Test
    public void phoneWithoutLockRejects() throws Exception {
        // The device is left unsecured here, so the call is rejected at once.
        JSONObject answer = WebLayer.call(activity, "EmergencyLock", "authenticate", "{}");
        assertEquals("NO_DEVICE_CREDENTIAL", answer.getJSONObject("error").getString("code"));
    }
}
