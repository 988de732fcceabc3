/*
 * Names the Firebase Remote Config keys the app uses and reads their values through the
 * FirebaseRemoteConfig singleton. Typed helpers cover the version, the announcement and the
 * JSON-encoded challenges. Each getter returns whatever values the singleton holds at that moment,
 * and no fetch or activation is triggered here.
 */
package com.alvitor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfig {

    //ads
    public static final String AD_BANNER_ID = "ad_banner_id";
    public static final String AD_BANNER_ID2 = "ad_banner_id2";
    public static final String AD_INTERSTITIAL_ID = "ad_interstitial_id";
    public static final String AD_APP_ID = "ad_app_id";
    public static final String AD_CLICK_HIDDEN_TIME = "ad_click_hidden_time";

    //map
    public static final String MAP_ENTITIES = "map_entities_json";
    public static final String CHALLENGES = "challenges";

    //social
    public static final String FACEBOOK_PAGE = "facebook_page";
    public static final String FACEBOOK_URL = "facebook_url";
    public static final String API_HOST = "api_host";
    public static final String PLAYSTORE_URL = "playstore_url";

    //release
    public static final String CONFIG_LATEST_VERSION = "latest_version";
    public static final String NEW_VERSION_TITLE = "new_version_title";
    public static final String NEW_VERSION_BODY = "new_version_body";
    public static final String NEW_VERSION_URL = "new_version_url";
    public static final String ANNOUNCEMENT_TITLE = "announcement_title";
    public static final String ANNOUNCEMENT_ID = "announcement_id";
    public static final String ANNOUNCEMENT_MESSAGE = "announcement_message";
    public static final String ANNOUNCEMENT_FORCED = "announcement_forced";
    public static final String ANNOUNCEMENT_URL = "announcement_url";
    public static final String ANNOUNCEMENT_BTN_TITLE = "announcement_button_title";
    public static final String NEW_VERSION_FORCED = "new_version_forced";


    /**
     * Parses the latest_version value as an Integer. If the value is not a decimal integer, for
     * example "1.2", it returns null instead of throwing.
     */
    public static Integer getLatestVersion() {
        try {
            return Integer.valueOf(FirebaseRemoteConfig.getInstance().getString(CONFIG_LATEST_VERSION));
        }
        catch (Exception ex) { return null;}
    }

    public static String getAnnouncement() {
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.ANNOUNCEMENT_MESSAGE);
    }

    public static String getAnnouncementTitle() {
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.ANNOUNCEMENT_TITLE);
    }
    public static String getNewVersionBody(){
        return  FirebaseRemoteConfig.getInstance().getString(RemoteConfig.NEW_VERSION_BODY);
    }
    public static String getNewVersionUrl(){
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.NEW_VERSION_URL);
    }

    public static String getAnnouncementId() {
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.ANNOUNCEMENT_ID);
    }
    public static boolean isNewVersionForced()  {
        return FirebaseRemoteConfig.getInstance().getBoolean(NEW_VERSION_FORCED);
    }

    public static boolean isAnnouncementForced() {
        return FirebaseRemoteConfig.getInstance().getBoolean(ANNOUNCEMENT_FORCED);
    }

    public static String getAnnouncementUrl() {
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.ANNOUNCEMENT_URL);
    }

    public static String getAnnouncementButtonTitle() {
        return FirebaseRemoteConfig.getInstance().getString(RemoteConfig.ANNOUNCEMENT_BTN_TITLE);
    }

    /**
     * Decodes the challenges JSON as an object whose values are lists of Challenge, using the
     * shared Moshi instance. For example, {"k": [...]} becomes a map with key k. Any failure,
     * including malformed JSON, is swallowed and the empty map made above is returned.
     */
    public static Map<String, List<Challenge>> getChallenges() {
        Map<String, List<Challenge>> challenges = new HashMap<>();
        try {
            String challengesJson = RemoteConfig.getString(RemoteConfig.CHALLENGES);
            ParameterizedType listType = Types.newParameterizedType(List.class, Challenge.class);
            ParameterizedType mapType = Types.newParameterizedType(Map.class, String.class, listType);
            challenges = MainActivity.moshi.<Map<String, List<Challenge>>>adapter(mapType).fromJson(challengesJson);
        }
        catch (Exception ex) {}
        return challenges;
    }
    /**
     * Plain accessors for keys that have no dedicated getter, such as MAP_ENTITIES, which the map
     * fragment parses itself.
     */
    public static String getString(String key){
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    /**
     * The value is autoboxed from the library's primitive long, so this never returns null.
     */
    public static Long getLong(String key){
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }
}
