package mx.garmevel.app.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the registration token that Firebase Cloud Messaging's servers issue through Play
 * services, neither of which this machine has. The token is made once for this install and kept
 * in its preferences; without a connected network it fails as FCM does (SERVICE_NOT_AVAILABLE).
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {
    private static final Class<?>[] PARTS = {
        FirebaseApp.class, FirebaseInstanceIdInternal.class, Provider.class, Provider.class,
        FirebaseInstallationsApi.class, Provider.class, Subscriber.class
    };

    @Implementation
    protected void __constructor__(
        FirebaseApp app,
        FirebaseInstanceIdInternal instanceId,
        Provider<?> userAgent,
        Provider<?> heartBeat,
        FirebaseInstallationsApi installations,
        Provider<?> transport,
        Subscriber subscriber
    ) {}

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstance(FirebaseMessaging.class, PARTS, new Object[PARTS.length]);
    }

    @Implementation
    protected Task<String> getToken() {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        SharedPreferences store = context.getSharedPreferences("fcm_token_stand_in", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
