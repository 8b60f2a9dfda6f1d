/*
 * Starts the Capacitor web container with the app's own plugins and secure storage registered,
 * then makes sure the offer notification channel exists.
 */
package mx.garmevel.app;

import android.os.Bundle;

import com.aparajita.capacitor.securestorage.SecureStorage;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EmergencyLockPlugin.class);
        registerPlugin(IvabPushPlugin.class);
        registerPlugin(IvabLocationPlugin.class);
        registerPlugin(IvabNavigationPlugin.class);
        registerPlugin(IvabSpeechPlugin.class);
        registerPlugin(IvabUpdatePlugin.class);
        registerPlugin(SecureStorage.class);
        // Plugins are registered before super.onCreate, which builds the bridge that uses them.
        super.onCreate(savedInstanceState);
        IvabMessagingService.ensureOfferChannel(this);
    }
}
