/*
 * Shadows WebView so that every script the bridge evaluates with window.Capacitor.fromNative is
 * parsed and stored as an answer in a static list. The static helpers give the order of use.
 * launch clears the answers and builds the activity, send and call post messages into the
 * androidBridge JavaScript interface, answerPermissions completes a pending permission prompt, and
 * settle drains the plugin and main loopers. answers and last then read back what arrived for a
 * callback id. The ids come from a static counter and the answers from a static list, so both are
 * shared by every WebView in the process.
 */
package mx.garmevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer: hands the bridge's androidBridge interface messages as native-bridge.js
 * sends them and reads back the answers the bridge evaluates (window.Capacitor.fromNative).
 */
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {
    /**
     * This list is shared by all WebViews and all tests. Only launch clears it, so each test must
     * launch before it sends anything.
     */
    private static final List<JSONObject> ANSWERS = new ArrayList<>();
    /**
     * The counter is never reset, so callback ids stay unique across tests run in the same
     * process.
     */
    private static int nextCallback;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calling super keeps the shadow's normal record of evaluated scripts.
        super.evaluateJavascript(script, callback);
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        try {
            // Drops the prefix and the final character. For example,
            // window.Capacitor.fromNative({"callbackId":"cb1"}) yields the object
            // {"callbackId":"cb1"}.
            ANSWERS.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        } catch (JSONException error) {
            // A malformed answer fails the test at once instead of being dropped without notice.
            throw new AssertionError(script, error);
        }
    }

    /** Launches MainActivity as the phone does, with a WebView provider installed. */
    static ActivityController<MainActivity> launch() {
        ANSWERS.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Sets the current WebView package before the activity is built, so start-up code that
        // asks for the WebView provider finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends one plugin call and returns its callback id once the bridge has settled. */
    static String send(MainActivity activity, String plugin, String method, String options) {
        // Produces ids cb1, cb2 and so on.
        String callbackId = "cb" + (++nextCallback);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        // The options text is inserted as it is, so it must be valid JSON object text. The plugin
        // and method names are not escaped.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Settling before returning means any call that answers at once already has its answer
        // recorded.
        settle(activity.getBridge());
        return callbackId;
    }

    /** Sends one call and returns its latest answer, or null while it has none. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) {
        // Returns null for a call that is still pending, such as a download that is waiting to
        // finish.
        return last(send(activity, plugin, method, options));
    }

    /** Answers the permission prompt that the activity opened last, as the person would. */
    static void answerPermissions(MainActivity activity, boolean grant) {
        // Must follow a call that opened a permission prompt. With no pending prompt, this gives
        // null and the next line throws.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also at the application level makes later permission checks agree with the
        // result. A denial leaves the permissions unchanged.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle(activity.getBridge());
    }

    /** Runs the plugin thread and the main thread until both are idle. */
    static void settle(Bridge bridge) {
        // Plugin calls run on the bridge's private taskHandler, which is reached by reflection to
        // get its looper.
        Looper plugins = ReflectionHelpers.<Handler>getField(bridge, "taskHandler").getLooper();
        // Work can pass back and forth between the two threads, so they are drained in turns.
        // Anything still posted after five rounds stays queued.
        for (int round = 0; round < 5; round++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<JSONObject> answers(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : ANSWERS) {
            if (callbackId.equals(answer.optString("callbackId"))) found.add(answer);
        }
        return found;
    }

    /** The error code of a rejected answer. */
    static String code(JSONObject answer) throws JSONException {
        // Use this only on rejected answers, because an answer without an error object makes
        // getJSONObject throw.
        return answer.getJSONObject("error").getString("code");
    }

    static JSONObject last(String callbackId) {
        List<JSONObject> found = answers(callbackId);
        // The newest answer is returned, since a callback can receive several.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
