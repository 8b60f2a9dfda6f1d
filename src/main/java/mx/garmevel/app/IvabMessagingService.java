/*
 * Turns incoming push data messages into local Android notifications. onMessageReceived reads the
 * "kind" field and either cancels an earlier notification, for "offer_closed", or gets fixed
 * settings for that kind from specFor. It then makes sure the matching channel exists and posts a
 * notification whose tap opens MainActivity with the kind and request id as extras. The hash of
 * the request id is both the notification id and the PendingIntent request code, which ties the
 * posting, replacing and cancelling of one request's notifications together. ensureOfferChannel
 * lets other code create the offer channel before any message arrives.
 */
package mx.garmevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class IvabMessagingService extends FirebaseMessagingService {
    public static final String OFFER_CHANNEL_ID = "ivab_offers_v2";
    private static final long OFFER_TIMEOUT_MS = 65_000;

    /**
     * Fixed presentation settings for one message kind: the channel id and its visible name, a raw
     * sound resource, the default title and body, and the time in milliseconds before the
     * notification is removed automatically.
     */
    private static final class AlertSpec {
        final String channelId;
        final String channelName;
        final int sound;
        final String title;
        final String body;
        final long timeoutMs;

        AlertSpec(
            String channelId,
            String channelName,
            int sound,
            String title,
            String body,
            long timeoutMs
        ) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.sound = sound;
            this.title = title;
            this.body = body;
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * Matches the kind exactly and case-sensitively. "offer" and "test_alert" share the offer
     * channel and its 65,000 ms timeout. Any other value, including null, gives null, and
     * onMessageReceived then drops the message. Timeouts run from 30,000 ms for voice calls to
     * 300,000 ms (5 * 60_000L) for counteroffers, SOS alerts and connection updates.
     */
    private static AlertSpec specFor(String kind) {
        if ("offer".equals(kind) || "test_alert".equals(kind)) {
            return new AlertSpec(
                OFFER_CHANNEL_ID,
                "Solicitudes de Usuario A",
                R.raw.alerta_propuesta,
                "Nueva propuesta cerca de ti",
                "Abre iVA&B para responder.",
                OFFER_TIMEOUT_MS
            );
        }
        if ("counter_offer".equals(kind)) {
            return new AlertSpec(
                "ivab_counteroffers_v1",
                "Contraofertas",
                R.raw.alerta_contraoferta,
                "Actualización de iVA&B",
                "Tienes una nueva contraoferta.",
                5 * 60_000L
            );
        }
        if ("client_ready".equals(kind)) {
            return new AlertSpec(
                "ivab_ready_v1",
                "Usuario A está por salir",
                R.raw.alerta_por_salir,
                "Actualización de iVA&B",
                "Usuario A está por salir.",
                3 * 60_000L
            );
        }
        if ("provider_arrived".equals(kind)) {
            return new AlertSpec(
                "ivab_arrival_v1",
                "Llegada al encuentro",
                R.raw.alerta_b_llego,
                "Actualización de iVA&B",
                "Usuario B llegó al punto de encuentro.",
                3 * 60_000L
            );
        }
        if ("trusted_contact_sos".equals(kind)) {
            return new AlertSpec(
                "ivab_trusted_contact_v1",
                "Contacto de Confianza",
                R.raw.alerta_b_llego,
                "Alerta de tu Contacto de Confianza",
                "Abre iVA&B para revisar la alerta.",
                5 * 60_000L
            );
        }
        if ("voice_call".equals(kind)) {
            return new AlertSpec(
                "ivab_calls_v1",
                "Llamadas privadas",
                R.raw.alerta_llamada,
                "Llamada privada de iVA&B",
                "Tienes una llamada dentro de la aplicación.",
                30_000L
            );
        }
        if ("match_confirmed".equals(kind)) {
            return new AlertSpec(
                "ivab_agreements_v1",
                "Conexiones acordadas",
                R.raw.alerta_acuerdo,
                "Actualización de iVA&B",
                "La conexión quedó acordada.",
                5 * 60_000L
            );
        }
        if ("connection_completed".equals(kind)) {
            return new AlertSpec(
                "ivab_completed_v1",
                "Conexiones finalizadas",
                R.raw.alerta_finalizado,
                "Actualización de iVA&B",
                "La conexión finalizó correctamente.",
                5 * 60_000L
            );
        }
        if ("connection_cancelled".equals(kind)) {
            return new AlertSpec(
                "ivab_cancelled_v1",
                "Conexiones canceladas",
                R.raw.alerta_cancelado,
                "Actualización de iVA&B",
                "La conexión fue cancelada.",
                5 * 60_000L
            );
        }
        return null;
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id, so a sound
     * bundled in the app can be given to the channel and the builder.
     */
    private static Uri soundUri(Context context, int sound) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
    }

    private static void ensureChannel(Context context, AlertSpec spec) {
        // Notification channels exist only from Android 8.0 (API 26). Older versions return here
        // and rely on the builder's own sound and priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel with this id is left as it is, so changed sound, vibration or
        // importance values below take effect only where that channel id was never created.
        if (manager == null || manager.getNotificationChannel(spec.channelId) != null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        NotificationChannel channel = new NotificationChannel(
            spec.channelId,
            spec.channelName,
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Avisos prioritarios de iVA&B sin información privada en la pantalla bloqueada.");
        channel.enableVibration(true);
        // Durations are in milliseconds: a zero start delay, then alternating vibrate and pause
        // times, ending with a 650 ms vibration.
        channel.setVibrationPattern(new long[] { 0, 350, 120, 350, 180, 650 });
        channel.setSound(soundUri(context, spec.sound), attrs);
        // Public lockscreen visibility shows the whole notification on a locked screen, so any
        // text put into the title or body appears there.
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Uses the same settings specFor returns for "offer", so the channel can exist before the
     * first offer message.
     */
    public static void ensureOfferChannel(Context context) {
        ensureChannel(context, specFor("offer"));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String kind = message.getData().get("kind");
        boolean testAlert = "test_alert".equals(kind);
        // The request id is chosen in this order: a fixed id for test alerts, else "invitationId",
        // else "requestId", else "ivab-alert".
        String requestId = testAlert
            ? "ivab-test-alert"
            : message.getData().getOrDefault(
                "invitationId",
                message.getData().getOrDefault("requestId", "ivab-alert")
            );
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // "offer_closed" has no spec. It only cancels the notification posted under the same
        // request id, such as an offer with a matching invitationId.
        if ("offer_closed".equals(kind)) {
            manager.cancel(requestId.hashCode());
            return;
        }
        AlertSpec spec = specFor(kind);
        if (spec == null) return;
        ensureChannel(this, spec);

        String title = testAlert ? "Alerta de prueba iVA&B" : spec.title;
        String body = testAlert ? "Tus alertas prioritarias están activas." : spec.body;
        // Offers replace the spec body with the payload amount. For example, amountMxn "250" gives
        // "Nueva propuesta cerca de ti · $250", and a missing field gives "$0".
        if ("offer".equals(kind)) {
            body = "Nueva propuesta cerca de ti · $"
                + message.getData().getOrDefault("amountMxn", "0");
        }

        // CLEAR_TOP with SINGLE_TOP hands this intent to an existing MainActivity instead of
        // stacking a new instance.
        Intent launch = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("ivab_notification_kind", kind)
            .putExtra("ivab_request_id", requestId)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT puts the newest extras into the PendingIntent when a later message
        // reuses the same request id.
        PendingIntent content = PendingIntent.getActivity(
            this,
            requestId.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // From Android 8.0 on, the channel decides sound and importance; setPriority and setSound
        // take effect on older versions. Voice calls get the call category and every other kind
        // gets transport.
        Notification notification = new NotificationCompat.Builder(this, spec.channelId)
            .setSmallIcon(R.drawable.garmevel_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory("voice_call".equals(kind)
                ? NotificationCompat.CATEGORY_CALL
                : NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setTimeoutAfter("offer".equals(kind) || testAlert
                ? OFFER_TIMEOUT_MS
                : spec.timeoutMs)
            .setSound(soundUri(this, spec.sound))
            .setContentIntent(content)
            .build();
        // Posting under an existing id replaces that notification. For example, a counter_offer
        // carrying the same invitationId as an earlier offer replaces the offer's notification.
        manager.notify(requestId.hashCode(), notification);
    }
}
