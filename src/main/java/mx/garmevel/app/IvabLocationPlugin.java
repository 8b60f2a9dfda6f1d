/*
 * Bridges the web layer to IvabLocationService. start validates the heartbeat endpoint, token,
 * device id and mode, asks for location permission if needed, and launches the service in the
 * foreground with those values as intent extras. stop sends the service a STOP action, and status
 * reads the active flag that the service keeps in its shared preferences. getDeviceId exposes the
 * same hashed id that start requires callers to send back. Values from start are parked in the
 * call's data so they survive the asynchronous permission request before startService reads them.
 */
package mx.garmevel.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@CapacitorPlugin(
  name = "IvabLocation",
  permissions = {
    @Permission(
      alias = "location",
      strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      }
    )
  }
)
public class IvabLocationPlugin extends Plugin {
  // Keys under which start stores its validated inputs in the call data, for startService to read
  // back whether it runs directly or from the permission callback.
  private static final String PENDING_ENDPOINT = "pendingEndpoint";
  private static final String PENDING_TOKEN = "pendingToken";
  private static final String PENDING_DEVICE = "pendingDevice";
  private static final String PENDING_MODE = "pendingMode";

  // Stable per-install id: first 12 bytes of SHA-256(package + ":" + ANDROID_ID) as hex.
  private String deviceId() {
    try {
      String raw = getContext().getPackageName() + ":" + Settings.Secure.getString(
        getContext().getContentResolver(),
        Settings.Secure.ANDROID_ID
      );
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] value = digest.digest(raw.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder("android-");
      // Only the first 12 of the 32 digest bytes are used, each as two hex digits, so a successful
      // result is "android-" followed by 24 hex characters.
      for (int index = 0; index < 12; index += 1) builder.append(String.format("%02x", value[index]));
      return builder.toString();
    } catch (Exception error) {
      // Fallback if reading the id or hashing throws; every device that reaches this path gets the
      // same constant id.
      return "android-installation";
    }
  }

  private boolean allowedEndpoint(String endpoint) {
    try {
      // Accepts only an https URL whose host and path match the fixed heartbeat endpoint, with the
      // scheme and host compared case-insensitively; the service checks the same three parts again
      // before each POST.
      Uri uri = Uri.parse(endpoint);
      return "https".equalsIgnoreCase(uri.getScheme())
        && "/api/driver/location-heartbeat".equals(uri.getPath())
        && "heartbeat.service.example".equalsIgnoreCase(uri.getHost());
    } catch (Exception error) {
      return false;
    }
  }

  @PluginMethod
  public void getDeviceId(PluginCall call) {
    JSObject result = new JSObject();
    result.put("deviceId", deviceId());
    call.resolve(result);
  }

  @PluginMethod
  public void start(PluginCall call) {
    String endpoint = call.getString("endpoint", "").trim();
    String token = call.getString("token", "").trim();
    String device = call.getString("deviceId", "").trim();
    String mode = call.getString("mode", "available").trim();

    // Rejects unless the endpoint passes allowedEndpoint, the trimmed token is 32 to 4096
    // characters long, the device id equals this device's computed id, and mode is "available" or
    // "connection"; for example, a 31-character token fails.
    if (!allowedEndpoint(endpoint) || token.length() < 32 || token.length() > 4096 ||
        !deviceId().equals(device) || (!"available".equals(mode) && !"connection".equals(mode))) {
      call.reject("Configuración de ubicación continua no válida.", "LOCATION_CONFIG_INVALID");
      return;
    }

    // Keeps the call alive so it can still be answered from the permission callback; both outcome
    // paths turn this off before answering.
    call.setKeepAlive(true);
    call.getData().put(PENDING_ENDPOINT, endpoint);
    call.getData().put(PENDING_TOKEN, token);
    call.getData().put(PENDING_DEVICE, device);
    call.getData().put(PENDING_MODE, mode);

    if (getPermissionState("location") != PermissionState.GRANTED) {
      // The callback method is matched by its name string, so renaming locationPermissionResult
      // would break the resumed start.
      requestPermissionForAlias("location", call, "locationPermissionResult");
      return;
    }
    startService(call);
  }

  @PermissionCallback
  private void locationPermissionResult(PluginCall call) {
    // The permission is re-checked after the prompt; anything short of GRANTED rejects the parked
    // start.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.setKeepAlive(false);
      call.reject("Autoriza la ubicación para mantenerte disponible.", "LOCATION_PERMISSION_DENIED");
      return;
    }
    startService(call);
  }

  private void startService(PluginCall call) {
    String endpoint = call.getData().getString(PENDING_ENDPOINT, "");
    String token = call.getData().getString(PENDING_TOKEN, "");
    String device = call.getData().getString(PENDING_DEVICE, "");

    Intent intent = new Intent(getContext(), IvabLocationService.class)
      .setAction(IvabLocationService.ACTION_START)
      .putExtra(IvabLocationService.EXTRA_ENDPOINT, endpoint)
      .putExtra(IvabLocationService.EXTRA_TOKEN, token)
      .putExtra(IvabLocationService.EXTRA_DEVICE_ID, device)
      .putExtra(IvabLocationService.EXTRA_MODE, call.getData().getString(PENDING_MODE, "available"));

    try {
      // startForegroundService obliges the service to call startForeground soon afterwards, which
      // the service does in onStartCommand through showForegroundNotification.
      ContextCompat.startForegroundService(getContext(), intent);
      call.setKeepAlive(false);
      JSObject result = new JSObject();
      result.put("active", true);
      result.put("deviceId", device);
      // Resolving only means the start intent was accepted; the service can still shut itself down
      // later, for example if permission is missing when it requests updates.
      call.resolve(result);
    } catch (Exception error) {
      call.setKeepAlive(false);
      call.reject("No fue posible iniciar la ubicación continua.", "LOCATION_SERVICE_START_FAILED", error);
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent intent = new Intent(getContext(), IvabLocationService.class)
      .setAction(IvabLocationService.ACTION_STOP);
    try {
      // STOP goes through onStartCommand so the service clears its stored settings. A plain start:
      // the STOP path never calls startForeground, which startForegroundService would require.
      getContext().startService(intent);
    } catch (Exception error) {
      // If sending STOP throws, the service is stopped directly instead; this skips the STOP
      // handling in onStartCommand, and the call still resolves with active false.
      getContext().stopService(new Intent(getContext(), IvabLocationService.class));
    }
    JSObject result = new JSObject();
    result.put("active", false);
    call.resolve(result);
  }

  @PluginMethod
  public void status(PluginCall call) {
    // Reads the flag that the service writes on START and removes when it clears its preferences,
    // so the result reflects persisted settings rather than whether the service process is
    // running.
    boolean active = getContext()
      .getSharedPreferences(IvabLocationService.PREFERENCES, Context.MODE_PRIVATE)
      .getBoolean(IvabLocationService.PREF_ACTIVE, false);
    JSObject result = new JSObject();
    result.put("active", active);
    result.put("deviceId", deviceId());
    call.resolve(result);
  }
}
