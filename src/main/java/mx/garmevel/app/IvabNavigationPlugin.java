/*
 * Capacitor plugin, reachable from the web layer as "IvabNavigation". It shows an ongoing trip
 * notification, opens a short list of external links, launches WhatsApp and starts driving
 * directions. showTripNotification stores a random nonce and the request id in private
 * SharedPreferences and puts both into the arrival action's intent. deliverTripAction runs on load
 * and on every new intent, and emits "tripAction" only when an intent's values match the stored
 * ones; it then erases them, so each tap is reported once. Methods that start activities do so on
 * the UI thread and settle the call there.
 */
package mx.garmevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "IvabNavigation")
public class IvabNavigationPlugin extends Plugin {
    /**
     * showTripNotification writes these extra and preference names and deliverTripAction reads
     * them, so the two must use the same names.
     */
    static final String TRIP_CHANNEL_ID = "ivab_trip_progress";
    static final int TRIP_NOTIFICATION_ID = 6837;
    static final String TRIP_ACTION_EXTRA = "ivab_trip_action";
    static final String TRIP_NONCE_EXTRA = "ivab_trip_nonce";
    static final String TRIP_REQUEST_EXTRA = "ivab_trip_request";
    static final String TRIP_PREFERENCES = "ivab_trip_action_preferences";
    static final String TRIP_NONCE_PREFERENCE = "active_nonce";
    static final String TRIP_REQUEST_PREFERENCE = "active_request";

    /**
     * Checks the intent that launched the activity, so an arrival tap that started the app is
     * still reported once the plugin loads.
     */
    @Override
    public void load() {
        deliverTripAction(getActivity().getIntent());
    }

    /**
     * Intents delivered to an already running activity go through the same check as the launch
     * intent.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        deliverTripAction(intent);
    }

    /**
     * Reports an arrival only if the action is "arrived" and both the nonce and the request id
     * equal the stored values. An empty stored value never matches, so intents from a cleared trip
     * are ignored. MessageDigest.isEqual compares the full byte arrays rather than stopping at the
     * first difference.
     */
    private void deliverTripAction(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra(TRIP_ACTION_EXTRA);
        String nonce = intent.getStringExtra(TRIP_NONCE_EXTRA);
        String requestId = intent.getStringExtra(TRIP_REQUEST_EXTRA);
        SharedPreferences preferences = getContext().getSharedPreferences(TRIP_PREFERENCES, Context.MODE_PRIVATE);
        String activeNonce = preferences.getString(TRIP_NONCE_PREFERENCE, "");
        String activeRequest = preferences.getString(TRIP_REQUEST_PREFERENCE, "");
        boolean nonceMatches = nonce != null
            && !activeNonce.isEmpty()
            && MessageDigest.isEqual(
                nonce.getBytes(StandardCharsets.UTF_8),
                activeNonce.getBytes(StandardCharsets.UTF_8)
            );
        boolean requestMatches = requestId != null
            && !activeRequest.isEmpty()
            && MessageDigest.isEqual(
                requestId.getBytes(StandardCharsets.UTF_8),
                activeRequest.getBytes(StandardCharsets.UTF_8)
            );
        if (!"arrived".equals(action) || !nonceMatches || !requestMatches) return;

        // Clearing the stored pair makes the action single-use: a repeated tap, or the same intent
        // checked again, finds empty values and is rejected.
        preferences.edit()
            .remove(TRIP_NONCE_PREFERENCE)
            .remove(TRIP_REQUEST_PREFERENCE)
            .apply();
        // Removing the extras keeps the activity's current intent from carrying the arrival into a
        // later check, such as load() reading getIntent() again.
        intent.removeExtra(TRIP_ACTION_EXTRA);
        intent.removeExtra(TRIP_NONCE_EXTRA);
        intent.removeExtra(TRIP_REQUEST_EXTRA);

        JSObject event = new JSObject();
        event.put("action", action);
        event.put("requestId", requestId);
        // The true argument retains the event when no JavaScript listener is attached yet, so a
        // listener that registers later still gets it.
        notifyListeners("tripAction", event, true);
    }

    /**
     * Posts or replaces the single trip notification. The call is rejected unless "requestId" is 1
     * to 64 characters long after trimming.
     */
    @PluginMethod
    public void showTripNotification(PluginCall call) {
        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        if (manager == null) {
            call.reject("Notificaciones no disponibles.");
            return;
        }
        // The silent, default-importance channel is created before the request id is checked, so
        // it can exist even when the call is rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && manager.getNotificationChannel(TRIP_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                TRIP_CHANNEL_ID,
                "Conexión en curso",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Aviso fijo durante el camino al punto de encuentro.");
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }

        String requestId = call.getString("requestId", "").trim();
        if (requestId.isEmpty() || requestId.length() > 64) {
            call.reject("Conexión no válida.");
            return;
        }
        // 32 random bytes encode to a 44-character URL-safe Base64 string without line breaks.
        // Each call overwrites the stored nonce and request, so the action of an earlier
        // notification no longer matches.
        byte[] nonceBytes = new byte[32];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.encodeToString(
            nonceBytes,
            Base64.URL_SAFE | Base64.NO_WRAP
        );
        context.getSharedPreferences(TRIP_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(TRIP_NONCE_PREFERENCE, nonce)
            .putString(TRIP_REQUEST_PREFERENCE, requestId)
            .apply();

        Intent openApp = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent arrived = new Intent(context, TripActionActivity.class)
            .setAction("mx.garmevel.app.TRIP_ARRIVED")
            .putExtra(TRIP_ACTION_EXTRA, "arrived")
            .putExtra(TRIP_NONCE_EXTRA, nonce)
            .putExtra(TRIP_REQUEST_EXTRA, requestId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request codes 1 and 2 give one PendingIntent each. FLAG_UPDATE_CURRENT rewrites
        // the arrival intent's extras with the newest nonce and request id.
        PendingIntent open = PendingIntent.getActivity(
            context,
            1,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent arrivedAction = PendingIntent.getActivity(
            context,
            2,
            arrived,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The ongoing, silent and alert-once settings make a quiet persistent notice. Posting
        // again under TRIP_NOTIFICATION_ID updates it in place.
        Notification notification = new NotificationCompat.Builder(context, TRIP_CHANNEL_ID)
            .setSmallIcon(R.drawable.garmevel_icon)
            .setContentTitle("Conexión en curso")
            .setContentText("Camino al punto de encuentro")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .addAction(0, "He llegado", arrivedAction)
            .build();
        manager.notify(TRIP_NOTIFICATION_ID, notification);
        call.resolve();
    }

    /**
     * After this, a tap on an arrival action still on screen fails the match in deliverTripAction.
     * The call resolves even when no notification manager is available.
     */
    @PluginMethod
    public void clearTripNotification(PluginCall call) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        if (manager != null) manager.cancel(TRIP_NOTIFICATION_ID);
        getContext().getSharedPreferences(TRIP_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(TRIP_NONCE_PREFERENCE)
            .remove(TRIP_REQUEST_PREFERENCE)
            .apply();
        call.resolve();
    }

    private boolean allowedExternal(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        String host = uri.getHost();
        return "www.youtube.com".equalsIgnoreCase(host)
            || "open.spotify.com".equalsIgnoreCase(host)
            || "www.tiktok.com".equalsIgnoreCase(host)
            || "news.google.com".equalsIgnoreCase(host);
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        Uri uri;
        try {
            // A missing "url" becomes an empty string, which parses to a URI without a scheme and
            // is then refused by allowedExternal.
            uri = Uri.parse(call.getString("url", ""));
        } catch (Exception error) {
            call.reject("Enlace externo no válido.");
            return;
        }
        if (!allowedExternal(uri)) {
            call.reject("Enlace externo no permitido.");
            return;
        }
        // The call resolves as soon as the chooser starts, not when the user picks an app.
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Intent chooser = Intent.createChooser(intent, "Abrir entretenimiento");
                getActivity().startActivity(chooser);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (ActivityNotFoundException | SecurityException error) {
                call.reject("No hay una aplicación disponible para abrir este enlace.");
            }
        });
    }

    @PluginMethod
    public void openWhatsApp(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // getLaunchIntentForPackage returns null when the package has no launchable
                // activity. That case is reported as not installed, with its own error code.
                Intent intent = getContext().getPackageManager()
                    .getLaunchIntentForPackage("com.whatsapp");
                if (intent == null) {
                    call.reject(
                        "WhatsApp no está instalado en este teléfono.",
                        "WHATSAPP_NOT_INSTALLED"
                    );
                    return;
                }
                getActivity().startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException | SecurityException error) {
                call.reject("No se pudo abrir WhatsApp.", "WHATSAPP_OPEN_FAILED");
            }
        });
    }

    @PluginMethod
    public void navigate(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        String rawQuery = call.getString("query");
        // Coordinates count only if both are present, finite and within ±90 latitude and ±180
        // longitude. Otherwise the trimmed query, cut to 120 characters, is the destination.
        boolean hasCoordinates = lat != null && lng != null
            && Double.isFinite(lat) && Double.isFinite(lng)
            && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
        String query = rawQuery == null ? "" : rawQuery.trim();
        if (query.length() > 120) query = query.substring(0, 120);
        if (!hasCoordinates && query.isEmpty()) {
            call.reject("Falta un punto válido para abrir la ruta.");
            return;
        }
        // Valid coordinates take precedence over the query. For example, lat 19.43 and lng -99.13
        // give "19.43,-99.13", encoded as "19.43%2C-99.13" in both the navigation and web URLs.
        String encodedDestination = Uri.encode(
            hasCoordinates ? Double.toString(lat) + "," + Double.toString(lng) : query
        );
        getActivity().runOnUiThread(() -> {
            try {
                String navigationUri = "google.navigation:q="
                    + encodedDestination
                    + "&mode=d";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigationUri));
                // With the package pinned, a missing Google Maps makes startActivity throw instead
                // of offering other apps, which leads to the browser fallback below.
                intent.setPackage("com.google.android.apps.maps");
                try {
                    getActivity().startActivity(intent);
                    JSObject result = new JSObject();
                    result.put("opened", "maps");
                    call.resolve(result);
                    return;
                } catch (ActivityNotFoundException | SecurityException mapsError) {
                    // Google Maps could not be opened; fall back to a browser route.
                }

                String web = "https://www.google.com/maps/dir/?api=1&destination="
                    + encodedDestination
                    + "&travelmode=driving&dir_action=navigate";
                // The probe URL only serves to list the activities that handle browsable https
                // links. Each browser found then gets an explicit intent for the real route URL.
                Intent browserProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid"));
                browserProbe.addCategory(Intent.CATEGORY_BROWSABLE);
                List<ResolveInfo> browserApps = getContext()
                    .getPackageManager()
                    .queryIntentActivities(browserProbe, 0);
                ArrayList<Intent> directBrowsers = new ArrayList<>();
                for (ResolveInfo browser : browserApps) {
                    String packageName = browser.activityInfo.packageName;
                    // This app and Google Maps are skipped, since Maps already failed to open
                    // above.
                    if (packageName.equals(getContext().getPackageName())
                        || packageName.equals("com.google.android.apps.maps")) {
                        continue;
                    }
                    Intent direct = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
                    direct.addCategory(Intent.CATEGORY_BROWSABLE);
                    direct.setClassName(packageName, browser.activityInfo.name);
                    directBrowsers.add(direct);
                }
                if (directBrowsers.isEmpty()) {
                    call.reject("Instala Google Maps o un navegador para abrir la ruta.");
                    return;
                }
                // With one browser the route opens directly. With more, the first is the chooser's
                // main target and the rest are added as initial choices.
                Intent primary = directBrowsers.remove(0);
                if (directBrowsers.isEmpty()) {
                    getActivity().startActivity(primary);
                } else {
                    Intent browserChooser = Intent.createChooser(primary, "Abrir ruta en el navegador");
                    browserChooser.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        directBrowsers.toArray(new Intent[0])
                    );
                    getActivity().startActivity(browserChooser);
                }
                JSObject result = new JSObject();
                result.put("opened", "browser");
                call.resolve(result);
            } catch (Exception error) {
                call.reject("No se pudo abrir la navegación externa.");
            }
        });
    }
}
