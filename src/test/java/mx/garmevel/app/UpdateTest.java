/*
 * Drives the IvabUpdate plugin's downloadAndInstall through the simulated web layer and plays the
 * system download manager by hand. Each test launches a fresh MainActivity and looks up its
 * DownloadManager. After a call is sent, finish writes the downloaded file, sets the request's
 * status and broadcasts completion. The tests then read the plugin's answer and check whether the
 * package installer was opened.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: IvabUpdate downloads the update and opens the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String OFFICIAL = "{\"url\":\"https://downloads.example/descargas/iVAB-Android.apk\"}";
    private MainActivity activity;
    private DownloadManager downloads;

    @Before
    public void launch() {
        activity = WebLayer.launch().get();
        downloads = activity.getSystemService(DownloadManager.class);
    }

    /** Plays the download manager: writes the file, sets the status and broadcasts completion. */
    private void finish(int status, int bytes) throws Exception {
        // The newest request's id is taken as its count minus one, which assumes the shadow
        // numbers requests from 0 in the order they are queued; getRequest(0) in the first test
        // relies on the same numbering.
        long id = shadowOf(downloads).getRequestCount() - 1;
        // The name and folder must match the destination the plugin gave the request, as the first
        // test asserts, because the plugin reads the file at that path.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "iVAB-Android-actualizacion.apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // Sets the file to exactly this many bytes. The tests show that 1024 bytes are
            // accepted and 1023 are rejected.
            file.setLength(bytes);
        }
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        // The broadcast goes only to the app's own package, and its id extra lets the plugin match
        // the broadcast to its own request.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .setPackage(activity.getPackageName())
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion work and the answer it sends run on the plugin and main loopers, so both
        // must be drained before anything is asserted.
        WebLayer.settle(activity.getBridge());
    }

    @Test
    public void completedDownloadOpensTheInstaller() throws Exception {
        String callbackId = WebLayer.send(activity, "IvabUpdate", "downloadAndInstall", OFFICIAL);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertTrue(shadowOf(request).getDestination().getPath()
            .endsWith("/Download/iVAB-Android-actualizacion.apk"));
        // The call stays pending until the download reports completion.
        assertNull(WebLayer.last(callbackId));

        finish(DownloadManager.STATUS_SUCCESSFUL, 1024);
        JSONObject data = WebLayer.last(callbackId).getJSONObject("data");
        assertTrue(data.getBoolean("downloaded") && data.getBoolean("installerOpened"));
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's file provider under the updates path,
        // not a file path.
        assertEquals("content://mx.garmevel.app.fileprovider/updates/iVAB-Android-actualizacion.apk",
            installer.getData().toString());
    }

    @Test
    public void refusedBusyFailedAndShortDownloadsReject() throws Exception {
        // This URL differs from OFFICIAL only by port 8443, and it is refused before any request
        // is queued.
        JSONObject refused = WebLayer.call(activity, "IvabUpdate", "downloadAndInstall",
            "{\"url\":\"https://downloads.example:8443/descargas/iVAB-Android.apk\"}");
        assertEquals(false, refused.getBoolean("success"));
        assertEquals(0, shadowOf(downloads).getRequestCount());

        String failed = WebLayer.send(activity, "IvabUpdate", "downloadAndInstall", OFFICIAL);
        // The first call is still pending, so this second call is rejected at once.
        JSONObject busy = WebLayer.call(activity, "IvabUpdate", "downloadAndInstall", OFFICIAL);
        assertEquals("Ya hay una actualización descargándose.", busy.getJSONObject("error").getString("message"));
        // The status is failed even though the file has 4096 bytes, so the size alone does not
        // make a download count as complete.
        finish(DownloadManager.STATUS_FAILED, 4096);
        assertEquals(false, WebLayer.last(failed).getBoolean("success"));

        // This call is accepted because the failed download no longer blocks new ones.
        String shortFile = WebLayer.send(activity, "IvabUpdate", "downloadAndInstall", OFFICIAL);
        finish(DownloadManager.STATUS_SUCCESSFUL, 1023);
        assertEquals("La descarga no terminó correctamente.",
            WebLayer.last(shortFile).getJSONObject("error").getString("message"));
        // No installer was opened on any of the rejected paths.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
