/*
 * Reports the first open of the app, with any APK attribution token, to a backend once per
 * installation. start admits a run only when the stored attribution_reported flag is unset and
 * IN_FLIGHT is free. report then runs on the single WORKER thread: it loads or creates a persisted
 * installation id, reads the token, and POSTs both as JSON. On an accepted reply it commits the
 * flag. Any other outcome schedules start again with a growing delay.
 */
package ru.quaravan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class InstallReporter {
    /**
     * Shared by all instances, so at most one report is pending or running in the process at a
     * time.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();

    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor();

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Touched only on the WORKER thread, where it sets the retry delay.
     */
    private int failures;

    InstallReporter(Context context, SharedPreferences preferences) {
        this.context = context.getApplicationContext();
        this.preferences = preferences;
    }

    void start() {
        if (preferences.getBoolean("attribution_reported", false)
                || !IN_FLIGHT.compareAndSet(false, true)) {
            return;
        }
        WORKER.execute(this::report);
    }

    private void report() {
        long started = SystemClock.elapsedRealtime();
        // Stays "retry" unless every step through the final commit succeeds.
        String result = "retry";
        String error = "none";
        String installation = preferences.getString("installation_id", "");
        HttpURLConnection connection = null;
        try {
            // The id is persisted before any network use, so retries and later runs send the same
            // id.
            if (installation.isEmpty()) {
                installation = UUID.randomUUID().toString();
                if (!preferences.edit().putString(
                        "installation_id",
                        installation
                ).commit()) {
                    throw new IOException("PreferencesWrite");
                }
            }
            String token = "";
            String tokenStatus = "unreadable";
            // Token errors are swallowed: the report still goes out with an empty token and status
            // "unreadable", as opposed to "missing" when the APK holds no token.
            try {
                token = ApkAttribution.read(
                        context.getApplicationInfo().sourceDir
                );
                tokenStatus = token.isEmpty() ? "missing" : "present";
            } catch (IOException | RuntimeException ignored) {
            }
            Log.i(
                    "QuaravanAttribution",
                    "id=" + installation
                            + " token_status=" + tokenStatus
                            + " result=reporting"
            );

            JSONObject body = new JSONObject();
            body.put("installation", installation);
            body.put("token", token);
            body.put("token_status", tokenStatus);
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(preferences.getString(
                    "first_open_url",
                    "https://api.backend.example/master/api/marketing/android/first-open"
            )).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A redirect therefore arrives as a non-200 code and counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "QuaravanAndroid/0.1.2");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(encoded);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("FirstOpenHttp");
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // After four full 1024-byte reads, any further byte fails.
                    if (response.size() + read > 4096) {
                        throw new IOException("FirstOpenResponseSize");
                    }
                    response.write(buffer, 0, read);
                }
            }
            JSONObject reply = new JSONObject(
                    new String(response.toByteArray(), StandardCharsets.UTF_8)
            );
            // A missing or false "accepted" field counts as a rejection, and a body that is not a
            // JSON object throws.
            if (!reply.optBoolean("accepted")) {
                throw new IOException("FirstOpenNotAccepted");
            }
            // Setting the flag and removing activation_token in one commit means a failed write
            // changes neither, and the run is retried.
            if (!preferences.edit()
                    .putBoolean("attribution_reported", true)
                    .remove("activation_token")
                    .commit()) {
                throw new IOException("PreferencesWrite");
            }
            result = "accepted";
        } catch (Exception exception) {
            // Only the class name is logged, so every IOException reason above logs as
            // IOException.
            error = exception.getClass().getSimpleName();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared before the retry below is scheduled, so the scheduled start can claim it
            // again.
            IN_FLIGHT.set(false);
            Log.i("QuaravanAttribution",
                    "id=" + installation
                            + " duration_ms="
                            + (SystemClock.elapsedRealtime() - started)
                            + " result=" + result
                            + " error_class=" + error
            );
        }
        if (!preferences.getBoolean("attribution_reported", false)) {
            failures++;
            // The delay in seconds is 15 shifted by the failure count, with the shift capped at 4:
            // 30, 60, 120, 240, and then 240 after every later failure.
            long delay = Math.min(300L, 15L << Math.min(failures, 4));
            WORKER.schedule(this::start, delay, TimeUnit.SECONDS);
        }
    }
}
