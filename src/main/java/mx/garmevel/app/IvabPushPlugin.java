/*
 * Capacitor plugin, reachable as "IvabPush", that reports whether the app is in the foreground and
 * gets a Firebase Cloud Messaging token. Lifecycle hooks keep a flag current and send
 * "appStateChange" events. On Android 13 and later, register asks for the notification permission
 * before getting the token, while getRegistration never prompts. A successful token lookup
 * resolves with the token, the platform and a hashed device id.
 */
package mx.garmevel.app;

import android.Manifest;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@CapacitorPlugin(
    name = "IvabPush",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class IvabPushPlugin extends Plugin {
    // volatile makes a write from a lifecycle callback visible to getAppState on another thread.
    // The flag is true until the first pause.
    private volatile boolean appForeground = true;

    @PluginMethod
    public void getAppState(PluginCall call) {
        JSObject result = new JSObject();
        result.put("foreground", appForeground);
        call.resolve(result);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        publishAppState(true);
    }

    // State is published before the superclass handles the pause, while on resume it is published
    // after.
    @Override
    protected void handleOnPause() {
        publishAppState(false);
        super.handleOnPause();
    }

    private void publishAppState(boolean foreground) {
        appForeground = foreground;
        JSObject payload = new JSObject();
        payload.put("foreground", foreground);
        // Retaining the event lets a listener added later still receive the latest state.
        notifyListeners("appStateChange", payload, true);
    }

    @PluginMethod
    public void getRegistration(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
        // versions go straight to the token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // Without permission, resolve with no token instead of prompting.
            call.resolve(new JSObject());
            return;
        }
        resolveToken(call);
    }

    @PluginMethod
    public void register(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // Capacitor keeps the call and passes it to notificationPermissionResult once the user
            // answers the system dialog.
            requestPermissionForAlias("notifications", call, "notificationPermissionResult");
            return;
        }
        resolveToken(call);
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            call.reject(
                "Autoriza las notificaciones para recibir solicitudes fuera de la app.",
                "PUSH_PERMISSION_DENIED"
            );
            return;
        }
        resolveToken(call);
    }

    private void resolveToken(PluginCall call) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task, a null result and a blank token all reject with PUSH_UNAVAILABLE.
            if (!task.isSuccessful() || task.getResult() == null || task.getResult().isBlank()) {
                call.reject(
                    "Firebase Push no está configurado en este teléfono.",
                    "PUSH_UNAVAILABLE"
                );
                return;
            }
            JSObject result = new JSObject();
            result.put("token", task.getResult());
            result.put("platform", "android");
            result.put("deviceId", deviceId());
            call.resolve(result);
        });
    }

    // Hashes the package name and ANDROID_ID, joined by a colon, with SHA-256 and keeps the first
    // 12 bytes as hex. The result is "android-" plus 24 lowercase hex digits and stays the same
    // for this app on one device. Any exception gives the fixed fallback id.
    private String deviceId() {
        try {
            String androidId = Settings.Secure.getString(
                getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
            String source = getContext().getPackageName() + ":" + androidId;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder("android-");
            for (int index = 0; index < 12; index++) {
                output.append(String.format("%02x", digest[index]));
            }
            return output.toString();
        } catch (Exception error) {
            return "android-installation";
        }
    }
}
