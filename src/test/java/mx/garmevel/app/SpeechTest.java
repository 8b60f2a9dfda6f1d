/*
 * Checks the speech plugin's recognize, stop and cancel calls against Robolectric's shadow speech
 * recogniser. installRecognizer registers a recognition service so that a recogniser counts as
 * available. listen adds the microphone permission and starts a recognition, and recognizer
 * returns the newest recogniser's shadow so a test can feed it results. Answers that depend on
 * recogniser callbacks or timers are read only after WebLayer.settle.
 */
package mx.garmevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 11: IvabSpeech dictation through the phone's speech recogniser. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private MainActivity activity;

    @Before
    public void launch() {
        activity = WebLayer.launch().get();
    }

    private void installRecognizer() {
        // Without a service answering RecognitionService.SERVICE_INTERFACE, recognize fails with
        // SPEECH_UNAVAILABLE, as the refusals test shows.
        ComponentName service = new ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager())
            .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private String listen(String options) {
        installRecognizer();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Returns the callback id; the call stays open until results, stop, cancel or the time
        // limit resolve it.
        return WebLayer.send(activity, "IvabSpeech", "recognize", options);
    }

    private static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    private ShadowSpeechRecognizer recognizer() {
        // Each recognize may create a new recogniser, so the latest one is always used.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void dictationAsksForTheMicrophoneAndResolvesTheTranscript() throws Exception {
        installRecognizer();
        // Permission is not granted here, so recognize first asks for the microphone and starts
        // listening only after the grant.
        String callbackId = WebLayer.send(activity, "IvabSpeech", "recognize", "{}");
        WebLayer.answerPermissions(activity, true);
        assertEquals("es-MX", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // A second recognize while the first is still listening is rejected at once.
        assertEquals("SPEECH_BUSY", WebLayer.code(WebLayer.call(activity, "IvabSpeech", "recognize", "{}")));

        // Leading spaces are trimmed and the text is cut to 120 characters: "Avenida Reforma " is
        // 16 characters, plus 150 x's makes 166, and the first 120 are kept.
        recognizer().triggerOnResults(heard("  Avenida Reforma " + "x".repeat(150)));
        WebLayer.settle(activity.getBridge());
        String transcript = WebLayer.last(callbackId).getJSONObject("data").getString("transcript");
        assertEquals(120, transcript.length());
        assertEquals("Avenida Reforma x", transcript.substring(0, 17));
    }

    @Test
    public void refusalsRejectTheCall() throws Exception {
        // The permission check comes before the recogniser check, so the denial is reported even
        // with no recogniser installed.
        String denied = WebLayer.send(activity, "IvabSpeech", "recognize", "{}");
        WebLayer.answerPermissions(activity, false);
        assertEquals("MICROPHONE_DENIED", WebLayer.code(WebLayer.last(denied)));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Here the permission is granted but no recogniser is installed.
        assertEquals("SPEECH_UNAVAILABLE", WebLayer.code(WebLayer.call(activity, "IvabSpeech", "recognize", "{}")));

        String cancelled = listen("{}");
        WebLayer.call(activity, "IvabSpeech", "cancel", "{}");
        assertEquals("SPEECH_CANCELLED", WebLayer.code(WebLayer.last(cancelled)));

        String empty = listen("{}");
        // A result made only of spaces trims to empty and counts as no match.
        recognizer().triggerOnResults(heard("   "));
        WebLayer.settle(activity.getBridge());
        assertEquals("SPEECH_NO_MATCH", WebLayer.code(WebLayer.last(empty)));
    }

    @Test
    public void stopAndTimeoutResolveThePartialTranscript() throws Exception {
        String stopped = listen("{}");
        recognizer().triggerOnPartialResults(heard(" Centro "));
        // stop resolves with the latest partial result, trimmed.
        WebLayer.call(activity, "IvabSpeech", "stop", "{}");
        assertEquals("Centro", WebLayer.last(stopped).getJSONObject("data").getString("transcript"));

        // With a 1000 ms limit, nothing is resolved after 999 ms of looper time, and by 1600 ms
        // the last partial result has been returned.
        String timed = listen("{\"maxDurationMs\":1000}");
        recognizer().triggerOnPartialResults(heard("Coyoacán"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(WebLayer.last(timed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(601));
        WebLayer.settle(activity.getBridge());
        assertEquals("Coyoacán", WebLayer.last(timed).getJSONObject("data").getString("transcript"));
    }
}
