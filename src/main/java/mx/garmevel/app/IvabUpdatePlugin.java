/*
 * Downloads an app update APK from one fixed HTTPS location with Android's DownloadManager, then
 * opens the system package installer on it. downloadAndInstall checks the URL through officialUri
 * and refuses to overlap downloads. It then clears any earlier file, registers a completion
 * receiver, enqueues the request and keeps the call alive. When the matching completion broadcast
 * arrives, finishDownload checks the result, opens the installer through a FileProvider URI and
 * settles the call. activeDownloadId, activeCall and receiver are shared state, and clearReceiver
 * resets them after every outcome.
 */
package mx.garmevel.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "IvabUpdate")
public class IvabUpdatePlugin extends Plugin {
    private static final String OFFICIAL_HOST = "downloads.example";
    private static final String OFFICIAL_PATH = "/descargas/iVAB-Android.apk";
    private static final String APK_NAME = "iVAB-Android-actualizacion.apk";

    private long activeDownloadId = -1;
    private PluginCall activeCall;
    private BroadcastReceiver receiver;

    /**
     * Returns the parsed URI only when the scheme is https, the host matches OFFICIAL_HOST
     * ignoring case, the path equals OFFICIAL_PATH exactly, and there is no user info or explicit
     * port; anything else, including null input or a parse exception, gives null.
     */
    private Uri officialUri(String raw) {
        try {
            Uri uri = Uri.parse(raw == null ? "" : raw.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return null;
            if (!OFFICIAL_HOST.equalsIgnoreCase(uri.getHost())) return null;
            if (!OFFICIAL_PATH.equals(uri.getPath())) return null;
            if (uri.getUserInfo() != null || uri.getPort() != -1) return null;
            return uri;
        } catch (Exception ex) {
            return null;
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        Uri uri = officialUri(call.getString("url"));
        if (uri == null) {
            call.reject("La actualización no proviene del servidor oficial de iVA&B.");
            return;
        }
        // -1 means idle; any other value is the id of an enqueued download.
        if (activeDownloadId != -1) {
            call.reject("Ya hay una actualización descargándose.");
            return;
        }

        DownloadManager manager =
            (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            call.reject("El gestor de descargas de Android no está disponible.");
            return;
        }

        File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            call.reject("Android no pudo preparar la carpeta de actualización.");
            return;
        }
        File apk = new File(dir, APK_NAME);
        // The destination name is fixed, so a leftover file is deleted first; a file that cannot
        // be deleted stops the update.
        if (apk.exists() && !apk.delete()) {
            call.reject("No se pudo reemplazar una descarga anterior.");
            return;
        }

        DownloadManager.Request request =
            new DownloadManager.Request(uri)
                .setTitle("Actualización de iVA&B")
                .setDescription("Descargando la versión más reciente")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(
                    getContext(),
                    Environment.DIRECTORY_DOWNLOADS,
                    APK_NAME
                );

        activeCall = call;
        // Keeps the call open after this method returns, because it settles only in finishDownload
        // after the broadcast.
        call.setKeepAlive(true);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                long downloadId =
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The receiver hears every completed download broadcast; only the one matching
                // activeDownloadId is handled.
                if (downloadId != activeDownloadId) return;
                finishDownload(manager, apk);
            }
        };
        // Registered as not exported, so broadcasts from other apps are not delivered, and
        // registered before enqueue so a fast completion is not missed.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
        try {
            activeDownloadId = manager.enqueue(request);
        } catch (Exception ex) {
            // Enqueue failed, so the receiver is removed and the state reset before rejecting.
            clearReceiver();
            call.reject("Android no pudo iniciar la descarga.");
        }
    }

    private void finishDownload(DownloadManager manager, File apk) {
        // Captured first because clearReceiver in the finally block nulls activeCall.
        PluginCall call = activeCall;
        try (Cursor cursor = manager.query(
            new DownloadManager.Query().setFilterById(activeDownloadId)
        )) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalStateException("Descarga no encontrada.");
            }
            int status =
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // A file under 1024 bytes counts as a failed download even when the status is
            // successful.
            if (status != DownloadManager.STATUS_SUCCESSFUL ||
                !apk.isFile() ||
                apk.length() < 1024) {
                throw new IllegalStateException("La descarga no terminó correctamente.");
            }

            // The authority is the package name plus .fileprovider and must match a provider
            // declared for this app; otherwise getUriForFile throws and the call is rejected.
            Uri fileUri =
                FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk
                );
            // NEW_TASK is needed because the activity starts from a plugin context, and the read
            // grant lets the installer open the FileProvider URI.
            Intent install =
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        fileUri,
                        "application/vnd.android.package-archive"
                    )
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
            getContext().startActivity(install);
            JSObject result = new JSObject();
            result.put("downloaded", true);
            result.put("installerOpened", true);
            if (call != null) call.resolve(result);
        } catch (Exception ex) {
            // The exception message becomes the rejection text, so the messages thrown above reach
            // the web side; a null message falls back to a generic one.
            if (call != null) {
                call.reject(
                    ex.getMessage() == null
                        ? "No se pudo abrir el instalador de Android."
                        : ex.getMessage()
                );
            }
        } finally {
            // Runs on both success and failure, so each completion leaves the plugin idle for the
            // next download.
            clearReceiver();
        }
    }

    /**
     * Unregister errors, such as for a receiver that is not registered, are ignored so the reset
     * below always happens.
     */
    private void clearReceiver() {
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {}
        }
        receiver = null;
        activeDownloadId = -1;
        activeCall = null;
    }

    @Override protected void handleOnDestroy() {
        // Unregisters the receiver on teardown; nothing here removes the download from
        // DownloadManager.
        clearReceiver();
        super.handleOnDestroy();
    }
}
