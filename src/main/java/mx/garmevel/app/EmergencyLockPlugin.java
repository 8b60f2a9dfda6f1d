/*
 * Gates an action from the web layer behind the phone's own lock-screen credential. authenticate
 * checks that a PIN, pattern or password exists and opens the system confirm-credential screen,
 * and credentialResult turns that screen's outcome into a resolved or rejected call. A shared
 * authenticating flag is set before the screen opens and cleared when it returns or fails to open,
 * so only one prompt runs at a time.
 */
package mx.garmevel.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EmergencyLock")
public class EmergencyLockPlugin extends Plugin {
  private boolean authenticating = false;

  @PluginMethod
  public void authenticate(PluginCall call) {
    // The busy check and the flag update run on the UI thread, so two quick authenticate calls are
    // checked one after the other.
    getActivity().runOnUiThread(() -> {
      if (authenticating) {
        call.reject("Ya hay una autenticación en curso.", "AUTH_BUSY");
        return;
      }

      KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
      if (keyguard == null || !keyguard.isDeviceSecure()) {
        call.reject("Configura un PIN, patrón o contraseña en los ajustes del teléfono.", "NO_DEVICE_CREDENTIAL");
        return;
      }

      Intent intent = keyguard.createConfirmDeviceCredentialIntent(
        "Desbloquear iVA&B",
        "Confirma la credencial del teléfono. Desbloquear no cancela el SOS."
      );

      if (intent == null) {
        call.reject("La autenticación del teléfono no está disponible.", "AUTH_UNAVAILABLE");
        return;
      }

      // Set before launching so a second call that arrives while the screen is open is rejected
      // with AUTH_BUSY; the catch below undoes it if the launch throws.
      authenticating = true;
      try {
        startActivityForResult(call, intent, "credentialResult");
      } catch (Exception error) {
        authenticating = false;
        call.reject("No se pudo abrir la autenticación del teléfono.", "AUTH_UNAVAILABLE");
      }
    });
  }

  @ActivityCallback
  private void credentialResult(PluginCall call, ActivityResult result) {
    // Cleared before the null check so the flag cannot stay set when the saved call is gone.
    authenticating = false;
    if (call == null) return;

    if (result.getResultCode() != Activity.RESULT_OK) {
      call.reject("Autenticación cancelada o no completada.", "AUTH_CANCELLED");
      return;
    }

    JSObject response = new JSObject();
    response.put("authenticated", true);
    call.resolve(response);
  }
}
