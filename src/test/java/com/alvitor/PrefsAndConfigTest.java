package com.alvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.maps.model.TileProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsAndConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesRoundTripAndUnsetGivesDefault() {
        SharedPrefHelper.setBoolean(app, "b", true);
        SharedPrefHelper.setLong(app, "l", 1L << 40);
        SharedPrefHelper.setInt(app, "i", 42);
        SharedPrefHelper.setString(app, "s", "text");
        assertTrue(SharedPrefHelper.getBoolean(app, "b", false));
        assertEquals(1L << 40, SharedPrefHelper.getLong(app, "l", 0));
        assertEquals(42, SharedPrefHelper.getInt(app, "i", 0));
        assertEquals("text", SharedPrefHelper.getString(app, "s", null));
        assertEquals(7, SharedPrefHelper.getInt(app, "unset", 7));
    }

    @Test
    public void numbersStoredAsTextFallBackOnNonNumbers() {
        assertEquals(20, SharedPrefHelper.getBackgroundScanInterval(app));
        assertEquals(5, SharedPrefHelper.getStringToInt(app, "n", 5));
        SharedPrefHelper.setString(app, SharedPrefHelper.BACKGROUND_SCAN_INTERVAL, "45");
        SharedPrefHelper.setString(app, "n", "12");
        assertEquals(45, SharedPrefHelper.getBackgroundScanInterval(app));
        assertEquals(12, SharedPrefHelper.getStringToInt(app, "n", 5));
        SharedPrefHelper.setString(app, SharedPrefHelper.BACKGROUND_SCAN_INTERVAL, "often");
        SharedPrefHelper.setString(app, "n", "1.5");
        assertEquals(20, SharedPrefHelper.getBackgroundScanInterval(app));
        assertEquals(5, SharedPrefHelper.getStringToInt(app, "n", 5));
    }

    @Test
    public void announcementReadKeepsEveryIdRead() {
        assertFalse(SharedPrefHelper.getAnnouncementRead(app).contains("a1"));
        SharedPrefHelper.setAnnouncementRead(app, "a1");
        SharedPrefHelper.setAnnouncementRead(app, "a2");
        Set<String> read = SharedPrefHelper.getAnnouncementRead(app);
        assertTrue(read.containsAll(Arrays.asList("a1", "a2")));
        assertFalse(read.contains("a3"));
    }

    @Test
    public void pokeHashKeyKeepsOnlyPrintableAscii() {
        assertEquals("", SharedPrefHelper.getPokeHashKey(app));
        SharedPrefHelper.setString(app, SharedPrefHelper.USE_POKEHASH, " AB-c~\t\r\n\u00e9\u0007");
        assertEquals(" AB-c~", SharedPrefHelper.getPokeHashKey(app));
    }

    @Test
    public void latestVersionIsTheNumberElseNull() throws Exception {
        TestSupport.publishConfig("x", "latest_version", "7");
        assertEquals(Integer.valueOf(7), RemoteConfig.getLatestVersion());
        TestSupport.publishConfig("x", "latest_version", "");
        assertNull(RemoteConfig.getLatestVersion());
        TestSupport.publishConfig("x", "latest_version", "v2");
        assertNull(RemoteConfig.getLatestVersion());
    }

    @Test
    public void announcementAndNewVersionGiveThePublishedValues() throws Exception {
        TestSupport.publishConfig("x", "announcement_forced", true, "new_version_forced", true);
        assertEquals("stub-announcement-1", RemoteConfig.getAnnouncementId());
        assertEquals("Welcome", RemoteConfig.getAnnouncementTitle());
        assertEquals("This is the stand-in configuration.", RemoteConfig.getAnnouncement());
        assertEquals("https://example.org/announcement", RemoteConfig.getAnnouncementUrl());
        assertEquals("Open", RemoteConfig.getAnnouncementButtonTitle());
        assertTrue(RemoteConfig.isAnnouncementForced());
        assertEquals("Bug fixes\\nNew map icons", RemoteConfig.getNewVersionBody());
        assertEquals("https://example.org/download", RemoteConfig.getNewVersionUrl());
        assertTrue(RemoteConfig.isNewVersionForced());
    }

    @Test
    public void challengesParseByKeyAndBadJsonGivesEmptyMap() throws Exception {
        TestSupport.publishConfig("x");
        Map<String, List<Challenge>> challenges = RemoteConfig.getChallenges();
        assertEquals(Arrays.asList("daily", "weekly"), Arrays.asList(challenges.keySet().toArray()));
        assertEquals("Thirsty", challenges.get("daily").get(1).getTitle());
        assertEquals("Approve five pending contributions.", challenges.get("weekly").get(0).getDescription());
        TestSupport.publishConfig("x", "challenges", "{\"daily\":[");
        assertTrue(RemoteConfig.getChallenges().isEmpty());
    }

    @Test
    public void tileProviderServesShippedTileElseNoTile() throws Exception {
        CustomMapTileProvider tiles = new CustomMapTileProvider(app.getAssets());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tiles/0/0/0.png")), tiles.getTile(0, 0, 0).data);
        assertSame(TileProvider.NO_TILE, tiles.getTile(5, 5, 5));
    }
}
