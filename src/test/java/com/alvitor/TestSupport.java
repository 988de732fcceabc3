/*
 * Test helpers shared across activity tests. publish stops any previous server, starts a new one
 * on a free port from the seed file with one admin uid, and then calls publishConfig.
 * publishConfig merges overrides into the shipped config, writes the result to a temp file, names
 * that file in a system property and signs out. The server is held in one static field, so each
 * publish replaces it for every later request. waitFor, map and awaitSnackbar run the main looper
 * so that async results become visible to assertions.
 */
package com.alvitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.auth.FirebaseAuth;
import com.squareup.moshi.Types;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the API stand-in, publishes a config that points at it, and waits for async work. */
public class TestSupport {
    public static final String ADMIN_UID = "admin-uid";
    /**
     * Holds the server from the latest publish; tests read its port to build URLs.
     */
    static ApiServer server;

    /** Publishes the shipped config with api_host on a fresh API stand-in and the given overrides. */
    public static void publish(Object... keyValues) throws IOException {
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the server take any free port, which getPort then reports.
        server = ApiServer.start(0, "stubs/api-seed.json", Collections.singleton(ADMIN_UID));
        publishConfig("http://127.0.0.1:" + server.getPort(), keyValues);
    }

    public static void publishConfig(String apiHost, Object... keyValues) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get("stubs/remote-config.json")), StandardCharsets.UTF_8);
        Map<String, Object> config = MainActivity.moshi.<Map<String, Object>>adapter(
                Types.newParameterizedType(Map.class, String.class, Object.class)).fromJson(json);
        config.put("api_host", apiHost);
        // keyValues alternates a String key and its value; an odd-length array throws on the
        // missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put((String) keyValues[i], keyValues[i + 1]);
        }
        File file = File.createTempFile("remote-config", ".json");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(MainActivity.moshi.adapter(Object.class).toJson(config));
        }
        // The config is found through this system property, so every later config read uses this
        // file.
        System.setProperty("remoteconfig.file", file.getPath());
        // Signing out after each publish makes every test start signed out unless it signs in
        // itself.
        FirebaseAuth.getInstance().signOut();
    }

    /** Runs the main looper until the condition holds, while HTTP and AsyncTask threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most about ten seconds before failing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The sleep gives HTTP and AsyncTask threads time to post their results between idles.
            Thread.sleep(10);
        }
    }

    /** The GoogleMap that a MapView hands to its OnMapReadyCallback, as the app gets it. */
    public static GoogleMap map(View mapView) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        // Idling delivers the posted map-ready callback; if it was not delivered, this returns
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Waits until a snackbar in the activity's window shows the message. */
    public static void awaitSnackbar(Activity activity, int message) throws Exception {
        waitFor(() -> snackbarTexts(activity.getWindow().getDecorView()).contains(activity.getString(message)));
    }

    private static List<String> snackbarTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Searches the whole view tree, since a snackbar can be attached anywhere under the decor
        // view.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(snackbarTexts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
