// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: serves the published values from a
// JSON object file, named by the system property "remoteconfig.file", else "stubs/remote-config.json"
// (relative to the working directory). A missing file publishes nothing. Values may be JSON strings,
// numbers or booleans. Every getInstance() reads the file again, so tests can publish new values.
package com.google.firebase.remoteconfig;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final JsonAdapter<Map<String, Object>> ADAPTER = new Moshi.Builder().build()
            .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

    private Map<String, Object> values = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        INSTANCE.load(new File(System.getProperty("remoteconfig.file", "stubs/remote-config.json")));
        return INSTANCE;
    }

    private synchronized void load(File file) {
        if (!file.isFile()) {
            values = Collections.emptyMap();
            return;
        }
        try {
            Map<String, Object> read = ADAPTER.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            values = read == null ? Collections.<String, Object>emptyMap() : read;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read remote config file " + file, e);
        }
    }

    /** The value as text; "" when unset. Numbers print without a trailing ".0". */
    public synchronized String getString(String key) {
        Object value = values.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /** True for "true", "1", "t", "yes", "y" and "on" (any case); false otherwise, or when unset. */
    public boolean getBoolean(String key) {
        return getString(key).trim().toLowerCase().matches("true|1|t|yes|y|on");
    }

    /** The value as a whole number; 0 when unset or not one. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
