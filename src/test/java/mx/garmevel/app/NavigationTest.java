/*
 * Exercises the navigation plugin: the ongoing trip notification and its arrival action, opening
 * outside links and a messaging app, and handing routes to a maps app or to browsers. launch keeps
 * the activity controller so that deliver can feed intents back through onNewIntent. It also
 * registers a chooser activity, so chooser intents can start under the strict activity check.
 * install adds fake apps to the package manager between calls, so each test changes what the
 * plugin finds by installing more of them.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 8 to 10: the trip notification, external apps and routes. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Kept so that deliver can push new intents into the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowPackageManager packages;

    @Before
    public void launch() {
        controller = WebLayer.launch();
        activity = controller.get();
        packages = shadowOf(activity.getPackageManager());
        // With this on, starting an activity that no installed component matches fails, so every
        // launch a test expects needs a matching install first.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        // The chooser is registered under the platform package so that ACTION_CHOOSER intents
        // resolve under that check.
        install("android", "com.android.internal.app.ChooserActivity", chooser);
    }

    private Notification trip() {
        // Returns null when no trip notification is posted, which the stale-tap test relies on.
        return shadowOf(activity.getSystemService(NotificationManager.class))
            .getNotification(IvabNavigationPlugin.TRIP_NOTIFICATION_ID);
    }

    /** Taps "He llegado": returns the intent that TripActionActivity hands on to MainActivity. */
    private Intent tap() throws Exception {
        // Fires the first action's pending intent, which starts TripActionActivity rather than
        // MainActivity.
        trip().actions[0].actionIntent.send();
        Intent action = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Built from the intent the pending intent started, so the forwarder sees the same extras
        // a real tap would give it.
        TripActionActivity forwarder = Robolectric.buildActivity(TripActionActivity.class, action).create().get();
        // The forwarder must finish at once after passing the intent on.
        assertTrue(forwarder.isFinishing());
        return shadowOf(forwarder).getNextStartedActivity();
    }

    private String listen() {
        // The returned callback id collects every tripAction event, so answers(listener) counts
        // how many fired.
        return WebLayer.send(activity, "IvabNavigation", "addListener", "{\"eventName\":\"tripAction\"}");
    }

    private void deliver(Intent intent) {
        controller.newIntent(intent);
        // Settling the bridge lets events raised by onNewIntent reach the listener before the test
        // reads them.
        WebLayer.settle(activity.getBridge());
    }

    private void install(String packageName, String activityName, IntentFilter filter) {
        ComponentName component = new ComponentName(packageName, activityName);
        // addActivityIfNotPresent makes installing the same component twice harmless.
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    /**
     * Matches what a link handler declares: VIEW, BROWSABLE and DEFAULT for the given scheme.
     */
    private static IntentFilter browsable(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    @Test
    public void arrivedTapFiresTripActionOnce() throws Exception {
        String listener = listen();
        WebLayer.call(activity, "IvabNavigation", "showTripNotification", "{\"requestId\":\"req-7\"}");
        Notification notification = trip();
        assertEquals(IvabNavigationPlugin.TRIP_CHANNEL_ID, notification.getChannelId());
        // The notification must carry the ongoing flag.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("He llegado", notification.actions[0].title.toString());

        Intent tapped = tap();
        // The forwarder hands the tap on to MainActivity, which is why deliver goes through the
        // activity controller.
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        deliver(tapped);
        JSONObject event = WebLayer.last(listener).getJSONObject("data");
        assertEquals("arrived", event.getString("action"));
        assertEquals("req-7", event.getString("requestId"));

        // A second tap on the same notification is delivered but adds no event, so the count stays
        // at 1.
        deliver(tap());
        assertEquals(1, WebLayer.answers(listener).size());
    }

    @Test
    public void staleTapsAndInvalidRequestsFireNothing() throws Exception {
        String listener = listen();
        WebLayer.call(activity, "IvabNavigation", "showTripNotification", "{\"requestId\":\"req-1\"}");
        // Captured while req-1 is showing and delivered only after req-2 replaces it, so it no
        // longer matches the current request.
        Intent older = tap();
        WebLayer.call(activity, "IvabNavigation", "showTripNotification", "{\"requestId\":\"req-2\"}");
        deliver(older);
        // Captured for req-2 and delivered after the notification is cleared, so no request is
        // current.
        Intent cleared = tap();
        WebLayer.call(activity, "IvabNavigation", "clearTripNotification", "{}");
        deliver(cleared);
        assertEquals(0, WebLayer.answers(listener).size());
        assertEquals(null, trip());

        // A blank id and a 65-character id are both refused, and neither posts a notification.
        assertEquals(false, WebLayer.call(activity, "IvabNavigation", "showTripNotification",
            "{\"requestId\":\" \"}").getBoolean("success"));
        assertEquals(false, WebLayer.call(activity, "IvabNavigation", "showTripNotification",
            "{\"requestId\":\"" + "r".repeat(65) + "\"}").getBoolean("success"));
        assertEquals(null, trip());
    }

    @Test
    public void externalLinksAndWhatsApp() throws Exception {
        // A browsable https handler gives the chooser an app to list for the link.
        install("com.google.android.youtube", "Watch", browsable("https"));
        JSONObject opened = WebLayer.call(activity, "IvabNavigation", "openExternal",
            "{\"url\":\"https://www.youtube.com/watch?v=abc\"}");
        assertTrue(opened.getJSONObject("data").getBoolean("opened"));
        // The link is wrapped in a chooser, and the original VIEW intent rides in EXTRA_INTENT
        // with the URL unchanged.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://www.youtube.com/watch?v=abc", link.getDataString());

        // Plain http and a host that only begins with the allowed name are both refused.
        for (String url : new String[] {"http://www.youtube.com/", "https://youtube.com.evil.example/"}) {
            JSONObject refused = WebLayer.call(activity, "IvabNavigation", "openExternal", "{\"url\":\"" + url + "\"}");
            assertEquals(false, refused.getBoolean("success"));
        }

        JSONObject missing = WebLayer.call(activity, "IvabNavigation", "openWhatsApp", "{}");
        assertEquals("WHATSAPP_NOT_INSTALLED", missing.getJSONObject("error").getString("code"));
        // Before any launcher activity exists for the package the call fails; once one is
        // installed, the plugin starts that package's launcher.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.whatsapp", "com.whatsapp.Main", launcher);
        assertTrue(WebLayer.call(activity, "IvabNavigation", "openWhatsApp", "{}").getBoolean("success"));
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void routeOpensMapsOrTheBrowsers() throws Exception {
        // With no browser or maps handler installed, navigate has nowhere to send the route and
        // fails.
        assertEquals(false, WebLayer.call(activity, "IvabNavigation", "navigate",
            "{\"query\":\"Zócalo\"}").getBoolean("success"));

        install("org.mozilla.firefox", "Browser", browsable("https"));
        // With exactly one browser the route goes straight to it, and the answer says "browser".
        JSONObject one = WebLayer.call(activity, "IvabNavigation", "navigate", "{\"query\":\"Zócalo\"}");
        assertEquals("browser", one.getJSONObject("data").getString("opened"));
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.mozilla.firefox", direct.getComponent().getPackageName());
        // The query is percent-encoded as UTF-8, so ó becomes %C3%B3.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=Z%C3%B3calo&travelmode=driving&dir_action=navigate",
            direct.getDataString());

        install("com.android.chrome", "Browser", browsable("https"));
        // With two browsers the plugin shows a chooser instead, carrying one intent in
        // EXTRA_INITIAL_INTENTS.
        WebLayer.call(activity, "IvabNavigation", "navigate", "{\"query\":\"Zócalo\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class).length);

        // A handler for the google.navigation scheme makes coordinates go to the maps app, and the
        // answer says "maps".
        install("com.google.android.apps.maps", "Maps", browsable("google.navigation"));
        JSONObject maps = WebLayer.call(activity, "IvabNavigation", "navigate", "{\"lat\":19.43,\"lng\":-99.13}");
        assertEquals("maps", maps.getJSONObject("data").getString("opened"));
        // The latitude and longitude are joined by a comma that is encoded as %2C.
        assertEquals("google.navigation:q=19.43%2C-99.13&mode=d",
            shadowOf(activity).getNextStartedActivity().getDataString());
        // Latitude 91 is out of range and the query is blank, so neither can be used.
        assertEquals(false, WebLayer.call(activity, "IvabNavigation", "navigate",
            "{\"lat\":91,\"lng\":0,\"query\":\" \"}").getBoolean("success"));
    }
}
