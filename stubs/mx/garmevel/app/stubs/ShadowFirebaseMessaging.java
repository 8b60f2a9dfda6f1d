/*
 * Unlike the real FirebaseMessaging, the constructor ignores every argument and getInstance builds
 * an instance from nulls. getToken never contacts FCM: it checks only for a connected network,
 * then returns a random token that it creates locally and keeps in shared preferences.
 */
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
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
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
    @Implementation
    protected void __constructor__(
        FirebaseApp app,
        FirebaseInstanceIdInternal instanceId,
        Provider<?> transport,
        Subscriber subscriber,
        @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
        @ClassName("com.google.firebase.messaging.GmsRpc") Object rpc,
        Executor tasks,
        Executor init,
        Executor io
    ) {}

    @Implementation
    protected static FirebaseMessaging getInstance() throws ClassNotFoundException {
        Class<?>[] parts = {
            FirebaseApp.class, FirebaseInstanceIdInternal.class, Provider.class, Subscriber.class,
            Class.forName("com.google.firebase.messaging.Metadata"), Class.forName("com.google.firebase.messaging.GmsRpc"),
            Executor.class, Executor.class, Executor.class
        };
        return Shadow.newInstance(FirebaseMessaging.class, parts, new Object[parts.length]);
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
