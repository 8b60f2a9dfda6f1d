/*
 * Exposes one-shot Android speech dictation to the web layer. recognize starts listening and
 * settles with a transcript of at most 120 characters, while stop and cancel end it early. Only
 * one call is in flight at a time. activeCall, the recognizer, the two timeout runnables and the
 * latest partial transcript are shared state, which rejectActive and resolveActive settle once and
 * then reset through cleanup. The flow is recognize, then an optional microphone permission
 * round-trip, then startRecognition on the UI thread, which wires the listener and posts a
 * max-duration timeout. A result comes from onResults, or from the last partial result on stop or
 * timeout; otherwise the call is rejected after a short grace period.
 */
package mx.garmevel.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "IvabSpeech",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class IvabSpeechPlugin extends Plugin {
    // Posts the timeouts on the main thread, where the UI-thread blocks of this class also run.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    // Max-duration runnable posted by startRecognition and removed by cleanup.
    private Runnable timeout;
    // Grace-period runnable posted after stopListening, by stop (900 ms) or by the max-duration
    // timeout (600 ms); each poster removes the previous one, so at most one is pending.
    private Runnable finalResultTimeout;
    // The pending recognize call; non-null means busy, and it is nulled only by cleanup or by the
    // unavailable-recognizer path.
    private PluginCall activeCall;
    // Latest first partial match, trimmed and cut to 120 characters; empty means nothing has been
    // recognized yet.
    private String lastTranscript = "";

    @PluginMethod
    public void recognize(PluginCall call) {
        // A second recognize while one is pending is rejected without touching the pending call.
        if (activeCall != null) {
            call.reject("Ya estoy escuchando un destino.", "SPEECH_BUSY");
            return;
        }
        // Stored before the permission check so that a denial in microphonePermissionResult can
        // reject it through rejectActive.
        activeCall = call;
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionResult");
            return;
        }
        startRecognition(call);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Runs on the UI thread so rejection and cleanup do not race the recognizer callbacks; the
        // cancel call itself resolves even when nothing was active.
        getActivity().runOnUiThread(() -> {
            rejectActive("Dictado cancelado.", "SPEECH_CANCELLED");
            JSObject result = new JSObject();
            result.put("cancelled", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (activeCall == null) {
                JSObject result = new JSObject();
                result.put("stopped", true);
                call.resolve(result);
                return;
            }
            // activeCall is set but no recognizer exists yet, for example while the permission
            // prompt is open; the pending call is rejected so the user can press again.
            if (recognizer == null) {
                rejectActive("Mantén presionado de nuevo para dictar el destino.", "SPEECH_NOT_STARTED");
                JSObject result = new JSObject();
                result.put("stopped", true);
                call.resolve(result);
                return;
            }
            // A partial result already exists, so it is returned at once instead of waiting for
            // onResults.
            if (!lastTranscript.isEmpty()) {
                resolveActive(lastTranscript);
                JSObject result = new JSObject();
                result.put("stopped", true);
                call.resolve(result);
                return;
            }
            recognizer.stopListening();
            // After stopListening, onResults may still arrive. If nothing settles the call within
            // 900 ms, it is rejected. If it is settled first, cleanup removes this runnable. One
            // posted earlier (by the max-duration timeout or an earlier stop) is replaced.
            if (finalResultTimeout != null) handler.removeCallbacks(finalResultTimeout);
            finalResultTimeout = () -> {
                if (activeCall != null) rejectActive("No se reconoció un destino. Inténtalo de nuevo.", "SPEECH_NO_MATCH");
            };
            handler.postDelayed(finalResultTimeout, 900);
            JSObject result = new JSObject();
            result.put("stopped", true);
            call.resolve(result);
        });
    }

    @PermissionCallback
    private void microphonePermissionResult(PluginCall savedCall) {
        // Permission state is read again rather than assumed; a denial rejects the stored
        // activeCall.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            rejectActive("Autoriza el micrófono para decir el destino.", "MICROPHONE_DENIED");
            return;
        }
        startRecognition(savedCall);
    }

    private void startRecognition(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // When recognition is unavailable, activeCall is cleared only if it still belongs to
            // this call, and this call is rejected directly.
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                if (activeCall == call) activeCall = null;
                call.reject("El reconocimiento de voz no está disponible en este momento.", "SPEECH_UNAVAILABLE");
                return;
            }
            // The call was cancelled or replaced before this block ran, so no recognizer is
            // created.
            if (activeCall != call) return;
            // Reset so that a transcript from an earlier session cannot be returned.
            lastTranscript = "";
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle bundle) {}
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float rmsdB) {}
                public void onBufferReceived(byte[] buffer) {}
                public void onEndOfSpeech() {}
                public void onEvent(int eventType, Bundle params) {}
                // Keeps only the first hypothesis, and each partial overwrites the last, so stop
                // and the timeout return the newest one.
                public void onPartialResults(Bundle bundle) {
                    ArrayList<String> matches =
                        bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        lastTranscript = matches.get(0).trim();
                        if (lastTranscript.length() > 120) lastTranscript = lastTranscript.substring(0, 120);
                    }
                }
                // Every recognizer error code ends the session with the same rejection.
                public void onError(int error) {
                    rejectActive("No pude escuchar el destino. Inténtalo de nuevo.", "SPEECH_FAILED");
                }
                // An empty or missing final result becomes SPEECH_NO_MATCH instead of an empty
                // transcript; resolveActive repeats the 120-character cut.
                public void onResults(Bundle bundle) {
                    ArrayList<String> matches =
                        bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String transcript = matches != null && !matches.isEmpty() ? matches.get(0).trim() : "";
                    if (transcript.length() > 120) transcript = transcript.substring(0, 120);
                    if (transcript.isEmpty()) {
                        rejectActive("No se reconoció un destino. Inténtalo de nuevo.", "SPEECH_NO_MATCH");
                        return;
                    }
                    resolveActive(transcript);
                }
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The recognition language comes from the optional locale argument and falls back to
            // es-MX.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("locale", "es-MX"));
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "es-MX");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(intent);
            // Clamps the requested limit to 1000..30000 ms: 500 becomes 1000, 45000 becomes 30000,
            // and a missing value gives 30000.
            int duration = Math.max(1000, Math.min(30000, call.getInt("maxDurationMs", 30000)));
            // When the limit is hit, listening stops and a 600 ms window lets onResults arrive; if
            // it does not, the last partial transcript is returned or the call is rejected.
            timeout = () -> {
                // Already cleaned up, so there is nothing to stop.
                if (recognizer == null) return;
                recognizer.stopListening();
                if (finalResultTimeout != null) handler.removeCallbacks(finalResultTimeout);
                finalResultTimeout = () -> {
                    if (activeCall == null) return;
                    if (lastTranscript.isEmpty()) {
                        rejectActive("No se reconoció un destino. Inténtalo de nuevo.", "SPEECH_NO_MATCH");
                        return;
                    }
                    resolveActive(lastTranscript);
                };
                handler.postDelayed(finalResultTimeout, 600);
            };
            handler.postDelayed(timeout, duration);
        });
    }

    private void rejectActive(String message, String code) {
        // Captured before cleanup, which nulls activeCall; a second settle attempt then finds null
        // and does nothing.
        PluginCall call = activeCall;
        if (call == null) return;
        cleanup();
        call.reject(message, code);
    }

    private void resolveActive(String transcript) {
        PluginCall call = activeCall;
        if (call == null) return;
        // Normalizes the same way the listener does: a 150-character transcript is trimmed and cut
        // to its first 120, and a blank one becomes a no-match rejection.
        String value = transcript == null ? "" : transcript.trim();
        if (value.length() > 120) value = value.substring(0, 120);
        if (value.isEmpty()) {
            rejectActive("No se reconoció un destino. Inténtalo de nuevo.", "SPEECH_NO_MATCH");
            return;
        }
        // Cleanup runs before resolve, so the shared state is already reset when the result is
        // delivered.
        cleanup();
        JSObject result = new JSObject();
        result.put("transcript", value);
        call.resolve(result);
    }

    // Removes both pending runnables, resets the shared state and releases the recognizer with
    // cancel before destroy; every step checks for null or is a plain reset, so repeated calls are
    // harmless.
    private void cleanup() {
        if (timeout != null) handler.removeCallbacks(timeout);
        if (finalResultTimeout != null) handler.removeCallbacks(finalResultTimeout);
        timeout = null;
        finalResultTimeout = null;
        activeCall = null;
        lastTranscript = "";
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // On teardown, listening stops and the timers are dropped, but the pending call is not
        // settled.
        cleanup();
        super.handleOnDestroy();
    }
}
